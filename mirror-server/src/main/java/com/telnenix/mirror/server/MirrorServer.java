/*
 * Watches an Android project for file changes, turns changed resources, dex files and compiled
 * sandbox code into packs, and pushes those packs to connected devices over a ConnectionMethod.
 * The static start builds the collaborators for GUI or plugin mode, the constructor registers
 * change listeners on the monitor, and the instance start prepares the full pack, opens the
 * connection, subscribes to device events and finally starts monitoring. mUsingMergedResources and
 * mSavedErrMsg together track whether packaging has fallen back to Gradle's merged resource
 * directory after aapt reported conflicting definitions. The delta, merged, sandbox and full-pack
 * send paths are synchronized, so callbacks from different listeners run one at a time.
 */
package com.telnenix.mirror.server;

import com.google.common.base.Stopwatch;
import com.telnenix.mirror.Events;
import com.telnenix.mirror.MirrorMessage;
import com.telnenix.mirror.annotation.Keep;
import com.telnenix.mirror.model.ResourceHeader;
import com.telnenix.mirror.server.ChangeMonitor.ChangeInformation;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FilenameUtils;

import rx.Subscription;

public class MirrorServer {

  private final ProjectConfiguration mConfig;
  private final Reporter mReporter;
  private final MLogger mMLogger;
  private final Optional<SandboxCompiler> mSandboxCompiler;
  private ResourcePackager mPackager;
  private MirrorDir mMirrorDir;
  private ConnectionMethod mConnection;
  private ChangeMonitor mMonitor;
  private Optional<MirrorGradleInvoker> mGradle;
  /**
   * Starts false and becomes true only after a MergedRes package succeeds while Gradle has been
   * invoked; once true, changes to the original res dirs trigger a Gradle merge instead of direct
   * packaging.
   */
  private boolean mUsingMergedResources;
  /**
   * Non-null means Gradle's mergeResources returned true, and holds the aapt error that led to
   * that call; isGradleInvoked reads it, and a successful merged package resets it to null.
   */
  private String mSavedErrMsg;
  /**
   * aapt errors about duplicate resource entries or attributes, which send packaging down the
   * merged-resource path; for example "error: Resource entry layout/main is already defined"
   * matches the first pattern.
   */
  private static Pattern[] ERROR_PATTERNS_TO_TRY_MERGED_RES =
      { Pattern.compile("error: Resource entry [a-z_0-9/]+ is already defined"),
        Pattern.compile("error: Attribute \"[a-z_0-9]+\" has already been defined") };
  /**
   * Both subscriptions are assigned in start() and released in stop().
   */
  private Subscription mConnectedDeviceSub;
  private Subscription mDeviceDisconnectedSub;

