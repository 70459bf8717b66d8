package com.garrobex.blend;

import android.content.DialogInterface;

/**
 * Cancel button of the exit dialog: calls cancelExit on the callbacks. owner is only held.
 */
class ExitCancelListener implements DialogInterface.OnClickListener {

  ExitCancelListener(BackPressHandler owner, ConnectionCallbacks target) {
    this.owner = owner;
    this.target = target;
  }

  final BackPressHandler owner;
  final ConnectionCallbacks target;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    target.cancelExit();
  }
}
