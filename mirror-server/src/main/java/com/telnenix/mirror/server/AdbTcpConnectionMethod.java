/*
 * Watches adb for devices that newly appear, then installs or upgrades the mirror client on them,
 * sets up reverse TCP forwarding and launches the client with this server's addresses and port.
 * Newly seen device IDs from a 5-second poll of the adb device list are gathered into 5-second
 * batches, and each batch goes through startClient. Each adb step is a DeviceCommand run by
 * runCommand, which starts one process per device and then waits on all of them in the shared pool
 * under one timeout. Device statuses come from the connect server's events. close expects
 * initializeConnection to have run, since it unsubscribes both subscriptions it sets.
 */
package com.telnenix.mirror.server;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.telnenix.mirror.ClientConsts;
import com.telnenix.mirror.MirrorMessage;
import com.telnenix.mirror.connect.Event;
import com.telnenix.mirror.connect.Message;
import com.telnenix.mirror.connect.MirrorConnectServer;
import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.Pair;
import com.telnenix.mirror.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.ListUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Connection method using jimu-Mirror connection libraries, with {@code adb} interactions.
 *
 * @see MirrorConnectServer
 */
public class AdbTcpConnectionMethod implements ConnectionMethod {
    /**
     * Limit for one whole batch in runCommand, since all processes are waited on together by
     * invokeAll, not per device.
     */
    private static final int TIMEOUT_SECONDS = 40;
    /**
     * These names only label commands in failure reports and log entries.
     */
    private static final String ADB_INSTALL_COMMAND = "install mirror apk";
    private static final String ADB_START_COMMAND = "start client app";
    private static final int DEVICE_PORT = ClientConsts.DEFAULT_CONNECTION_PORT_ON_DEVICE;

    private final MirrorConnectServer mConnectServer;
    private final AdbCommand mAdb;
    private final Reporter mReporter;
    private final MLogger mMLogger;
    private final ExecutorService mPool;
    private Subscription mAdbDevicesSub;
    private Subscription mTransmissionFailureSub;

    public AdbTcpConnectionMethod(AdbCommand adb, Reporter reporter) throws IOException {
        mAdb = adb;
        mReporter = reporter;
        mMLogger = new MLogger(mReporter);
        mConnectServer = new MirrorConnectServer("jimu-Mirror-Server");
        mPool = Executors.newCachedThreadPool(new DaemonThreadFactory());
    }

    @Override
    public void initializeConnection() {
        // New device IDs are grouped into 5-second windows so that devices plugged in together are
        // set up as one batch; empty windows are skipped.
        mAdbDevicesSub = getAdbDevices()
                .subscribeOn(Schedulers.newThread())
                .buffer(5, TimeUnit.SECONDS)
                .subscribe(deviceIds -> {
                    if (deviceIds.size() > 0) {
                        mReporter.i("Adb Device connected: " + deviceIds);
                        startClient(deviceIds);
                    }
                });

        mTransmissionFailureSub = mConnectServer.getTransmissionFailures()
                .subscribe(e -> mReporter.e("Transmission error with device " + e.clientId, e.cause));
    }

    @Override
    public Observable<DeviceStatus> getDeviceStatuses() {
        // Only connection-status changes become DeviceStatus values; other event types are
        // dropped.
        return mConnectServer.getEvents()
                .filter(e -> e instanceof Event.ConnectionStatusChanged)
                .cast(Event.ConnectionStatusChanged.class)
                .map(e -> new DeviceStatus(e.clientId, e.connected));
    }

    @Override
    public void sendFile(File file, String... deviceIds) throws FileNotFoundException {
        Message msg = Message.msgSendcontent(file, deviceIds);
        mConnectServer.send(msg);
    }

    @Override
    public Optional<Pair<String, Integer>> getPackageNameAndResVersionOnDevice(String deviceId) {
        return null;
    }

    @Override
    public void sendMessage(MirrorMessage message) {
        // The message goes to the connect server as its toString text.
        mConnectServer.send(new Message(message.toString()));
    }

    private void startClient(final List<String> devices) {
        // 1. Existence/version check of mirror
        Collection<String> devicesToInstallMirror = Collections2.filter(devices, device -> {
            Optional<Integer> clientVersion = getVersionCodeFromDevice(device);
            return !clientVersion.isPresent() || clientVersion.get() < BuildConfig.getVersion().versionCode;
        });
        if (devicesToInstallMirror.size() > 0) {
            mReporter.i("Mirror not installed or outdated on devices "
                    + devicesToInstallMirror + ", installing...");
            installMirror(ImmutableList.copyOf(devicesToInstallMirror));
        }

        // 2. Setup reverse forwarding
        setupReverseForwarding(devices);

        // 3. Start App
        startMirrorOnDevice(devices);
    }


