/*
 * Runnable that, when run, asks the service to verify credentials again, passing false.
 */
package com.garrobex.blend;

class ConnectionRestartRunnable implements Runnable {
   final BlendService service;

   ConnectionRestartRunnable( BlendService service ) {
      this.service = service;
   }

   @Override
   public void run() {
      service.verifyCredentials(false);
   }
}
