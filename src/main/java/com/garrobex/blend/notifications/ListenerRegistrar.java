/*
 * Runnable that first has the PushChannel refresh tokens on a websocket connection, then
 * subscribes it to the "notifications" and "calendarReminder" listeners. A send failure is logged
 * under PushChannel's tag and skips any remaining subscription.
 */
package com.garrobex.blend.notifications;

import org.eclipse.jetty.websocket.WebSocket;

import com.garrobex.blend.Logger;

import java.io.IOException;

class ListenerRegistrar implements Runnable {
  final WebSocket.Connection connection;
  final PushChannel channel;

  ListenerRegistrar(PushChannel channel, WebSocket.Connection connection) {
    this.channel = channel;
    this.connection = connection;
  }

  @Override
  public void run() {
    this.channel.refreshTokens(this.connection);
    try {
      this.connection.sendMessage("addListener:notifications");
      this.connection.sendMessage("addListener:calendarReminder");
    } catch (IOException e) {
      Logger.errorWithThrowable(PushChannel.TAG, "SendMessage error: "+
                                  e.getLocalizedMessage(), e);
    }
  }
}
