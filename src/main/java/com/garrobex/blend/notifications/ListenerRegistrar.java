package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

import java.io.IOException;

class ListenerRegistrar implements Runnable {
  final a.a.a.d.e client;
  final PushChannel service;

  ListenerRegistrar(PushChannel service, a.a.a.d.e client) {
    this.service = service;
    this.client = client;
  }

  @Override
  public void run() {
    // Runs before the listeners are added below.
    PushChannel.access$200(this.service, this.client);
    try {
      // Both listeners are added in order. An IOException on the first skips the second and is
      // only logged.
      this.client.a("addListener:notifications");
      this.client.a("addListener:calendarReminder");
    } catch (IOException e) {
      Logger.errorWithThrowable(PushChannel.TAG, "SendMessage error: "+
                                  e.getLocalizedMessage(), e);
    }
  }
}
