package com.garrobex.blend.filemanager;

import com.garrobex.blend.Logger;

/**
 * Runnable janitor that marks a failed download task as invalid.
 */
class FailedDownloadTask implements Runnable
{
    // Key to the file being downloaded
   final String key;
   
   // Handle to the service we're trying to operate on
   final FileTransferService service;
   
   FailedDownloadTask(FileTransferService service, String key)
   {
      this.service = service;
      this.key = key;
   }

   @Override
   public void run()
   {
      Logger.debug(FileTransferService.logTag, "Download task failed: " + this.key);
      final TransferTask request = DownloadRegistry.getInstance().getByKey(this.key);
      if (request != null)
      {
         // INVALID makes executeDownload return at once if this request runs again. Unknown keys
         // are ignored.
         request.state = TaskState.INVALID;
      }
   }
}
