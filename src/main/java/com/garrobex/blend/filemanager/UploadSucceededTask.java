/*
 * Runnable that only writes a debug log line with the key of an upload that succeeded; it changes
 * no service or registry state.
 */
package com.garrobex.blend.filemanager;

import com.garrobex.blend.Logger;

class UploadSucceededTask implements Runnable
{
   final FileTransferService service;
   final String key;

   UploadSucceededTask(FileTransferService service, String key)
   {
      this.service = service;
      this.key = key;
   }

   @Override
   public void run()
   {
      Logger.debug(FileTransferService.logTag, "Upload task succeeded: " + this.key);
   }
}
