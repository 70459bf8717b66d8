package com.garrobex.blend.filemanager;

/**
 * Runnable janitor to handle saving the filename back to the download state
 * after the download handler has completed figuring out what the file name
 * for a file is. This should only happen once for each download state.
 */
class DownloadNameUpdater implements Runnable
{
    // Handle to the download task
   final DownloadTask task;

   // Full local path of the file
   final String localPath;
   // New file name
   final String fileName;
   
   DownloadNameUpdater(DownloadTask task, String localPath, String fileName)
   {
      this.task = task;
      this.localPath = localPath;
      this.fileName = fileName;
   }

   @Override
   public void run()
   {
      // Runs on the handler's thread. credential and clientData are the fields DownloadState reads
      // back as filePath and fileName.
      this.task.request.targetPath = this.localPath;
      this.task.request.targetName = this.fileName;
   }
}
