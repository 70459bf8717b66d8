package com.garrobex.blend.filemanager;

import com.garrobex.blend.Logger;

/**
 * Runnable janitor that logs a failed upload task.
 */
class UploadFailedTask implements Runnable
{
    // Key to the file being uploaded
   final String key;
   
   // Handle to the service we're trying to operate on
   final FileTransferService service;
   
   UploadFailedTask(FileTransferService service, String key)
   {
      this.service = service;
      this.key = key;
   }

   @Override
   public void run()
   {
      // Only logs. The task is neither marked nor removed here.
      Logger.debug(FileTransferService.logTag, "Upload task failed: " + this.key);
   }
}
