package com.garrobex.blend.filemanager;

/**
 * Runnable janitor that marks a download task as complete.
 */
class CompleteDownloadTask implements Runnable
{
    // Key to the file being downloaded
   final String key;
   
   // Handle to the service we're trying to operate on
   final FileTransferService service;
   
   CompleteDownloadTask(FileTransferService service, String key)
   {
      this.service = service;
      this.key = key;
   }

   @Override
   public void run()
   {
      final TransferTask request = DownloadRegistry.getInstance().getByKey(this.key);
      if (request != null)
      {
         // Unknown keys are ignored. Marking COMPLETE does not remove the task;
         // ReturnedDownloadTask does that.
         request.state = TaskState.COMPLETE;
      }
   }
}
