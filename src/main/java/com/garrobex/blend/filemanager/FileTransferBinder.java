package com.garrobex.blend.filemanager;

import android.os.Binder;

/**
 * Binding between the FileTransferService and it's client.
 *
 */
public class FileTransferBinder extends Binder
{
    // Service this binding is bound to
   final FileTransferService service;
   
   /**
    * Constructor
    * @param service Instance of the service we're bound to
    */
   public FileTransferBinder(FileTransferService service)
   {
      this.service = service;
   }
   
   public void enqueue(WebCaller caller)
   {
      // Only registers the caller as a progress listener. No transfer is started here.
      this.service.progressManager.addListener(caller);
   }
}
