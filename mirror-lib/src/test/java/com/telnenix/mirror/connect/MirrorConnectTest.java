/*
 * Tests MirrorConnectServer and MirrorConnectClient over loopback. Each test starts a server whose
 * sender id is "server", usually connects a client "device-1", and records every event either side
 * publishes in its own list. The test thread then searches those lists with received, either
 * resending with sendUntil or just polling with waitFor, for up to 10 seconds. Raw sockets stand
 * in for clients that never send their id or that reset their connection. tearDown disposes
 * whatever was created.
 */
package com.telnenix.mirror.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MirrorConnectTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The test thread iterates these lists while subscribers may append to them; copy-on-write
     * lets received iterate without ConcurrentModificationException.
     */
    private final List<Event> serverEvents = new CopyOnWriteArrayList<>();
    private final List<Event> clientEvents = new CopyOnWriteArrayList<>();
    private MirrorConnectServer server;
    private MirrorConnectClient client;

    private void connect() throws Exception {
        startServer();
        connectClient();
    }

    private void startServer() throws Exception {
        server = new MirrorConnectServer("server");
        server.getEvents().subscribe(serverEvents::add);
    }

    private void connectClient() throws Exception {
        client = new MirrorConnectClient("device-1",
                new MirrorConnectClient.ServerAddress("127.0.0.1", server.getPort()));
        client.getEvents().subscribe(clientEvents::add);
    }

    /**
     * Either field may be null, since some tests start only the server or fail before connecting.
     */
    @After
    public void tearDown() {
        if (client != null) client.dispose();
        if (server != null) server.dispose();
    }

    @Test
    public void aClientOnLoopbackReceivesAnAttachmentAndBothSidesAreAcknowledged() throws Exception {
        connect();

        // Messages sent before a side's socket is set up are dropped, so the client sends until the
        // server reads one; from then on the server's side also takes messages to send.
        sendUntil(client, new Message("openpage->main.xml"), () -> received(serverEvents, "openpage->main.xml") != null);
        // The server reports the sender id that the client was created with.
        assertEquals("device-1", received(serverEvents, "openpage->main.xml").senderId);

        File pack = tmp.newFile("pack.zip");
        FileUtils.writeStringToFile(pack, "pack content", StandardCharsets.UTF_8);
        // Addressed to device-1 with the pack file as its attachment; the client must receive the
        // file's content, not only the message text.
        server.send(Message.msgSendcontent(pack, "device-1"));

        waitFor(() -> received(clientEvents, Message.MSG_NAME_SENDCONTENT) != null);
        Message sent = received(clientEvents, Message.MSG_NAME_SENDCONTENT);
        assertEquals("server", sent.senderId);
        assertEquals("pack content", FileUtils.readFileToString(sent.attachment, StandardCharsets.UTF_8));
        // Each side also has to receive an OK message, in answer to what the other side sent.
        waitFor(() -> received(clientEvents, Message.MSG_NAME_OK) != null && received(serverEvents, Message.MSG_NAME_OK) != null);
    }

    @Test
    public void aMessageForAnotherRecipientIsNotDelivered() throws Exception {
        connect();
        sendUntil(client, new Message("hello"), () -> received(serverEvents, "hello") != null);

        // One message for device-2 only and one with no recipient; the absent one is checked only
        // after the later for-all message has arrived.
        server.send(new Message("for-device-2", "device-2"));
        server.send(new Message("for-all"));

        waitFor(() -> received(clientEvents, "for-all") != null);
        assertEquals(null, received(clientEvents, "for-device-2"));
    }

    @Test
    public void aClientThatHasNotSentItsIdDoesNotHoldUpTheOthers() throws Exception {
        startServer();
        // This socket connects but never writes an id line; while it stays open, the real client
        // must still get its message through.
        try (Socket silent = new Socket("127.0.0.1", server.getPort())) {
            connectClient();
            sendUntil(client, new Message("hello"), () -> received(serverEvents, "hello") != null);
        }
    }

    @Test
    public void aClientResettingItsConnectionLeavesTheServerToTheOthers() throws Exception {
        startServer();
        // One socket is reset before sending anything, the other right after its id line, and the
        // server must report device-0 connected and then disconnected.
        reset(new Socket("127.0.0.1", server.getPort()));
        Socket afterId = new Socket("127.0.0.1", server.getPort());
        afterId.getOutputStream().write("device-0\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> serverEvents.contains(new Event.ConnectionStatusChanged("device-0", true)));
        reset(afterId);
        waitFor(() -> serverEvents.contains(new Event.ConnectionStatusChanged("device-0", false)));

        connectClient();
        sendUntil(client, new Message("hello"), () -> received(serverEvents, "hello") != null);
    }

    /**
     * A zero linger time makes close send a reset instead of an orderly shutdown.
     */
    private static void reset(Socket socket) throws Exception {
        socket.setSoLinger(true, 0);
        socket.close();
    }

    @Test
    public void aMessageTextWithColonsIsDecodedWhole() {
        // The text holds "->" and colons, and the composed form also carries a sender and a
        // recipient; all three must come back unchanged.
        Message decoded = Message.decode(new Message("openpage->http://localhost:3080/page", "device-1")
                .sender("server").getComposedMessage());
        assertEquals("openpage->http://localhost:3080/page", decoded.message);
        assertEquals("server", decoded.senderId);
        assertEquals(Collections.singletonList("device-1"), decoded.specificRecipients);
    }

    /**
     * Returns the first received message with exactly this text, or null if there is none yet.
     */
    private static Message received(List<Event> events, String message) {
        for (Event e : events) {
            if (e instanceof Event.MessageReceived && ((Event.MessageReceived) e).message.message.equals(message)) {
                return ((Event.MessageReceived) e).message;
            }
        }
        return null;
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Resends every 100 ms until the condition holds, failing after 10 seconds.
     */
    private static void sendUntil(MirrorConnect sender, Message message, Condition condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.holds()) {
            assertTrue("timed out", System.nanoTime() < end);
            sender.send(message);
            Thread.sleep(100);
        }
    }

    /**
     * Only polls, every 20 ms, for up to 10 seconds.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.holds()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }
}
