/*
 * Receiver owned by a FileTransferService that calls resetTransfers for every intent it gets,
 * except a connectivity change after which the active network is still connected or connecting.
 */
package com.garrobex.blend.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Resets the running transfers when the connection to the device fails or the network goes down.
 */
class ConnectionReceiver extends BroadcastReceiver {

  final FileTransferService service;

  ConnectionReceiver(FileTransferService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      // The broadcast is sticky and also arrives at registration; only a lost network counts.
      NetworkInfo networkInfo =
          ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
      // Transfers are kept only when there is an active network that is connected or connecting
      // and no EXTRA_NO_CONNECTIVITY flag. A null active network resets them.
      if (connected && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
        return;
      }
    }
    service.resetTransfers();
  }
}