  /**
   * Listeners are registered in this order: the general change listener, then with an invoker the
   * merged-res dir listener and possibly a manifest listener, then one sandbox listener per Java
   * source dir.
   */
  public MirrorServer(ResourcePackager packager,
      Optional<SandboxCompiler> sandboxCompiler,
      MirrorDir mirrorDir, ConnectionMethod method, ChangeMonitor monitor,
      ProjectConfiguration config, Reporter reporter, ServerType serverType,
      Optional<MirrorGradleInvoker> invoker) {
    Analytics.startup(serverType);

    mReporter = reporter;
    mMLogger = new MLogger(reporter);
    mPackager = packager;
    mMirrorDir = mirrorDir;
    mConnection = method;
    mUsingMergedResources = false;
    mGradle = invoker;
    mMonitor = monitor;
    // Every change runs a delta pack; an IOException is only logged, and the finished event sits
    // in finally so each started event is matched by a finished one.
    mMonitor.addListener(new ChangeMonitor.ChangeListener() {
      @Override public void onChange(ChangeInformation instructions) {
        postProcessStartedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
        try {
          packageAndSendDeltaPack(instructions);
        } catch (IOException e) {
          mMLogger.logToFile("Error refreshing resources", e);
        } finally {
          postProcessFinishedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
        }
      }
    });
    if (invoker.isPresent()) {
      final MirrorGradleInvoker gradleInvoker = invoker.get();
      // Fires when Gradle's merged resource directory changes, so the output of a Gradle merge is
      // packaged and sent as MergedRes.
      mMonitor.addSpecializedListener(new ChangeMonitor.ChangeListener() {
        @Override public void onChange(ChangeInformation instruction) {
          postProcessStartedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
          try {
            packageAndSendDeltaPackForMergedResources(instruction);
          } catch (IOException e) {
            mMLogger.logToFile("Error refreshing resources", e);
          } finally {
            postProcessFinishedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
          }
        }
      }, gradleInvoker.getMergeResourceDir());

      // Add the Manifest listener only if we aren't using the user's default manifest
      if (!gradleInvoker.getSourceManifest().equals(new File(config.getManifestPath()))) {
        mMonitor.addSpecializedListener(new ChangeMonitor.ChangeListener() {
          @Override public void onChange(ChangeInformation instruction) {
            gradleInvoker.mergeManifest();
          }
        }, gradleInvoker.getSourceManifest());
      }
    }

    Optional<SandboxOptions> sandboxOptions = config.getSandboxOptions();
    if (sandboxOptions.isPresent()) {
      // A single listener instance is shared by all source dirs, and temp files are filtered out
      // before it is called.
      final ChangeMonitor.ChangeListener listener = new ChangeMonitor.ChangeListener() {
        @Override public void onChange(ChangeInformation changeInformation) {
          prepareSandboxDex(changeInformation);
        }
      };
      for (File src : sandboxOptions.get().sourceDirs) {
        mMonitor.addListener(listener, src, FileFilters.noTempFiles);
      }
    }

    mSandboxCompiler = sandboxCompiler;
    mConfig = config;
  }

  /**
   * Compiles changed and deleted sources; only when compile reports a new dex is anything sent.
   * The pack is built from a ChangeInformation holding only the sandbox dex file, so the combo and
   * delta pack cover that one file. Throwable is caught so a compiler failure is logged rather
   * than thrown back into the monitor's callback.
   */
  private synchronized void prepareSandboxDex(ChangeInformation changeInfo) {
    if (mSandboxCompiler.isPresent()) {
      Stopwatch stopwatch = Stopwatch.createStarted();
      postProcessStartedEvent(MirrorProcess.PREPARING_SANDBOX_DEX);
      try {
        boolean sandboxDexCreated = mSandboxCompiler.get().compile(
            changeInfo.changedFiles,
            changeInfo.deletedFiles,
            mConfig.getCompileSdkVersionInt());
        // send changed sandbox.dex if created
        if (sandboxDexCreated) {
          // Only send changed sandbox.dex, ignore the java class files in mirror dir
          ChangeInformation info =
              new ChangeInformation(Collections.singletonList(mConfig.getSandboxDexFile()),
                  Collections.<File>emptyList());
          ChangeCombo combo = getChangeCombo(info);
          File headerFile = new File(mConfig.getMirrorGenDir(), "header");
          // The header is read from the gen dir before createHeaderWhenSandboxDexChanged runs, and
          // that read object is what sendPack receives.
          ResourceHeader header = ResourceHeader.fromHeaderFile(headerFile);
          mMirrorDir.createHeaderWhenSandboxDexChanged();
          sendPack(info, combo, header);
          dispatchPackDeliveredEvent("prepareSandboxDex", stopwatch.stop());
        }
      } catch (Throwable e) {
        mMLogger.logToFile("Failed to prepare sandbox.dex. Please send an error report.", e);
      } finally {
        postProcessFinishedEvent(MirrorProcess.PREPARING_SANDBOX_DEX);
      }
    }
  }