    private void startMirrorOnDevice(List<String> devices) {
        // The activity is started with the server's IPv4 addresses joined by commas and the
        // server's port as extras, so the client on the device knows how to connect back.
        DeviceCommand startMirror = new DeviceCommand(ADB_START_COMMAND) {
            @Override
            public Process execute(String deviceId) throws IOException {
                String activityId = ClientConsts.PACKAGE_NAME + "/" + ClientConsts.MAIN_ACTIVITY;
                String ipAddresses = StringUtils.join(mConnectServer.getIpV4Addresses(), ",");

                return mAdb.startActivity(deviceId, activityId,
                        new Pair<>(ClientConsts.EXTRA_SERVER_IPS, ipAddresses),
                        new Pair<>(ClientConsts.EXTRA_SERVER_PORT, mConnectServer.getPort()));
            }

            @Override
            public void handleResult(String deviceId, ProcessResult result) {
                // Calling super first keeps the log-file entry for a nonzero exit; the reporter
                // lines are added after it.
                super.handleResult(deviceId, result);
                if (isLaunchFailed(result)) {
                    mReporter.e("Failed to launch Mirror on device " + deviceId);
                    mReporter.e(result.stderr);
                    mReporter.e(result.stdout);
                }
            }
        };

        mReporter.i("Starting Mirror on attached devices " + devices);
        runCommand(startMirror, devices);
    }

    private boolean isLaunchFailed(ProcessResult result) {
        String appNotInstalled = "Error type 3";
        // Launch counts as failed when the exit code is nonzero or when stdout contains "Error
        // type 3", even if the exit code is 0.
        return result.exitCode != 0 || result.stdout.contains(appNotInstalled);
    }

    private Optional<Integer> getVersionCodeFromDevice(String deviceId) {
        try {
            Process p = mAdb.getMirrorAppPackageInfo(deviceId);
            WatchedProcess watchedProcess = new WatchedProcess(p);
            String packageInfo = watchedProcess.call().stdout;

            // DOTALL plus the leading greedy ".*" matches the whole output and captures the last
            // versionCode: "versionCode=42 minSdk=21" gives 42. Digits must be followed by a
            // non-digit, so output that ends right after the number gives absent.
            Pattern matchVersion = Pattern.compile(".*versionCode=(\\d+)\\D.*", Pattern.DOTALL);
            Matcher m = matchVersion.matcher(packageInfo);
            if (!m.matches()) {
                return Optional.absent();
            }
            String verCode = m.group(1);
            try {
                // A number too large for an int throws NumberFormatException and becomes absent,
                // which startClient treats as needing install.
                return Optional.of(Integer.parseInt(verCode));
            } catch (NumberFormatException e) {
                return Optional.absent();
            }
        } catch (IOException e) {
            // Any failure to read the package info also yields absent, so the device is
            // reinstalled.
            return Optional.absent();
        } catch (InterruptedException e) {
            return Optional.absent();
        }
    }

    private void installMirror(List<String> devices) {
        DeviceCommand installMirror = new DeviceCommand(ADB_INSTALL_COMMAND) {
            @Override
            public Process execute(String deviceId) throws IOException {
                return mAdb.installAppOnDevice(deviceId);
            }

            @Override
            public void handleResult(String deviceId, ProcessResult result) {
                super.handleResult(deviceId, result);
                if (isLaunchFailed(result)) {
                    mReporter.e("Failed to install Mirror on device " + deviceId);
                    mReporter.e(result.stderr);
                    mReporter.e(result.stdout);
                }
            }
        };

        runCommand(installMirror, devices);
    }

    @Override
    public void close() {
        mAdbDevicesSub.unsubscribe();
        mTransmissionFailureSub.unsubscribe();

        mConnectServer.dispose();
        mPool.shutdown();
    }

    private Observable<String> getAdbDevices() {
        // Emits the current device list, completes, then resubscribes 5 seconds later, so adb is
        // polled repeatedly.
        Observable<List<String>> source = Observable.<List<String>>create(subscriber -> {
            List<String> devices = mAdb.listDevices();
            subscriber.onNext(devices);
            subscriber.onCompleted();
        }).repeatWhen(completed -> completed.delay(5, TimeUnit.SECONDS));

        // Starting with an empty list and emitting each poll twice gives [], A, A, B, B. buffer(2)
        // then pairs this as ([], A), (A, B), and so on, i.e. (previous, current).
        Observable<List<String>> dupSource = Observable.just(Collections.<String>emptyList())
                .concatWith(source.flatMap(ds -> Observable.just(ds, ds)));

        return dupSource.buffer(2).flatMap(preAndCurrent -> {
            List<String> devicesLastTime = preAndCurrent.get(0);
            List<String> devices = preAndCurrent.get(1);

            // new - old difference
            List<String> devicesToReport = ListUtils.subtract(devices, devicesLastTime);
            return Observable.from(devicesToReport);
        });
    }

