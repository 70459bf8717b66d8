package com.garrobex.blend;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard from the activity's web view window, doing nothing if the input method
 * service is unavailable; KeyboardController posts it on stop.
 */
class HideKeyboardRunnable implements Runnable {

  final KeyboardController owner;

  HideKeyboardRunnable(KeyboardController owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    InputMethodManager imm = (InputMethodManager) owner.activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(owner.activity.webView.getWindowToken(), 0);
    }
  }
}
