/*
 * On the device-connected-and-ready broadcast, resumes all file transfers using the intent's auth
 * cookie and the service's credential. Other actions are ignored.
 */
package com.garrobex.blend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.blend.filemanager.TransferCommands;

class DeviceReadyReceiver extends BroadcastReceiver {
   final BlendService service;

   DeviceReadyReceiver( BlendService service ) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      if ( "com.garrobex.blend.blendservice.ACTION_DEVICE_CONNECTED_AND_READY".equals(intent.getAction()) ) {
         Bundle bundleData = intent.getExtras();
         // Bundle.getString returns null when the extra is absent, and that null is passed on
         // unchanged.
         String authCookie = bundleData.getString( "com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE" );
         TransferCommands.resumeAllTransfers( authCookie, null, this.service.credential, this.service );
      }
   }
}