  /**
   * With null pluginOptions this builds a GUI server: a new Reporter, no build tools version or
   * plugin path, and no Gradle invoker or sandbox compiler. Plugin mode takes the plugin's
   * reporter and invoker and builds a sandbox compiler only when sandbox options exist and the dex
   * manager has a dex. Failure to create the mirror dirs or the connection becomes a
   * ProjectConfigException, and the returned server has already been started.
   */
  public static MirrorServer start(MirrorOptions mirrorOptions, PluginOptions pluginOptions, boolean verbose, MirrorDir.MetadataChangeListener listener) throws
      ProjectConfigException {
    DefaultProjectConfiguration config = new DefaultProjectConfiguration(mirrorOptions);
    Optional<SandboxCompiler> sandboxCompiler;
    final AaptCommand aapt;
    final AdbCommand adb;
    ServerType serverType;
    Reporter reporter;
    Optional<MirrorGradleInvoker> invoker = Optional.absent();
    sandboxCompiler = Optional.absent();
    if (pluginOptions == null) {
      serverType = ServerType.Gui;
      reporter = new Reporter();
      aapt = new AaptCommand(verbose, mirrorOptions.androidHome, null, reporter);
      adb = new AdbCommand(verbose, mirrorOptions.androidHome, serverType, null, reporter);
    } else {
      serverType = ServerType.Plugin;
      reporter = pluginOptions.reporter;
      invoker = pluginOptions.invoker;
      aapt = new AaptCommand(verbose, mirrorOptions.androidHome, pluginOptions.buildToolsVersion, reporter);
      adb = new AdbCommand(verbose, mirrorOptions.androidHome, ServerType.Plugin, pluginOptions.pluginPath, reporter);

      Optional<SandboxOptions> sandboxOptions = config.getSandboxOptions();
      if (sandboxOptions.isPresent()
          && mirrorOptions.dexManager.hasDex()) {
        File jdkHome = sandboxOptions.get().jdkHome;
        Optional<File> kotlincHome = sandboxOptions.get().kotlincHome;
        JavacCommand javac = new JavacCommand(
            verbose,
            new File(jdkHome, "bin"),
            reporter,
            config.getAndroidJarPath());
        DxCommand dx = new DxCommand(
            verbose,
            mirrorOptions.androidHome,
            pluginOptions.buildToolsVersion,
            reporter);
        File mainDexContainingRClasses = mirrorOptions.dexManager.getPrimaryDexContainingRClasses(config).get();
        // Kotlin support is optional: a KotlincCommand exists only when kotlincHome is set, and
        // like javac it looks for its tools under the home's "bin" dir.
        Optional<KotlincCommand> kotlincCmd = kotlincHome.isPresent()
                                              ? Optional.of(new KotlincCommand(
            verbose,
            new File(kotlincHome.get(), "bin"),
            reporter,
            new File(config.getAndroidJarPath())))
                                              : Optional.<KotlincCommand>absent();
        sandboxCompiler = Optional.of(
            new SandboxCompiler(
                sandboxOptions.get(),
                javac,
                kotlincCmd,
                dx,
                config.getSandboxClassesCacheDir(),
                config.getSandboxDexFile(),
                mainDexContainingRClasses,
                reporter));
      }
    }
    MirrorDir meta =
        new MirrorDir(config, listener, reporter);
    ConnectionMethod method = null;
    try {
      meta.maintainMirrorDirStructure();
    } catch (IOException e) {
      throw new ProjectConfigException("Couldn't create mirror directories", e);
    }
    try {
      method = new AdbTcpConnectionMethod(adb, reporter);
    } catch (IOException e) {
      throw new ProjectConfigException("Failed to create server", e);
    }

    ChangeMonitor monitor = new AndroidProjectMonitor(config, reporter);
    // Null in GUI mode; the packager gets the merged dir only when a Gradle invoker is present.
    File mergedResDir = invoker.isPresent() ?
                        invoker.get().getMergeResourceDir() : null;
    ResourcePackager packager =
        new ResourcePackager(config, aapt, reporter, mergedResDir);
    MirrorServer app =
        new MirrorServer(packager, sandboxCompiler, meta, method, monitor, config, reporter, serverType,
            invoker);
    app.start();

    return app;
  }

