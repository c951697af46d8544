/*
 * Hosts the TCP side of the mirror connection and answers multicast discovery. start binds the
 * server socket on mPort, where 0 lets the system pick a free port, and starts a multicast
 * listener on its own thread that replies to client handshake datagrams. The event stream runs an
 * accept loop in which each connection is read on its own thread: the first line is the client id,
 * then a connected event, then that socket's events, ending in a disconnect event on a reset or
 * read failure. dispose closes the server socket, every accepted socket and the multicast socket,
 * and the loops then end through their mDisposed checks.
 */
package com.telnenix.mirror.connect;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * {@link MirrorConnectServer} is responsible for hosting a socket for
 * {@link MirrorConnectClient}. You can choose to provide the port so clients can connect
 * to the server with pre-supplied port.
 *
 */
public class MirrorConnectServer extends MirrorConnect {

    private final int mPort;
    private ServerSocket mServerSocket;
    private MulticastSocket mMulticastSocket;
    /**
     * Synchronized because the accept thread adds sockets while dispose iterates over them.
     */
    private final Set<Socket> mSockets = Collections.synchronizedSet(new HashSet<Socket>());

    public MirrorConnectServer(String id, int port, Observable<Message> msgToClient)  throws IOException {
        super(id, msgToClient);
        // mPort must be set before start, which binds the server socket to it.
        mPort = port;
        start();
    }

    public MirrorConnectServer(String id, int port)  throws IOException {
        super(id);
        mPort = port;
        start();
    }

    public MirrorConnectServer(String id)  throws IOException {
        super(id);
        // getPort reports the port the system actually chose.
        mPort = 0;
        start();
    }

  @Override
  protected void start() throws IOException {
    // The accept loop reads this field when it is subscribed, so it is set before super.start; if
    // the port is taken, this throws and the constructor fails.
    mServerSocket = new ServerSocket(mPort);
    // Discovery results are only logged; the loop is stopped by dispose closing the multicast
    // socket, since the subscription is not kept.
    listenMulticast().subscribeOn(Schedulers.newThread())
        .subscribe(result -> d("multicast handshake result=%s", result));
    super.start();
  }

  private Observable<Observable<Event>> createServerEvents(int port,
            Observable<Message> msgStream) {
        return Observable.create(sub -> {
            // Read once into a local, so dispose setting the field to null later does not affect a
            // running loop; closing the socket makes accept throw instead.
            ServerSocket serverSocket = mServerSocket;
            if (serverSocket != null) {
                try {
                    while (!sub.isUnsubscribed()) {
                        // Blocks until a client connects, so an unsubscribe is only noticed after
                        // the next accept returns.
                        Socket connectionSocket = serverSocket.accept();
                        // Recorded so dispose can close open client connections.
                        mSockets.add(connectionSocket);
                        // Each client, from its id on, is read on its own thread so the accept loop
                        // keeps running.
                        sub.onNext(Observable.defer(() -> {
                            // The first line the client sends is its id. readLine returns null if
                            // the client closes before sending one. A client whose connection fails
                            // before then is dropped.
                            String clientId;
                            try {
                                clientId = shakeHands(connectionSocket);
                            } catch (IOException e) {
                                return Observable.<Event>empty();
                            }
                            d("Accepted: clientId=%s, remote=%s, local=%s",
                                    clientId,
                                    connectionSocket.getRemoteSocketAddress(),
                                    connectionSocket.getLocalAddress());
                            // A reset or a failed read becomes a disconnect event rather than an
                            // error, because an error would end the flattened stream for every
                            // client.
                            return Observable.<Event>just(new Event.ConnectionStatusChanged(clientId, true))
                                    .concatWith(createEventsForSocket(connectionSocket, clientId, msgStream))
                                    .onErrorResumeNext(e -> {
                                        if (e instanceof ConnectionResetException || e instanceof IOException) {
                                            return Observable.just(new Event.ConnectionStatusChanged(clientId, false));
                                        }
                                        return Observable.error(e);
                                    });
                        }).subscribeOn(Schedulers.newThread()));
                    }
                    // Reached only once the subscriber has unsubscribed.
                    sub.onCompleted();
                } catch (SocketException e) {
                    // Closing the server socket in dispose makes accept throw SocketException;
                    // that ends the stream quietly instead of as an error.
                    if (mDisposed) {
                        sub.onCompleted();
                    } else {
                        sub.onError(e);
                    }
                } catch (IOException e) {
                    sub.onError(e);
                }
            } else {
                // Also reached after dispose has cleared the field.
                sub.onError(new IllegalStateException(String.format("Failed to create server socket, is port %d already in use?", port)));
            }
        });
    }

