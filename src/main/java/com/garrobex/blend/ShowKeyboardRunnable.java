/*
 * Requests the soft keyboard for the activity's web view with SHOW_IMPLICIT, skipping it when the
 * input method service is unavailable; KeyboardController posts it on start.
 */
package com.garrobex.blend;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {

  final KeyboardController owner;

  ShowKeyboardRunnable(KeyboardController owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    InputMethodManager imm = (InputMethodManager) owner.activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.showSoftInput(owner.activity.webView, InputMethodManager.SHOW_IMPLICIT);
    }
  }
}
