/*
 * Runnable run when an upload returns: it resets the running-upload count to zero, drops the key's
 * entry from the download registry, then asks the service to start the next upload.
 */
package com.garrobex.blend.filemanager;

import com.garrobex.blend.Logger;

class UploadReturnedTask implements Runnable
{
   final FileTransferService service;
   final String key;

   UploadReturnedTask(FileTransferService service, String key)
   {
      this.service = service;
      this.key = key;
   }

   @Override
   public void run()
   {
      Logger.debug(FileTransferService.logTag, "Upload task returned: " + this.key);
      service.runningUploads = 0;
      // removeByKey does nothing for a null key or for a key with no registered task.
      DownloadRegistry.getInstance().removeByKey(this.key);

      // Now that the upload has finished, start the next if needed.
      service.startNextUpload();
   }
}
