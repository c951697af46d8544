/*
 * Base for a peer that exchanges Messages over sockets as Rx event streams. Messages from the
 * constructor's stream and from send() both pass through one PublishSubject. start() hands that
 * subject to the subclass's createEvents and subscribes once, which starts the work, so getEvents
 * returns null and dispose fails before start. createEventsForSocket builds the stream for one
 * socket: a separate thread writes matching outgoing messages and attachments, while the
 * subscribing thread reads lines, saves attachments to temporary files, emits events and
 * acknowledges each message that is not OK.
 */
package com.telnenix.mirror.connect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public abstract class MirrorConnect {
  protected String mId;
  protected boolean mDisposed;

  private Subscription mSub;

  private Observable<Event> mEvents;

  private final Subject<Message, Message> mOutgoingMessageSubject;

  protected MirrorConnect(String id, Observable<Message> outgoingMessages) {
    mId = id;
    this.mOutgoingMessageSubject = PublishSubject.create();
    // A PublishSubject drops items that arrive while it has no subscriber, so messages sent before
    // the event stream subscribes are lost.
    outgoingMessages.subscribe(mOutgoingMessageSubject);
  }

  protected MirrorConnect(String id) {
    this(id, Observable.<Message>never());
  }

  protected void start() throws IOException {
    this.mDisposed = false;
    mEvents = createEvents(mOutgoingMessageSubject);
    mSub = mEvents.subscribe();
  }

  protected abstract Observable<Event> createEvents(Observable<Message> outgoingMessages);

  public void dispose() {
    // Set before unsubscribing so the read loop treats an IOException raised after disposal as
    // completion rather than an error.
    this.mDisposed = true;
    mSub.unsubscribe();
  }

  public void send(Message message) {
    mOutgoingMessageSubject.onNext(message);
  }

  protected Observable<Event> createEventsForSocket(final Socket connectionSocket, final String clientIdTiedToSocket, final Observable<Message> msgStream) {
    return Observable.create(
      new Observable.OnSubscribe<Event>() {

      @Override
      public void call(final Subscriber<? super Event> sub) {
        Subscription outgoingSub = null;
        try {
          // The resources close in reverse order when the read loop ends; autoflush makes each
          // println reach the socket immediately.
          try (Socket socket = connectionSocket;
               DataOutputStream outData = new DataOutputStream(socket.getOutputStream());
               DataInputStream inData = new DataInputStream(socket.getInputStream());
               PrintWriter outWriter = new PrintWriter(outData, true)) {

            // Writing on a new thread keeps outgoing sends from waiting on this thread, which
            // blocks in readLine.
            outgoingSub = msgStream.observeOn(Schedulers.newThread()).subscribe(new Action1<Message>() {
              @Override
              public void call(Message message) {
                // Only broadcasts and messages that name this socket's client are written.
                if (message.isToAllRecepients() ||
                    message.specificRecipients.contains(clientIdTiedToSocket)) {
                  if (message.hasAttachment() && !message.attachment.exists()) {
                    // if the attachment (e.g. image) doesn't exist, skip sending it, and report
                    // transmission error.
                    sub.onNext(new Event.TransmissionFailed(clientIdTiedToSocket, new FileNotFoundException(message.attachment.getAbsolutePath())));
                  } else {
                    // The reading thread writes acknowledgements to the same stream, so a message
                    // and its attachment are written as one piece.
                    synchronized (outWriter) {
                    // sender(mId) stamps this peer's id onto the shared Message object itself.
                    outWriter.println(message.sender(mId).getComposedMessage());
                    if (message.hasAttachment()) {
                      try {
                        // stream the file to the client
                        outData.writeLong(message.attachment.length());
                        FileUtils.copyFile(message.attachment, outData);
                      } catch (IOException e) {
                        sub.onNext(new Event.TransmissionFailed(clientIdTiedToSocket, e));
                      }
                    }
                    }
                  }
                }
              }
            });

            try {
              // readLine blocks, so an unsubscribe is only noticed after the next line arrives or
              // the stream fails.
              while (!sub.isUnsubscribed()) {
                String line = readLine(inData);
                if (line != null) {
                  try {
                    Message message = Message.decode(line);
                    // The file bytes follow the line, so they must be read now to keep the stream
                    // positioned at the next line; the message is rebuilt with the temporary file,
                    // keeping its recipients and sender.
                    if (message.isSendcontent()) {
                      long size = inData.readLong();
                      File attachment = readAttachment(inData, size);
                      String[] recipientIds = message.specificRecipients.toArray(new String[0]);
                      message = Message.msgSendcontent(attachment, recipientIds).sender(message.senderId);
                    }
                    sub.onNext(Event.from(message));
                    // Acknowledgements are not themselves acknowledged; the reply goes only to the
                    // original sender.
                    if (!message.isOK()) {
                      // acknowledge back client
                      synchronized (outWriter) {
                        outWriter.println(Message.msgOK(message.senderId).sender(mId).getComposedMessage());
                      }
                    }
                  } catch (IOException e) {
                    // A failed attachment read is reported, and the loop keeps reading.
                    sub.onNext(new Event.TransmissionFailed(clientIdTiedToSocket, e));
                  }
                } else {
                  // end of stream: the peer closed the connection
                  sub.onError(new ConnectionResetException(clientIdTiedToSocket));
                  return;
                }
              }
              sub.onCompleted();
            } catch (IOException e) {
              if (mDisposed) {
                sub.onCompleted();
              } else {
                sub.onError(e);
              }
            }
          }
        } catch (IOException e) {
          // Covers failures while opening the streams or closing the resources.
          sub.onError(e);
        } finally {
          if (outgoingSub != null) {
            // Stops the writer thread from sending to a socket that is now closed.
            outgoingSub.unsubscribe();
          }
        }
      } // call()

    });
  }

  private String readLine(DataInputStream in) throws IOException {
    return in.readLine();
  }

  /**
   * Reads an attachment from a client, and returns the temporary file holding it.
   */
  private File readAttachment(DataInputStream in, long size) throws IOException {
    File tmpFile = File.createTempFile("mirrorAttachment", ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmpFile)) {
      // Copies up to size bytes from the current position, leaving the input just past the
      // attachment.
      IOUtils.copyLarge(in, out, 0, size);
    }
    return tmpFile;
  }

  protected void d(String format, Object... args) {
    String output = String.format(format, args);
    System.out.println(String.format("Thread:%2d - %s", Thread.currentThread().getId(), output));
  }

  public Observable<Event> getEvents() {
    return mEvents;
  }

  /**
   * Narrows the event stream to failures; like getEvents, it needs start() to have run first.
   */
  public Observable<Event.TransmissionFailed> getTransmissionFailures() {
    return getEvents()
           .filter(
             new Func1<Event, Boolean>() {
               @Override
               public Boolean call(Event e) {
                 return (e instanceof Event.TransmissionFailed);
               }
             })
           .cast(Event.TransmissionFailed.class);
  }


  /**
   * Carries the id of the client whose peer closed the connection, reported through onError.
   */
  static class ConnectionResetException extends Exception {
    public final String clientId;

    public ConnectionResetException(String clientIdTiedToSocket) {
      this.clientId = clientIdTiedToSocket;
    }
  }
}
