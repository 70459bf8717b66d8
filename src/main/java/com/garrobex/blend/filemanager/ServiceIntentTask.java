package com.garrobex.blend.filemanager;

import android.content.Intent;

/**
 * Handy task to run within the context of the file manager service. It checks
 * the action string passed in an Intent and executes the appropriate methods on
 * the service.
 */
class ServiceIntentTask implements Runnable
{
    // Intent that will be handles through the dispatcher
   final Intent intent;

   // Name of the action off the intent
   final String action;

   // Handle to the service we'd like to do our dispatching
   final FileTransferService service;

   ServiceIntentTask(FileTransferService service, String action, Intent intent)
   {
      this.service = service;
      this.action = action;
      this.intent = intent;
   }

   @Override
   public void run()
   {
      // The action is passed separately from the intent and dispatched on whatever thread runs
      // this task.
      service.dispatchCommand(this.action, this.intent);
   }
}
