/*
 * Builds and reads the UDP handshake sent over an IPv6 link-local multicast group.
 * createHandshakePacket wraps the fixed handshake text in a packet addressed to a given host and
 * port. create turns a received packet into a result holding the sender's address, port and
 * decoded reply. The reply counts as successful only if it matches the handshake text exactly.
 */
package com.telnenix.mirror.connect;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class MulticastHandshakeResult {

    /** Multicast group address, of link-local scope so that devices on the same network reach it. */
    public static final String MULTICAST_HOST = "FF02:0:0:0:0:0:0:1";

    public static final int MULTICAST_PORT = 9876;
    public static final int MULTICAST_TIMEOUT = 1000;

    public static final String HANDSHAKE_MSG = "Handshake Mirror!";

    public final InetAddress address;
    public final int port;
    private final String mResponse;
    private final boolean mWasSuccessful;

    public MulticastHandshakeResult(InetAddress address, int port, String response) {
        this.address = address;
        this.port = port;
        mResponse = response;
        mWasSuccessful = HANDSHAKE_MSG.equals(response);
    }

    public static DatagramPacket createHandshakePacket(InetAddress address, int port) {
        // Encoded with the platform default charset, which is the same charset the decoding in
        // create uses.
        final byte[] buffer = HANDSHAKE_MSG.getBytes();
        DatagramPacket pack = new DatagramPacket(buffer, buffer.length);
        pack.setAddress(address);
        pack.setPort(port);
        return pack;
    }

    public boolean wasSuccessful() {
        return mWasSuccessful;
    }

    public static MulticastHandshakeResult create(DatagramPacket newpack) {
        // Decodes only the filled range of the packet's buffer, so a larger receive buffer adds no
        // trailing bytes to the response.
        String response = new String(newpack.getData(), newpack.getOffset(), newpack.getLength());
        return new MulticastHandshakeResult(newpack.getAddress(), newpack.getPort(), response);
    }

    @Override
    public String toString() {
        return String.format("host:%s, port:%d, response:%s, successful:%s", address, port,
                mResponse, wasSuccessful());
    }
}
