package com.garrobex.blend.filemanager;

import com.garrobex.blend.Logger;

/**
 * Special case handler for when we decide we can't handle a download for some
 * reason but we would like to get back to it later. This will leave the
 * download state in our registry marked for retry.
 *
 */
class RetryDownloadTask implements Runnable
{
   // Key to the file being downloaded
   final String key;
   
   // Handle to the service we're trying to operate on
   final FileTransferService service;
   
   RetryDownloadTask(FileTransferService service, String key)
   {
      this.service = service;
      this.key = key;
   }

   @Override
   public void run()
   {
      Logger.debug(FileTransferService.logTag, "Download task asked to be executed again later: " + this.key);
      final TransferTask request = DownloadRegistry.getInstance().getByKey(this.key);
      if (request != null)
      {
         // RETRY keeps the task in the registry when ReturnedDownloadTask runs and through
         // clearExceptRetry. Unknown keys are ignored.
         request.state = TaskState.RETRY;
      }
   }
}