    private void setupReverseForwarding(List<String> devices) {
        runCommand(new DeviceCommand("adb reverse") {
            @Override
            public Process execute(String deviceId) throws IOException {
                return mAdb.setTcpReverseForwarding(deviceId, mConnectServer.getPort(), DEVICE_PORT);
            }

            @Override
            public void handleResult(String deviceId, ProcessResult result) {
                // This override skips super, so a failed forwarding is only reported as info and
                // not logged to file. startClient still launches the app afterwards.
                if (result.exitCode != 0) {
                    mReporter.i(String.format("Cannot add reverse forwarding (%d -> %d) for \"%s\". Ignored.",
                            mConnectServer.getPort(), DEVICE_PORT, deviceId));
                }
            }
        }, devices);
    }

    public void reportCommandFailed(String deviceId, String command, ProcessResult result) {
        // Both process outputs are kept in the details of the log-file entry.
        String details = String.format("[ Stderr ]:\n%s\n [ Stdout ]:\n%s\n", result.stderr, result.stdout);
        reportCommandFailed(deviceId, command, details, null);
    }

    public void reportCommandFailed(String deviceId, String command, Exception e) {
        reportCommandFailed(deviceId, command, null, e);
    }

    /**
     * Every overload ends here and writes one entry through MLogger to file; details or the
     * exception may be null.
     */
    public void reportCommandFailed(String deviceId, String command, String details, Exception e) {
        mMLogger.logToFile(String.format("Command \"%s\" to device %s failed", command, deviceId), details, e);
    }

    /**
     * One named adb step that runCommand runs once per device. execute may return null, and
     * runCommand then skips that device.
     */
    protected abstract class DeviceCommand {
        private final String name;

        public DeviceCommand(String commandName) {
            name = commandName;
        }

        public abstract Process execute(String deviceId) throws IOException;

        /**
         * By default only a nonzero exit is treated as failure and written to the log file.
         */
        public void handleResult(String deviceId, ProcessResult result) {
            if (result.exitCode != 0) {
                reportCommandFailed(deviceId, name, result);
            }
        }
    }

    protected void runCommand(final DeviceCommand command, List<String> devices) {
        // A null or empty list runs nothing.
        if (devices == null || devices.isEmpty()) {
            return;
        }

        // The two lists stay index-aligned: a device is added only when its process was created,
        // so results.get(i) belongs to executedDevices.get(i).
        List<WatchedProcess> adbProcesses = new ArrayList<>();
        List<String> executedDevices = new ArrayList<>();
        // Processes are started one by one here, and waited on together below.
        for (String device : devices) {
            try {
                Process p = command.execute(device);
                if (p != null) {
                    adbProcesses.add(new WatchedProcess(p));
                    executedDevices.add(device);
                }
            } catch (IOException e) {
                // A failure to start on one device is logged and the loop goes on with the
                // remaining devices.
                reportCommandFailed(device, command.name, e);
            } catch (UnknownDeviceException e) {
                reportCommandFailed(device, command.name + ": unknown device", e);
            }
        }

        List<Future<ProcessResult>> results;
        try {
            // invokeAll blocks until every process finishes or the timeout passes, and returns
            // futures in task order. Tasks still running at the timeout are cancelled.
            results = mPool.invokeAll(adbProcesses, TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt while waiting aborts the whole batch, and no results are handled.
            throw new RuntimeException(e);
        }

        for (int i = 0; i < executedDevices.size(); i++) {
            String deviceId = executedDevices.get(i);

            try {
                Future<ProcessResult> fResult = results.get(i);
                ProcessResult result = fResult.get();
                command.handleResult(deviceId, result);
            } catch (InterruptedException e) {
                reportCommandFailed(deviceId, command.name, e);
            } catch (ExecutionException e) {
                reportCommandFailed(deviceId, command.name, e);
            } catch (CancellationException e) {
                mMLogger.logToFile(
                        String.format("Command \"%s\" to device %s failed: the command took more than %d seconds to complete and timed out",
                                command.name, deviceId, TIMEOUT_SECONDS),
                        e
                );
            }
        }
    }

    private static class UnknownDeviceException extends RuntimeException {
        private final String mDeviceId;

        UnknownDeviceException(String deviceId) {
            mDeviceId = deviceId;
        }

        @Override
        public String getMessage() {
                // The message is built from the device ID given to the constructor.
                return "Unknown device: " + mDeviceId;
        }
    }
}
