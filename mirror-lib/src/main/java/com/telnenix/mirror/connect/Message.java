/*
 * Represents a text message exchanged between peers, with an optional file attachment and a list
 * of recipient ids in which an empty list means every client. getComposedMessage encodes it as
 * sender:recipients:text, using ALL_RECIPIENTS for the empty list, and decode parses such a line
 * back. The attachment is never part of the text, so decode yields a sendcontent message without a
 * file and the caller supplies it. The sender is set afterwards through sender(), which mutates
 * the object.
 */
package com.telnenix.mirror.connect;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Message {

  public static final String MSG_NAME_SENDCONTENT = "sendcontent";
  public static final String MSG_NAME_OK = "OK";
  public static final String RECIPIENT_ID_SEPARATOR = ",";
  public static final String ALL_RECIPIENTS = "$ALL";
  public final String message;
  public final File attachment;
  public final List<String> specificRecipients;
  /**
   * Null until sender() is called, in which case the composed text begins with "null".
   */
  String senderId;

  public Message(String message, File attachment, String... recipientIds) {
    // An id holding the separator would split into two ids when decoded, so it is rejected.
    checkRecipientIds(recipientIds);
    this.specificRecipients = Collections.unmodifiableList(Arrays.asList(recipientIds));
    this.message = message;
    this.attachment = attachment;
  }

  private void checkRecipientIds(String[] recipientIds) {
    for (String id : recipientIds) {
      if (id.indexOf(RECIPIENT_ID_SEPARATOR) >= 0) {
        throw new IllegalArgumentException("Invalid recipientId: " + id);
      }
    }
  }

  public Message(String message, String... recipientIds) {
    this(message, null, recipientIds);
  }

  public static Message msgSendcontent(File attachment, String... recipientIds) {
    return new Message(MSG_NAME_SENDCONTENT, attachment, recipientIds);
  }

  public boolean hasAttachment() {
    return attachment != null;
  }

  public static Message msgOK(String... recipientIds) {
    return new Message(MSG_NAME_OK, recipientIds);
  }

  public boolean isOK() {
    return MSG_NAME_OK.equals(message);
  }

  public static Message decode(String encoded) {
    // The message text itself may hold colons, so only the first two separate the fields.
    String[] pieces = encoded.split(":", 3);
    String sender = pieces[0];
    // For "a:b,c:hello" the sender is a, the recipients are [b, c] and the text is hello. The line
    // needs at least two colons, or pieces[2] is out of range.
    String[] recipients = pieces[1].split(RECIPIENT_ID_SEPARATOR);
    // The marker is only recognised in the first position, where getComposedMessage puts it alone.
    if (ALL_RECIPIENTS.equals(recipients[0])) {
      // special 'all recipient' marker
      recipients = new String[] {};
    }
    String message = pieces[2];
    Message result = null;
    if (MSG_NAME_OK.equals(message)) {
      result = msgOK(recipients);
    } else if (MSG_NAME_SENDCONTENT.equals(message)) {
      result = msgSendcontent(null, recipients);
    } else {
      result = new Message(message, recipients);
    }
    return result.sender(sender);
  }

  public boolean isSendcontent() {
    return MSG_NAME_SENDCONTENT.equals(message);
  }

  /**
   * Only the text is compared; sender, recipients and attachment are ignored, matching hashCode.
   */
  @Override public boolean equals(Object obj) {
    if (obj instanceof Message) {
      Message other = (Message) obj;
      if (other.message.equals(message)) {
        return true;
      } else {
        return false;
      }
    }  else {
      return false;
    }
  }

  @Override public int hashCode() {
    return message.hashCode();
  }

  @Override public String toString() {
    return message;
  }

  public String getComposedMessage() {
    // Recipients [b, c] from sender a with text hi give "a:b,c:hi", and no recipients give
    // "a:$ALL:hi".
    String recipients = (specificRecipients.isEmpty() ? ALL_RECIPIENTS : join(specificRecipients, RECIPIENT_ID_SEPARATOR));
    return this.senderId + ":" + recipients + ":" + message;
  }

  private String join(Collection<String> elements, String separator) {
    StringBuffer sb = new StringBuffer();
    for (String elem : elements) {
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append(elem);
    }
    return sb.toString();
  }

  /**
   * Returns this so a call can be chained onto a factory or constructor.
   */
  public Message sender(String senderId) {
    this.senderId = senderId;
    return this;
  }

  public boolean isToAllRecepients() {
    return specificRecipients.isEmpty();
  }
}
