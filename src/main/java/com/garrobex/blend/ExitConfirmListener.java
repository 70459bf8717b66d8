package com.garrobex.blend;

import android.content.DialogInterface;

/**
 * OK button of the exit dialog: calls exit on the callbacks. owner is only held.
 */
class ExitConfirmListener implements DialogInterface.OnClickListener {

  ExitConfirmListener(BackPressHandler owner, ConnectionCallbacks target) {
    this.owner = owner;
    this.target = target;
  }

  final BackPressHandler owner;
  final ConnectionCallbacks target;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    target.exit();
  }
}
