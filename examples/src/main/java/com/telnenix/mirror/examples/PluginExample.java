package com.telnenix.mirror.examples;

import com.google.common.eventbus.Subscribe;
import com.telnenix.mirror.Events;
import com.telnenix.mirror.MirrorMessage;
import com.telnenix.mirror.server.Main;
import com.telnenix.mirror.server.MirrorGradleInvoker;
import com.telnenix.mirror.server.MirrorOptions;
import com.telnenix.mirror.server.MirrorServer;
import com.telnenix.mirror.server.PluginOptions;
import com.telnenix.mirror.server.ProjectConfigException;
import com.telnenix.mirror.server.Reporter;
import com.telnenix.mirror.server.SandboxOptions;
import com.telnenix.mirror.server.ScreenDirConfig;
import com.telnenix.mirror.server.dex.SingleDexManager;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;

/**
 * Does the IDE plugin's part in plugin mode, and no more, for a project laid out as:
 * AndroidManifest.xml (the source manifest), res/, assets/, src/ (Java and Kotlin sources),
 * build/classes/ (the compiled classes, R among them) and bin/classes.dex. It builds the options,
 * stands in for Gradle, starts the server and, once a device has its full pack, opens the screen
 * of the layout named on its command line:
 * <pre>
 * --android-home DIR --kotlin-home DIR --plugin-dir DIR --project DIR --layout NAME
 * </pre>
 */
public class PluginExample {
    static final String BUILD_TOOLS_VERSION = "21.1.1";

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        File project = new File(opts.get("--project")).getAbsoluteFile();
        Reporter reporter = new Reporter();
        CountDownLatch stop = new CountDownLatch(1);
        Main.stopWhenExpired(reporter, stop::countDown);
        MirrorServer server = start(project, opts.get("--android-home"), new File(opts.get("--kotlin-home")),
                opts.get("--plugin-dir"), new ProjectGradle(project), reporter);
        File layout = new File(project, "res/layout/" + opts.get("--layout") + ".xml");
        Events.getEventBus().register(new Object() {
            @Subscribe
            public void onPackDelivered(Events.PackDelivered e) {
                if (e.label.equals("sendFullPack")) {
                    openLayout(server, layout);
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(stop::countDown));
        stop.await();
        server.stop();
    }

    /**
     * Builds the options as the plugin does and starts the server in plugin mode. As after the
     * IDE's last build, the manifest and the resources are merged first.
     */
    static MirrorServer start(File project, String androidHome, File kotlinHome, String pluginDir,
                              MirrorGradleInvoker gradle, Reporter reporter) throws ProjectConfigException {
        gradle.mergeManifest();
        gradle.mergeResources();
        File res = new File(project, "res");
        File src = new File(project, "src");
        File classes = new File(project, "build/classes");
        SandboxOptions sandbox = new SandboxOptions(
                new File(System.getProperty("java.home")),
                Optional.of(kotlinHome.getAbsoluteFile()),
                Collections.singleton(src),
                new LinkedHashSet<>(Collections.singleton(classes)),
                new LinkedHashSet<>(Collections.singleton(classes)),
                SandboxOptions.CompilationLevel.JDK_1_8,
                changed -> otherSources(src, changed));
        MirrorOptions options = new MirrorOptions(
                new File(androidHome).getAbsolutePath(),
                project.getName(),
                project.getPath(),
                new File(project, "build/manifest/AndroidManifest.xml").getPath(),
                Optional.<String>absent(),
                new SingleDexManager(new File(project, "bin")),
                new LinkedHashSet<>(Collections.singleton(new File(project, "assets").getPath())),
                new LinkedHashSet<String>(),
                new LinkedHashSet<>(Collections.singleton(res.getPath())),
                new LinkedHashSet<String>(),
                new ScreenDirConfig(res.getPath()),
                Optional.of(sandbox),
                reporter);
        PluginOptions plugin = new PluginOptions(BUILD_TOOLS_VERSION, new File(pluginDir).getAbsolutePath(),
                reporter, Optional.<MirrorGradleInvoker>of(gradle));
        return MirrorServer.start(options, plugin, false, null);
    }

    /** Sends openpage for the screen file of a layout, as the plugin does for the open editor. */
    static void openLayout(MirrorServer server, File layout) {
        Optional<String> screen = server.getMirrorDir()
                .getCorrespondingScreenFileRelativePath(layout.getAbsolutePath().replace(File.separatorChar, '/'));
        if (screen.isPresent()) {
            server.sendMessage(new MirrorMessage(MirrorMessage.Type.openpage, screen.get()));
        }
    }

    /** The dependants of changed sources, in the plainest way: every other source, none compulsory. */
    private static Collection<SandboxOptions.Dependant> otherSources(File srcDir, Collection<File> changed) {
        List<SandboxOptions.Dependant> dependants = new ArrayList<>();
        for (File file : FileUtils.listFiles(srcDir, new String[] {"java", "kt"}, true)) {
            if (!changed.contains(file)) {
                dependants.add(new SandboxOptions.Dependant() {
                    @Override public boolean mustCompile() {
                        return false;
                    }

                    @Override public File getSrcFile() {
                        return file;
                    }
                });
            }
        }
        return dependants;
    }

    /**
     * Stands in for Gradle: merges the res dir into build/merged-res, keeping one file of each
     * resource, and copies the source manifest to build/manifest.
     */
    static class ProjectGradle implements MirrorGradleInvoker {
        private final File mProject;

        ProjectGradle(File project) {
            mProject = project;
        }

        @Override
        public File getMergeResourceDir() {
            return new File(mProject, "build/merged-res");
        }

        @Override
        public File getSourceManifest() {
            return new File(mProject, "AndroidManifest.xml");
        }

        @Override
        public void mergeManifest() {
            try {
                FileUtils.copyFile(getSourceManifest(), new File(mProject, "build/manifest/AndroidManifest.xml"));
            } catch (IOException e) {
                throw new IllegalStateException("Couldn't merge the manifest", e);
            }
        }

        @Override
        public boolean mergeResources() {
            File merged = getMergeResourceDir();
            try {
                FileUtils.deleteDirectory(merged);
                for (File dir : new File(mProject, "res").listFiles(File::isDirectory)) {
                    // A resource is named by its file name up to the first dot, so e.g. of
                    // main.xml and main.orig.xml only main.xml is kept.
                    File[] files = dir.listFiles();
                    Arrays.sort(files, Comparator.comparing((File f) -> f.getName().split("\\.").length)
                            .thenComparing(File::getName));
                    Set<String> names = new HashSet<>();
                    for (File file : files) {
                        if (names.add(file.getName().split("\\.")[0])) {
                            FileUtils.copyFile(file, new File(merged, dir.getName() + "/" + file.getName()));
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                new Reporter().e("Couldn't merge the resources", e);
                return false;
            }
        }
    }
}
