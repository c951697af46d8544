package com.telnenix.mirror.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnenix.mirror.server.MirrorServer;
import com.telnenix.mirror.server.Reporter;
import com.telnenix.mirror.server.TestProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plugin mode, started as the example starts it: sandbox compiling and merged resources.
 */
public class PluginExampleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    /**
     * The first stream is thrown away; only the second is kept, in errors, which waitFor prints on
     * timeout and the tests search for compiler messages.
     */
    private final Reporter reporter = new Reporter(new PrintStream(new ByteArrayOutputStream(), true),
            new PrintStream(errors, true));
    /**
     * Bumped by the overriding ProjectGradle in start; the duplicate-resource test asserts exact
     * totals, so only that subclass may call the merges.
     */
    private final AtomicInteger resourceMerges = new AtomicInteger();
    private final AtomicInteger manifestMerges = new AtomicInteger();
    /**
     * Set afresh by setUp before each test; server stays null until start runs, which tearDown
     * relies on.
     */
    private TestProject project;
    private MirrorServer server;

    @Before
    public void setUp() throws Exception {
        // BadgeView reads R.id.title, so any later build of the project needs some layout that
        // still defines that id.
        project = new TestProject(tmp.newFolder("app"));
        project.write("src/com/example/demo/TitleView.java", titleView("R.string.app_name"));
        project.write("src/com/example/demo/BadgeView.kt", "package com.example.demo\n\n"
                + "class BadgeView(context: android.content.Context) : android.widget.TextView(context) {\n"
                + "    val titleId = R.id.title\n}\n");
        project.buildDex();
    }

    @After
    public void tearDown() throws Exception {
        // The stand-in device's app goes first, so that it does not look for a server that stopped.
        File appPid = new File(TestProject.SDK, "device/app.pid");
        // No pid file means no device app to stop; a file whose content is not a whole number
        // makes parseLong throw, and ifPresent skips a process that has already gone.
        if (appPid.exists()) {
            ProcessHandle.of(Long.parseLong(FileUtils.readFileToString(appPid, StandardCharsets.UTF_8).trim()))
                    .ifPresent(ProcessHandle::destroy);
        }
        // Null when a test failed before calling start.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Kotlin home and plugin dir come from the system properties mirror.kotlinHome and
     * mirror.pluginDir; without the first, new File(null) throws NullPointerException.
     */
    private void start() throws Exception {
        server = PluginExample.start(project.dir, TestProject.SDK, new File(System.getProperty("mirror.kotlinHome")),
                System.getProperty("mirror.pluginDir"), new PluginExample.ProjectGradle(project.dir) {
                    // Counts first and then delegates, so the real merge into build/merged-res
                    // still happens.
                    @Override public boolean mergeResources() {
                        resourceMerges.incrementAndGet();
                        return super.mergeResources();
                    }

                    @Override public void mergeManifest() {
                        manifestMerges.incrementAndGet();
                        super.mergeManifest();
                    }
                }, reporter);
        // The monitor takes its first snapshot within a second of the start.
        Thread.sleep(1500);
    }

    /**
     * Splices the resource expression into setText, so "R.string.app_name" gives a class that
     * compiles and "R.string.missing" gives one that cannot.
     */
    private static String titleView(String resource) {
        return "package com.example.demo;\n\npublic class TitleView extends android.widget.TextView {\n"
                + "    public TitleView(android.content.Context context) {\n        super(context);\n"
                + "        setText(" + resource + ");\n    }\n}\n";
    }

    @Test
    public void editedJavaAndKotlinViewsAreCompiledIntoTheSandboxDexAndCompileErrorsAreReported() throws Exception {
        start();
        // Checked by its content and its modification time, never parsed.
        File sandboxDex = project.mirrorFile(".gen/sandbox.dex");

        // Only TitleView changes here, yet the wait asks for both view classes to be in the
        // sandbox dex.
        project.write("src/com/example/demo/TitleView.java", titleView("R.string.app_name") + "// edited\n");
        waitFor(() -> dexHolds(sandboxDex, "Lcom/example/demo/TitleView;") && dexHolds(sandboxDex, "Lcom/example/demo/BadgeView;"));

        long javaBuild = sandboxDex.lastModified();
        // Waits more than a second so that the next build's lastModified can differ from javaBuild
        // even where timestamps have one-second resolution.
        Thread.sleep(1100);
        project.write("src/com/example/demo/BadgeView.kt", "package com.example.demo\n\n"
                + "class BadgeView(context: android.content.Context) : android.widget.TextView(context) {\n"
                + "    val iconId = R.id.icon\n}\n");
        // iconId is the new Kotlin property, so finding it proves this dex came from the edited
        // BadgeView.
        waitFor(() -> sandboxDex.lastModified() != javaBuild && dexHolds(sandboxDex, "iconId"));

        long kotlinBuild = sandboxDex.lastModified();
        // R.string.missing is not defined, so the compile fails; after the error shows up, a
        // further second with an unchanged timestamp shows the failed build left the last good dex
        // in place.
        project.write("src/com/example/demo/TitleView.java", titleView("R.string.missing"));
        waitFor(() -> errors.toString().contains("cannot find symbol"));
        Thread.sleep(1000);
        assertEquals(kotlinBuild, sandboxDex.lastModified());
    }

    @Test
    public void aDuplicateResourceMakesThePackagingUseTheMergedResources() throws Exception {
        // A copy left by a merge tool defines the layout "item" a second time.
        project.layout("item.orig", "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>\n");
        // Started only after the duplicate exists, so that the very first packaging meets it.
        start();
        File rTxt = project.mirrorFile(".gen/R.txt");

        // The failed first packaging retried with the merged dir, then asked for a new merge.
        assertEquals(errors.toString(), 2, resourceMerges.get());
        assertTrue(rTxt.exists());
        assertTrue(readQuietly(rTxt).contains("int layout item"));

        // Waits before the layout edit, as the Kotlin step does, so that the change is seen as new
        // after the start-up work.
        Thread.sleep(2000);
        project.layout("main", "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:id=\"@+id/subtitle\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>\n");
        waitFor(() -> readQuietly(rTxt).contains("id subtitle"));
        // One further merge for the one changed layout, on top of the two from the start.
        assertEquals(3, resourceMerges.get());

        // Takes the count before the manifest edit, so the wait below looks for exactly one
        // further merge.
        int merges = manifestMerges.get();
        project.write("AndroidManifest.xml", FileUtils.readFileToString(new File(project.dir, "AndroidManifest.xml"),
                StandardCharsets.UTF_8).replace("Theme.Light", "Theme.Black"));
        waitFor(() -> manifestMerges.get() == merges + 1);

        // A build that leaves other files beside the new dex: the dex is copied although the
        // resources wait for a merge. The build first needs the duplicate gone and the id that
        // the project's code reads back, and files written while these are packaged go unseen.
        FileUtils.forceDelete(new File(project.res, "layout/item.orig.xml"));
        project.layout("header", "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:id=\"@+id/title\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>\n");
        waitFor(() -> readQuietly(rTxt).contains("layout header"));
        File genDex = project.mirrorFile(".gen/classes.dex");
        // Keeps the bytes of the current copy, so the final wait can tell when a newer dex has
        // replaced it.
        byte[] copiedDex = FileUtils.readFileToByteArray(genDex);
        project.buildDex();
        // A second file written into bin beside the freshly built dex.
        project.write("bin/build.prop", "build=2\n");
        waitFor(() -> !Arrays.equals(copiedDex, FileUtils.readFileToByteArray(genDex)));
    }

    /**
     * ISO-8859-1 maps each byte to one char, so ASCII names inside the binary dex come through
     * intact; a read failure, such as the file not existing yet, gives false and waitFor keeps
     * polling.
     */
    private static boolean dexHolds(File dex, String text) {
        try {
            return new String(FileUtils.readFileToByteArray(dex), StandardCharsets.ISO_8859_1).contains(text);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * An unreadable or missing file reads as empty, so contains checks stay false until it is
     * written.
     */
    private static String readQuietly(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Unlike a plain BooleanSupplier, holds may throw, which lets conditions read files directly.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 200 ms for up to 60 seconds and fails with everything the reporter wrote to its
     * error stream.
     */
    private void waitFor(Condition condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.holds()) {
            assertTrue("timed out; errors:\n" + errors, System.nanoTime() < end);
            Thread.sleep(200);
        }
    }
}