    private String shakeHands(Socket connectionSocket) throws IOException {
        DataInputStream in = new DataInputStream(connectionSocket.getInputStream());
        // DataInputStream.readLine turns each byte into one char with no charset decoding, so only
        // single-byte ids arrive unchanged.
        return in.readLine();
    }

    @Override
    protected Observable<Event> createEvents(Observable<Message> outgoingMessages) {
        // flatMap merges every client's events into one stream; publish and refCount share a
        // single accept loop among all subscribers and unsubscribe it when the last one leaves.
        return createServerEvents(mPort, outgoingMessages)
                .subscribeOn(Schedulers.newThread())
                .flatMap(observable -> observable)
                .publish()
                .refCount();
    }

    private Observable<MulticastHandshakeResult> listenMulticast() {
        return Observable.create(subscriber -> {
            // Datagrams longer than 256 bytes are truncated to this buffer.
            byte[] b = new byte[256];
            DatagramPacket dgram = new DatagramPacket(b, b.length);
            try {
                // make an open socket and listen for multicast handshake messages
                MulticastSocket dsocket = new MulticastSocket(MulticastHandshakeResult.MULTICAST_PORT);
                // Kept so dispose can close it, which makes the blocking receive throw.
                mMulticastSocket = dsocket;
                dsocket.joinGroup(InetAddress.getByName(MulticastHandshakeResult.MULTICAST_HOST));

                while (!subscriber.isUnsubscribed()) {
                    // receive sets the packet length to the size of the datagram just read.
                    dsocket.receive(dgram);

                    // read back the packet that tells us who the message is from
                    MulticastHandshakeResult result = MulticastHandshakeResult.create(dgram);

                    // Every packet is emitted, including those that are not successful handshakes.
                    subscriber.onNext(result);

                    // if this was a handshake packet, send back the response
                    if (result.wasSuccessful())
                        dsocket.send(MulticastHandshakeResult.createHandshakePacket(result.address, result.port));

                    // Restores the full length; otherwise a short datagram would cap the size of
                    // the next receive.
                    dgram.setLength(b.length);
                }
                subscriber.onCompleted();
            } catch (IOException e) {
                // An exception after dispose closed the socket completes the stream rather than
                // failing it.
                if (mDisposed) {
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public void dispose() {
        // The closes below make the accept and multicast loops throw; those loops complete rather
        // than error only if mDisposed is set by then.
        super.dispose();
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
                mServerSocket = null;
                // Iterating a synchronizedSet needs a lock on the set itself to keep the accept
                // thread from adding during the loop.
                synchronized (mSockets) {
                    for (Socket socket : mSockets) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mMulticastSocket != null) {
            mMulticastSocket.close();
            mMulticastSocket = null;
        }
    }

    public int getPort() {
        // Returns the bound port, which differs from mPort when 0 was given.
        return mServerSocket.getLocalPort();
    }

    /**
     * Collects IPv4 addresses of interfaces that are up and not loopback; returns an empty list if
     * there are none.
     */
    public List<String> getIpV4Addresses() throws SocketException {
        List<String> results = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();

            if (iface.isLoopback())
                continue;
            if (!iface.isUp())
                continue;

            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (addr instanceof Inet4Address) {
                    results.add(addr.getHostAddress());
                }
            }
        }
        return results;
    }
}