  /**
   * The full pack is prepared before the connection opens, so it is ready before any device
   * connects; a failure there is only logged and startup goes on. Monitoring starts last, after
   * device subscriptions and the watched-dir report.
   */
  public void start() {
    mReporter.i("Starting Mirror Server...");

    try {
      prepareFullPack();
    } catch (IOException e) {
      mMLogger.logToFile("Failed to prepare update pack, ", e);
    }

    // Start listening for connections
    mConnection.initializeConnection();

    // Periodically report changes in connected devices
    mConnectedDeviceSub = mConnection.getDeviceStatuses()
        .filter(d -> d.connected)
        .map(d -> d.deviceId)
        .buffer(4, TimeUnit.SECONDS)
        .subscribe(deviceIds -> {
          if (deviceIds.size() > 0) {
            reportConnectedDevices(deviceIds);
            sendFullPack(deviceIds);
          }
        });

    // Disconnects are not buffered; each one is reported as soon as it arrives.
    mDeviceDisconnectedSub = mConnection.getDeviceStatuses()
        .filter(d -> !d.connected)
        .map(d -> d.deviceId)
        .subscribe(d -> mReporter.i(d + " disconnected."));

    // Print the watched directory information for java sources
    if (mConfig.getSandboxOptions().isPresent()) {
      reportWatchedJavaDirs(mConfig.getSandboxOptions().get().sourceDirs);
    }

    // Start monitoring files for changes
    mMonitor.start();
  }

  private void reportWatchedJavaDirs(Collection<File> sourceDirs) {
    mReporter.i("Java source directories to watch:");
    for (File d : sourceDirs) {
      mReporter.i(" - " + d.getAbsolutePath());
    }
  }

  /**
   * Devices are numbered from 1; a list holding "emulator-5554" prints "1 connected devices" and
   * then "  1) emulator-5554".
   */
  private void reportConnectedDevices(List<String> connectedDevices) {
    String msg = String.format("%d connected devices", connectedDevices.size());

    if (connectedDevices.size() > 0) {
      mReporter.i(msg);
    } else {
      mReporter.e(msg);
    }

    for (int i = 0; i < connectedDevices.size(); i++) {
      String d = connectedDevices.get(i);
      mReporter.i(String.format("  %d) %s", i+1, d));
    }
  }

  /**
   * Must follow start(), which assigns both subscriptions; device events are dropped before the
   * connection closes, and the monitor stops after that.
   */
  public void stop() {
    mConnectedDeviceSub.unsubscribe();
    mDeviceDisconnectedSub.unsubscribe();
    mConnection.close();
    mMonitor.stop();
    mReporter.i("Stopped.");
  }

  /**
   * Reports the stopped stopwatch's elapsed milliseconds, tagged with the project id and the label
   * naming the send path.
   */
  private void dispatchPackDeliveredEvent(String eventLabel, Stopwatch stopwatch) {
    String projectId = mConfig.getProjectId();
    Events.PackDelivered event =
        new Events.PackDelivered(projectId, eventLabel, stopwatch.elapsed(TimeUnit.MILLISECONDS));
    Events.getEventBus().post(event);
  }

  private void postProcessFinishedEvent(MirrorProcess process) {
    Events.getEventBus().post(new Events.MirrorProcessFinished(mConfig.getProjectId(), process));
  }

  private void postProcessStartedEvent(MirrorProcess process) {
    Events.getEventBus().post(new Events.MirrorProcessStarted(mConfig.getProjectId(), process));
  }

