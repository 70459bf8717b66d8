/*
 * Runnable that stores a file path, mime type, package name and title when it is built, then
 * passes them to the service's downloadFile call when run.
 */
package com.garrobex.blend.filemanager;

class OpenFileTask implements Runnable
{
   final String filePath;
   final String mimeType;
   final String packageName;
   final String title;

   // Handle to the service we're trying to operate on
   final OpenFileService service;
   
   OpenFileTask(OpenFileService service, String filePath, String mimeType, String packageName, String title)
   {
      this.service = service;
      this.filePath = filePath;
      this.mimeType = mimeType;
      this.packageName = packageName;
      this.title = title;
   }

   @Override
   public void run()
   {
      // The service is passed both as the receiver and as the first argument.
      service.downloadFile(service, this.filePath, this.mimeType, this.packageName, this.title);
   }
}
