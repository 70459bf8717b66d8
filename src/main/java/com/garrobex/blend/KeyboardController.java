package com.garrobex.blend;

/**
 * Ties the soft keyboard to the lifecycle: start posts a show task and stop posts a hide task,
 * both to the main looper.
 */
class KeyboardController implements LifecycleListener {

  KeyboardController(WebViewActivity activity) {
    this.activity = activity;
  }

  final WebViewActivity activity;

  @Override
  public void start() {
    Utils.runOnMainThread(new ShowKeyboardRunnable(this));
  }

  @Override
  public void stop() {
    Utils.runOnMainThread(new HideKeyboardRunnable(this));
  }

}