  /**
   * Sends the cached full pack only to the given device ids, after recording their count with
   * Analytics.
   */
  private synchronized void sendFullPack(List<String> deviceIds) {
    postProcessStartedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
    Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      File pack = mMirrorDir.getCachedFullPack();
      Analytics.initialPush(deviceIds.size());
      mConnection.sendFile(pack, deviceIds.toArray(new String[0]));
      dispatchPackDeliveredEvent("sendFullPack", stopwatch.stop());
    } catch (IOException e) {
      mMLogger.logToFile("Failed to prepare update pack, ", e);
    } finally {
      postProcessFinishedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
    }
  }

  /**
   * Packages with initialPush true and an Assets change type, then refreshes the mirror dir so the
   * cached full pack reflects the new output before it is returned.
   */
  private File prepareFullPack() throws IOException {
    postProcessStartedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
    try {
      // initialPush true is what makes the merged-resource retry branch of packResAndHandleErr
      // reachable.
      packResAndHandleErr(new ChangeCombo().setChange(ChangeCombo.ChangeType.Assets), true);
      mMirrorDir.refresh();
      return mMirrorDir.getCachedFullPack();
    } finally {
      postProcessFinishedEvent(MirrorProcess.PREPARING_AND_SENDING_PACKS);
    }
  }

  /**
   * Packages whatever the change needs, updates the header for dex or no-dex, then sends; when
   * original res changed in merged mode, sending is left to the merged-res listener that fires
   * after Gradle rewrites the merged dir.
   */
  private synchronized void packageAndSendDeltaPack(ChangeInformation information)
      throws IOException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    // Screen files made for changed layouts are appended to the changed files, so the combo and
    // the sent pack include them.
    List<File> newScreenFiles = generateScreenFilesIfNeeded(information);
    ChangeInformation newInfo = newScreenFiles.isEmpty() ? information
                                : information.appendChangedFiles(newScreenFiles);

    ChangeCombo changeCombo = getChangeCombo(newInfo);
    /*
     * Packaging
     */
    if (mUsingMergedResources) {
      // In merged mode an original res change cannot be packaged directly; Gradle must merge again
      // first.
      if (changeCombo.originalResChanged()) {
        /*
         * We need to set the last err msg so that next time if Gradle is invoked
         * successfully (for merging resources) and res changes again, we can
         * try to package resources again using the merged directory.
         */
        invokeGradleAndSaveLastErrMsgIfPossible("Gradle could not be successfully invoked for merging resources. Please restart Mirror and try again.");
        // A dex changed in the same batch is still copied below; only the sending waits.
      } else if (changeCombo.resChanged()) {
        /* Since using merged resources, change "res" to "mergedRes". */
        packResAndHandleErr(changeCombo.setChange(ChangeCombo.ChangeType.MergedRes), false);
      }
    } else if (changeCombo.resChanged()) {
      // Outside merged mode the combo is packaged as classified, with original res dirs.
      packResAndHandleErr(changeCombo, false);
    }

    /*
     * Sending
     */

    File headerFile = new File(mConfig.getMirrorGenDir(), "header");
    ResourceHeader header = ResourceHeader.fromHeaderFile(headerFile);
    // The dex copy gets the original information, without the appended screen files.
    if (changeCombo.mainDexChanged()) {
      mMirrorDir.copyDexFileAndUpdateHeader(information);
    } else {
      /* Dex was not changed. */
      mMirrorDir.createHeaderWhenDexUnchanged(true);
    }

    /*
     * If the original "res" has changed (needing gradle merge process),
     * wait merged process to finish. So do not send delta pack now.
     */
    if (changeCombo.originalResChanged() && mUsingMergedResources) {
      // Nothing is sent and no PackDelivered event is posted on this path.
      return;
    }

    sendPack(newInfo, changeCombo, header);

    dispatchPackDeliveredEvent("sendDeltaPack", stopwatch.stop());
  }

  /**
   * Whatever files changed in the merged dir, the change is treated as MergedRes only, and the dex
   * is taken as unchanged.
   */
  private synchronized void packageAndSendDeltaPackForMergedResources(
      ChangeInformation information) throws IOException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    ChangeCombo changeCombo = new ChangeCombo().setChange(ChangeCombo.ChangeType.MergedRes);

    packResAndHandleErr(changeCombo, false);

    File headerFile = new File(mConfig.getMirrorGenDir(), "header");
    ResourceHeader header = ResourceHeader.fromHeaderFile(headerFile);
    // Dex was not changed.
    mMirrorDir.createHeaderWhenDexUnchanged(true);
    sendPack(information, changeCombo, header);

    dispatchPackDeliveredEvent("sendDeltaPackMergedResources", stopwatch.stop());
  }

  /**
   * Clears the zip cache before building the delta pack, then calls sendFile without device ids,
   * unlike sendFullPack.
   */
  private void sendPack(ChangeInformation information, ChangeCombo changeCombo,
      ResourceHeader header) throws IOException {
    // changed files might be from the assets folder and those modifications would not be reflected
    // in the cache so just clear the cache to be safe
    mMirrorDir.clearZipCache();
    mReporter.i("Sending updates...");
    mConnection.sendFile(mMirrorDir.getCachedDeltaPack(information, changeCombo));
  }

  /**
   * The monitor is paused while screen files are written and resumed in finally, even if creation
   * throws. The pattern needs a separator, "layout", optional qualifiers and another separator:
   * "res/layout-land/main.xml" and "res/layout-v21/a.xml" match, "res/drawable/a.xml" and
   * "res/layouts/a.xml" do not, and the file must also end in ".xml".
   */
  private List<File> generateScreenFilesIfNeeded(ChangeInformation information) {
    try {
      mMonitor.pause();
      String sep = Pattern.quote(File.separator);
      Pattern pattern = Pattern.compile(sep + "layout(-(\\w|\\d)+)*" + sep);
      List<File> newScreens = new ArrayList<>();
      for (File f : information.changedFiles) {
        boolean isLayoutXml = pattern.matcher(f.getPath()).find()
            && "xml".equals(FilenameUtils.getExtension(f.getName()));
        if (isLayoutXml) {
          Optional<File> newScreen = mMirrorDir.createScreenFileForLayout(f);
          if (newScreen.isPresent()) {
            newScreens.add(newScreen.get());
          }
        }
      }
      return newScreens;
    } finally {
      mMonitor.resume();
    }
  }

  /**
   * On success with Gradle invoked and MergedRes in the combo, the merged dir becomes the active
   * source. On failure the error is reported for merged packages, retried through the merged dir
   * on an initial push with a conflict error, sent to Gradle for an original res change with a
   * conflict error, and reported otherwise.
   */
  private void packResAndHandleErr(ChangeCombo changeCombo, boolean initialPush)
      throws IOException {
    ProcessResult packageResult =
        mPackager.packageResources(changeCombo, initialPush);
    if (packageResult.wasSuccessfulWithNoErrors()) {
      if (isGradleInvoked()
          && changeCombo.mergedResChanged()) {
        /*
         * If Gradle was already invoked and merged resources changed, then
         * successful package of resources means mergeResources() is
         * successfully invoked. And we can make use of the merged resource
         * directory from now on. Set mUsingMergedResources to true and reset
         * mSavedErrMsg, so that we can know if we have already called
         * mergeResources() for further processing.
         */
        mUsingMergedResources = true;
        mSavedErrMsg = null;
      }
    } else {
      String errMsg = packageResult.stderr;
      if (isGradleInvoked()
          && changeCombo.mergedResChanged()) {
        /*
         * mergeResources failed!
         *
         * While merged resources are not yet in use and an error message was
         * saved, report that saved error message instead of the current one.
         */
        errMsg = (mSavedErrMsg != null && !mUsingMergedResources)
                 ? mSavedErrMsg : errMsg;
        mReporter.e(errMsg);
        // Still compress the error message and gen a file for other resource polling.
        FileCompressor.generateErrorFile(mConfig.getMirrorGenDir(), errMsg);
      } else if (initialPush && shouldTryMergedRes(errMsg)) {
        /*
         * If there were already conflicted resources in the original "res" dirs,
         * retry packaging with the merged resources dir if it exists, then invoke gradle.
         */
        if (mGradle.isPresent() &&
            mGradle.get().getMergeResourceDir().exists()) {
          // The retry passes initialPush false, so this branch cannot run again inside the
          // recursive call.
          packResAndHandleErr(ChangeCombo.initialPushUsingMergedDir(), false);
        }
        // Gradle is invoked whether or not the retry above ran.
        invokeGradleAndSaveLastErrMsgIfPossible(errMsg);
      } else if (changeCombo.originalResChanged()
                 && shouldTryMergedRes(errMsg)) {
        /*
         * If "res" changed, and there were conflicted resources of Android
         * referenced part, we need to invoke gradle to merge resources again.
         */
        invokeGradleAndSaveLastErrMsgIfPossible(errMsg);
      } else {
        reportResError(errMsg);
      }
    }
  }

  /**
   * Logs the error, adds a hint for invalid resource directory names, and writes a compressed
   * error file into the gen dir.
   */
  private void reportResError(String errMsg) throws IOException {
    mReporter.e(errMsg);
    if (errMsg.contains("invalid resource directory name:")) {
      mReporter.e("Remove this directory or move it out of the \"res\" directory");
    }

    FileCompressor.generateErrorFile(mConfig.getMirrorGenDir(), errMsg);
  }

  /**
   * Depends only on mSavedErrMsg, so it turns false again once a merged package succeeds.
   */
  private boolean isGradleInvoked() {
    return (mSavedErrMsg != null);
  }

  /**
   * Without an invoker, as in GUI mode, or when mergeResources returns false, the error is
   * reported and mSavedErrMsg is left unchanged.
   */
  private void invokeGradleAndSaveLastErrMsgIfPossible(String errMsg) throws IOException {
    if (mGradle.isPresent() && mGradle.get().mergeResources()) {
      mSavedErrMsg = errMsg;
    } else {
      reportResError(errMsg);
    }
  }

  /**
   * Uses find, so a pattern may match anywhere inside multi-line stderr.
   */
  private boolean shouldTryMergedRes(String err) {
    for (Pattern p : ERROR_PATTERNS_TO_TRY_MERGED_RES) {
      if (p.matcher(err).find()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Files under the metadata dir get Mirror, plus MirrorRes and SandboxDex where they apply. Other
   * dex files get MainDex alone because of the early return. Everything else gets Resource plus
   * Manifest, Png or Assets as matched; a png under an assets path gets Resource, Png and Assets.
   */
  private Set<ChangeCombo.ChangeType> getChangeTypes(File file) {
    Set<ChangeCombo.ChangeType> types = new HashSet<>();
    String path = file.getAbsolutePath();
    if (FileCompressor.isFileInDir(file, mConfig.getMetadataDir())) {
      types.add(ChangeCombo.ChangeType.Mirror);
      if (FileCompressor.isFileInDir(file, mConfig.getMirrorResPath())) {
        types.add(ChangeCombo.ChangeType.MirrorRes);
      }
      if (file.equals(mConfig.getSandboxDexFile())) {
        types.add(ChangeCombo.ChangeType.SandboxDex);
      }
    } else {
      if (mConfig.getDexManager().isDex(file)) {
        types.add(ChangeCombo.ChangeType.MainDex);
        return types;
      }
      types.add(ChangeCombo.ChangeType.Resource);
      if (path.equals(mConfig.getManifestPath())) {
        types.add(ChangeCombo.ChangeType.Manifest);
      }
      if (isPng(file)) {
        types.add(ChangeCombo.ChangeType.Png);
      }
      for (String assetsPath : mConfig.getAssetsPaths()) {
        if (FileCompressor.isFileInDir(file, assetsPath)) {
          types.add(ChangeCombo.ChangeType.Assets);
          break;
        }
      }
    }
    return types;
  }

  /**
   * Changed and deleted files are classified the same way, and the combo collects every type seen
   * across both lists.
   */
  private ChangeCombo getChangeCombo(ChangeInformation information) {
    ChangeCombo changeCombo = new ChangeCombo();
    List<File> all =
        ListUtils.union(information.changedFiles, information.deletedFiles);
    for (File f : all) {
      Set<ChangeCombo.ChangeType> types = getChangeTypes(f);
      for (ChangeCombo.ChangeType t : types) {
        changeCombo.setChange(t);
      }
    }
    return changeCombo;
  }

  /**
   * The extension check is exact against "png" or "PNG", so a name ending in ".Png" gives false.
   */
  private boolean isPng(File f) {
    return FilenameUtils.isExtension(f.getName(), new String[] { "png", "PNG" });
  }

  @Keep
  public enum ServerType {Gui, Plugin}

  /**
   * Passes the message straight to the connection.
   */
  public void sendMessage(MirrorMessage message) {
    mConnection.sendMessage(message);
  }

  public MirrorDir getMirrorDir() {
    return mMirrorDir;
  }
}
