/*
 * Declares how the server reaches Mirror on devices: it sets up the connection, streams device
 * statuses, sends files and messages, reads a device's package name and resource version, and
 * closes. FileProvider picks a file per device id, and DeviceStatus pairs an id with its connected
 * flag.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.MirrorMessage;
import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import rx.Observable;

/** Method for connecting to Mirror on a device. */
public interface ConnectionMethod {

    void close();

    /** Carry out all steps necessary to establish a connection to a device. */
    void initializeConnection();

    Observable<DeviceStatus> getDeviceStatuses();

    void sendFile(File input, String... targetPath) throws FileNotFoundException;

    Optional<Pair<String, Integer>> getPackageNameAndResVersionOnDevice(String deviceId);

    void sendMessage(MirrorMessage message);

    class SingleFileProvider implements FileProvider {
        private final File mFile;

        public SingleFileProvider(File file) {
            mFile = file;
        }

        /**
         * The deviceId is ignored, so every device gets the file given to the constructor.
         */
        @Override
        public File getFile(String deviceId) throws IOException {
            return mFile;
        }
    }

    interface FileProvider {
        File getFile(String deviceId) throws IOException;
    }

    class DeviceStatus {

        public final String deviceId;
        public final boolean connected;

        public DeviceStatus(String deviceId, boolean connected) {
            this.deviceId = deviceId;
            this.connected = connected;
        }
    }
}
