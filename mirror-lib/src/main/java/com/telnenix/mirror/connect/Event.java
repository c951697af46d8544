/*
 * Defines the events a connection emits: a received message, a client connecting or disconnecting,
 * and a failed transmission to a client. Each subclass defines equality and hashing over its own
 * fields, and from() wraps an incoming Message as a MessageReceived.
 */
package com.telnenix.mirror.connect;

import java.io.IOException;

public class Event {

  /**
   * Subclass of Event that is emitted every time a new message is received.
   */
  public static class MessageReceived extends Event {
    public final Message message;

    public MessageReceived(Message message) {
      this.message = message;
    }

    @Override
    public boolean equals(Object obj) {
      if (! (obj instanceof MessageReceived)) return false;
      MessageReceived other = (MessageReceived) obj;
      // Message.equals compares only the message text, so two events with the same text but
      // different senders or recipients are equal.
      return other.message.equals(message);
    }

    @Override
    public int hashCode() {
      return message.hashCode();
    }

    @Override
    public String toString() {
      return message.getComposedMessage();
    }
  }

  /**
   * Subclass of Event that is emitted when a client connects or disconnects.
   */
  public static class ConnectionStatusChanged extends Event {
    public final boolean connected;
    public final String clientId;

    public ConnectionStatusChanged(String clientId, boolean connected) {
      this.clientId = clientId;
      this.connected = connected;
    }

    @Override
    public boolean equals(Object obj) {
      if (! (obj instanceof ConnectionStatusChanged)) return false;
      ConnectionStatusChanged other = (ConnectionStatusChanged) obj;
      // A null clientId throws here, and the same null breaks hashCode.
      return other.clientId.equals(clientId) && other.connected == connected;
    }

    @Override
    public int hashCode() {
      // Hashing only clientId stays consistent with equals, because equal events always share a
      // clientId.
      return clientId.hashCode();
    }
  }

  public static class TransmissionFailed extends Event {
    public final String clientId;
    public final IOException cause;

    public TransmissionFailed(String clientId, IOException e) {
      this.clientId = clientId;
      this.cause = e;
    }

    @Override
    public boolean equals(Object obj) {
      if (! (obj instanceof TransmissionFailed)) return false;
      TransmissionFailed other = (TransmissionFailed) obj;
      // Two failures are equal when their exceptions print the same text; clientId is not
      // compared.
      return other.cause.toString().equals(cause.toString());
    }

    @Override
    public int hashCode() {
      return cause.toString().hashCode();
    }
  }

  public static Event from(Message message) {
    return new MessageReceived(message);
  }
}
