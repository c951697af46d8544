/*
 * main reads the PC port that AdbStandIn's reverse command recorded and logs each event from the
 * client's subscription. It then polls every 500 ms until the server process is gone. Pack numbers
 * continue from the files already in packs/.
 */
package com.telnenix.mirror.stubs;

import com.telnenix.mirror.ClientConsts;
import com.telnenix.mirror.connect.Event;
import com.telnenix.mirror.connect.Message;
import com.telnenix.mirror.connect.MirrorConnectClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the Mirror app on the device, which is not part of this project. It connects to
 * the server with the project's own MirrorConnectClient through the adb reverse mapping of the
 * device port on 127.0.0.1, writes every pack it receives to the device folder (packs/), unpacks it
 * into files/, applying deleted_files_for_jimu.txt, and logs every message.
 *
 * Arguments: the device folder, the pid of the server (the app stops when it ends), then the
 * intent's extras as key=value.
 */
public class DeviceApp {

    public static void main(String[] args) throws Exception {
        File deviceDir = new File(args[0]);
        long serverPid = Long.parseLong(args[1]);
        for (int i = 2; i < args.length; i++) {
            log("extra " + args[i]);
        }
        File reverse = new File(deviceDir, "reverse/tcp_" + ClientConsts.DEFAULT_CONNECTION_PORT_ON_DEVICE);
        int pcPort = Integer.parseInt(FileUtils.readFileToString(reverse, StandardCharsets.UTF_8).trim());

        MirrorConnectClient client = new MirrorConnectClient(AdbStandIn.SERIAL,
                new MirrorConnectClient.ServerAddress("127.0.0.1", pcPort));
        String[] earlierPacks = new File(deviceDir, "packs").list();
        int[] packCount = {earlierPacks != null ? earlierPacks.length : 0};
        client.getEvents().subscribe(event -> {
            if (event instanceof Event.ConnectionStatusChanged) {
                log("connected to server: " + ((Event.ConnectionStatusChanged) event).connected);
            } else if (event instanceof Event.MessageReceived) {
                Message message = ((Event.MessageReceived) event).message;
                log("message " + message);
                if (message.isSendcontent()) {
                    try {
                        File pack = new File(deviceDir, "packs/" + (++packCount[0]) + ".zip");
                        FileUtils.moveFile(message.attachment, pack);
                        unpack(pack, new File(deviceDir, "files"));
                    } catch (IOException e) {
                        log("failed to unpack: " + e);
                    }
                }
            } else if (event instanceof Event.TransmissionFailed) {
                log("transmission failed: " + ((Event.TransmissionFailed) event).cause);
            }
        }, error -> log("connection ended: " + error));

        while (ProcessHandle.of(serverPid).map(ProcessHandle::isAlive).orElse(false)) {
            Thread.sleep(500);
        }
        log("server ended, app stops");
        client.dispose();
        System.exit(0);
    }

    private static void unpack(File pack, File filesDir) throws IOException {
        StringBuilder entries = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pack))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(filesDir, entry.getName());
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(out);
                } else {
                    FileUtils.copyToFile(zip, out);
                    entries.append(' ').append(entry.getName());
                }
            }
        }
        log("pack " + pack.getName() + ":" + entries);
        File deletions = new File(filesDir, ".gen/deleted_files_for_jimu.txt");
        if (deletions.exists()) {
            List<String> lines = FileUtils.readLines(deletions, StandardCharsets.UTF_8);
            for (String path : lines) {
                File deleted = new File(filesDir, path).exists() ? new File(filesDir, path) : new File(filesDir, ".gen/" + path);
                if (!path.isEmpty() && FileUtils.deleteQuietly(deleted)) {
                    log("deleted " + path);
                }
            }
            FileUtils.deleteQuietly(deletions);
        }
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
