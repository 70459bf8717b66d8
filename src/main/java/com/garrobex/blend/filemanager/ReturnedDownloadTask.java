package com.garrobex.blend.filemanager;

import com.garrobex.blend.Logger;

/**
 * Runnable janitor run when a download task has returned. Updates the count
 * of running downloads, removes the task from the registry unless it is
 * marked for retry and starts the next downloads.
 */
class ReturnedDownloadTask implements Runnable
{
    // Key to the file being downloaded
   final String key;
   
   // Handle to the service we're trying to operate on
   final FileTransferService service;
   
   ReturnedDownloadTask(FileTransferService service, String key)
   {
      this.service = service;
      this.key = key;
   }

   @Override
   public void run()
   {
      // The counter is decremented once per returned task, even when the key is no longer in the
      // registry.
      Logger.debug(FileTransferService.logTag, "Download task returned: " + this.key);
      // This thread has finished a download.  Update our tracking accordingly.
      service.runningDownloads--;
      // See if this download is marked for Retry.  If not, it is DONE.  Remove it from the list
      final TransferTask request = DownloadRegistry.getInstance().getByKey(this.key);
      // The dismiss broadcast is sent whether or not the task stays registered for retry.
      TransferReceiver.sendDownloadDismiss(this.key, service);
   
      // Tasks marked RETRY stay registered so a later start can pick them up. Every other state
      // ends the registration.
      if (request != null && request.state != TaskState.RETRY)
      {
         DownloadRegistry.getInstance().remove(request);
      }

      // Now that one download has finished, start the next if needed.
      service.startNextDownloads();
   }
}
