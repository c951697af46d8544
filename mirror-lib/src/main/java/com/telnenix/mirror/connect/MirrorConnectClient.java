package com.telnenix.mirror.connect;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * {@link MirrorConnectClient} provides means for a normal client to
 * connect to a {@link MirrorConnectServer}.
 */
public class MirrorConnectClient extends MirrorConnect {

	private final List<ServerAddress> mHostAndPorts;
	private Socket mSocket;

	/**
	 * Create a client connected to a list of servers.
	 */
	public MirrorConnectClient(String clientId, List<ServerAddress> hostAndPorts) throws IOException {
		this(clientId, hostAndPorts, Observable.<Message>never());
	}

	/**
	 * Create a client connected to a list of servers.
	 */
	public MirrorConnectClient(String clientId, ServerAddress ... serverAddresses) throws IOException {
		this(clientId, Arrays.asList(serverAddresses), Observable.<Message>never());
	}

	/**
	 * Create a client connected to a list of servers.
	 */
	public MirrorConnectClient(String clientId, List<ServerAddress> hostAndPorts, Observable<Message> outgoingMessages)
			throws IOException
	{
		super(clientId, outgoingMessages);
		mHostAndPorts = Collections.unmodifiableList(hostAndPorts);
        start();
	}
	
	@Override
	protected Observable<Event> createEvents(Observable<Message> outgoingMessages) {
		// On an IOException or ConnectionResetException while not disposed, the whole
		// connect-and-read chain is resubscribed at once, with no delay. Any other error, or any
		// error after dispose, ends the stream.
		return createClientEvents(outgoingMessages)
				.retryWhen(errors -> errors.flatMap(err -> {
                    if (!mDisposed && (err instanceof IOException || err instanceof ConnectionResetException)) {
                        return Observable.just(null);
                    } else {
                        return Observable.error(err);
                    }
                }))
				.subscribeOn(Schedulers.newThread())
				.publish()
				.refCount();
	}
	
	private Observable<Event> createClientEvents(Observable<Message> outgoingMessages) {
		// Only the first socket that connects is used. first() then unsubscribes, so later
		// addresses and discovery are not tried.
		Observable<Socket> firstConnectedSocket = connectSocket().first();

		return firstConnectedSocket.flatMap(socket -> {

			Observable<Event> connected = Observable.just(new Event.ConnectionStatusChanged("server", true));
			
			return connected.concatWith(createEventsForSocket(socket, mId, outgoingMessages));
		});
	}

    /**
     * connectSocket establishes a connection to our server. It does this two ways:
     * first by trying a list of possible socket connections and if that fails
     * resorts to a multicast discovery mechanism. It returns an open socket to subscribers.
     */
    private Observable<Socket> connectSocket() {
        // Each listed address is tried in list order, because connectSocket blocks. A failed
        // address becomes null and is filtered out, so one bad address does not abort the rest.
        // Multicast discovery runs only after every listed address has failed.
        return Observable.from(mHostAndPorts)
            .flatMap(hostAndPort ->
                connectSocket(hostAndPort.host, hostAndPort.port)
                .onErrorReturn(err -> null)
            )
            .filter(socket -> socket != null)
            .concatWith(discoverServer()
                .flatMap(result -> connectSocket(result.address.getHostAddress(), result.port))
            );
    }

    // send a multicast handshake and wait for the server's reply
    private Observable<MulticastHandshakeResult> discoverServer() {
        return Observable.create(subscriber -> {
            try (DatagramSocket dsocket = new DatagramSocket()) {

                // If no reply comes within the timeout, receive throws SocketTimeoutException. That
                // is an IOException, so createEvents retries the whole connect sequence.
                dsocket.setSoTimeout(MulticastHandshakeResult.MULTICAST_TIMEOUT);

                // The group address and port must match the ones the server joins in
                // listenMulticast.
                InetAddress address = InetAddress.getByName(MulticastHandshakeResult.MULTICAST_HOST);
                DatagramPacket pack = MulticastHandshakeResult.createHandshakePacket(address,
                        MulticastHandshakeResult.MULTICAST_PORT);
                dsocket.send(pack);

                byte[] buffer = new byte[256];
                DatagramPacket newpack = new DatagramPacket(buffer, buffer.length);
                dsocket.receive(newpack);

                MulticastHandshakeResult result = MulticastHandshakeResult.create(newpack);

                subscriber.onNext(result); // if we're here, we should have a valid response
                subscriber.onCompleted();

            } catch(IOException e) {
                subscriber.onError(e);
            }
        });
    }

    // make an open socket connection to the specified server
	private Observable<Socket> connectSocket(String host, int port) {
		return Observable.create(subscriber -> {
			try {
				Socket socket = new Socket();

				// The connect timeout is 200 ms, so each unreachable address costs at most that
				// long.
				socket.connect(new InetSocketAddress(host, port), 200);

				shakeHands(socket);

				// The last connected socket is kept so dispose can close it. Closing it ends the
				// blocking reads on that socket.
				mSocket = socket;
				subscriber.onNext(socket);
				subscriber.onCompleted();
			} catch (IOException e) {
				subscriber.onError(e);
			}
		});
	}

    // tell the server who we are
	private void shakeHands(Socket socket) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		PrintWriter outWriter = new PrintWriter(out, true); // auto flushing
		// The id is sent as a single line because the server reads it with readLine. An id
		// containing a line break would be split.
		outWriter.println(mId);
		outWriter.flush();
	}

	@Override
	public void dispose() {
		// Disposed first, so the read that closing the socket fails is not taken for a lost
		// connection to retry.
		super.dispose();
		// This is null when no connection has been made yet.
		if (mSocket != null) {
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Tuple class combining a host and a port
     */
    public static class ServerAddress {
        public final String host;
        public final int port;

        public ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public static ServerAddress localhost(int port) {
            return new ServerAddress("localhost", port);
        }
    }
}
