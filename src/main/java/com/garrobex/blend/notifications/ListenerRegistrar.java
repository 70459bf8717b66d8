package com.garrobex.blend.notifications;

import org.eclipse.jetty.websocket.WebSocket;

import com.garrobex.blend.Logger;

import java.io.IOException;

class ListenerRegistrar implements Runnable {
  final WebSocket.Connection client;
  final PushChannel service;

  ListenerRegistrar(PushChannel service, WebSocket.Connection client) {
    this.service = service;
    this.client = client;
  }

  @Override
  public void run() {
    // Runs before the listeners are added below.
    this.service.refreshTokens(this.client);
    try {
      // Both listeners are added in order. An IOException on the first skips the second and is
      // only logged.
      this.client.sendMessage("addListener:notifications");
      this.client.sendMessage("addListener:calendarReminder");
    } catch (IOException e) {
      Logger.errorWithThrowable(PushChannel.TAG, "SendMessage error: "+
                                  e.getLocalizedMessage(), e);
    }
  }
}
