package com.telnenix.mirror.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.telnenix.mirror.server.user.LicenseCheck;
import com.telnenix.mirror.stubs.MirrorApiStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installed program as a user would, on a small project, with the stand-in device.
 */
public class StartIT {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Process server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void theDeviceGetsTheFullPackThenADeltaForAnEditedLayout() throws Exception {
        TestProject project = new TestProject(tmp.newFolder("project"));
        // Read before the server starts so the pushed dex can be compared with what the build
        // produced.
        byte[] builtDex = FileUtils.readFileToByteArray(project.buildDex());
        File device = tmp.newFolder("device");
        File log = tmp.newFile("server.log");
        // --dex-dir makes parseOptions pick SingleDexManager, the name the header must show.
        server = start(project, tmp.newFolder("home"), device, log, "--dex-dir", new File(project.dir, "bin").getPath());

        File files = new File(device, "files");
        // Polls for up to 60 s; on timeout the assertion message carries the whole server log.
        waitFor(new File(files, ".gen/header"), log);
        Properties header = new Properties();
        try (Reader reader = new FileReader(new File(files, ".gen/header"))) {
            header.load(reader);
        }
        assertEquals(TestProject.PACKAGE, header.getProperty("package"));
        assertEquals("SingleDexManager", header.getProperty("dexManagerName"));
        assertTrue(new File(files, ".gen/resources.ap_").isFile());
        // DexFixer rewrote the resource references of the project's dex.
        assertFalse(Arrays.equals(builtDex, FileUtils.readFileToByteArray(new File(files, ".gen/classes.dex"))));
        assertTrue(FileUtils.readFileToString(new File(files, "main.xml"), StandardCharsets.UTF_8).contains("<title />"));

        Thread.sleep(1500);
        // Rewriting main as a single view with id subtitle must produce a second pack that holds
        // the screen and the resources.
        project.layout("main", "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:id=\"@+id/subtitle\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>\n");

        waitFor(new File(device, "packs/2.zip"), log);
        String appLog = FileUtils.readFileToString(new File(device, "app.log"), StandardCharsets.UTF_8);
        assertTrue(appLog, appLog.contains("pack 2.zip: main.xml .gen/resources.ap_"));
        // The new layout is valid, so no resource error file may be in the pack.
        assertTrue(appLog, !appLog.contains("jimu_resource_err.txt"));
        Thread.sleep(500);
        // The pause gives the device time to apply the pack before the screen file is read.
        assertTrue(FileUtils.readFileToString(new File(files, "main.xml"), StandardCharsets.UTF_8).contains("<subtitle />"));

        // Destroying the child runs its shutdown hook, which stops the server; the device then
        // logs that the server ended.
        server.destroy();
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        Thread.sleep(1500);
        assertTrue(FileUtils.readFileToString(new File(device, "app.log"), StandardCharsets.UTF_8)
                .contains("server ended, app stops"));
    }

    @Test
    public void theStartStopsAndSaysWhyWhenTheLicenceServerRefusesTheStoredLicence() throws Exception {
        TestProject project = new TestProject(tmp.newFolder("project"));
        File home = tmp.newFolder("home");
        // user.home is swapped only around storeLicense, so the licence lands in the home that is
        // given to the child. It is then restored for the rest of this JVM.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        LicenseCheck.storeLicense("ABCD-1234");
        System.setProperty("user.home", userHome);
        File log = tmp.newFile("server.log");
        MirrorApiStandIn api = new MirrorApiStandIn(3080, tmp.newFolder("api"), "1.0.0", 1);
        try {
            server = start(project, home, tmp.newFolder("device"), log);

            // No destroy here: the server must exit on its own once the licence check finds the
            // user expired and counts down Main's latch.
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
            String output = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
            assertTrue(output, output.contains("Mirror stops: there is a problem with your licence (LicenseDoesntExist)."));
            assertTrue(output, output.contains("Stopped."));
        } finally {
            api.stop();
        }
    }

    private static Process start(TestProject project, File home, File device, File log, String... extraArgs)
            throws Exception {
        ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + home,
                "-cp", new File("target/mirror/lib").getAbsolutePath() + "/*", Main.class.getName());
        pb.command().addAll(Arrays.asList(project.args(extraArgs)));
        pb.environment().put("MIRROR_DEVICE_DIR", device.getPath());
        // Stdout and stderr both go to the log, which waitFor shows on timeout.
        return pb.redirectErrorStream(true).redirectOutput(log).start();
    }

    private static void waitFor(File file, File log) throws Exception {
        // A nanoTime deadline is unaffected by changes to the wall clock.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!file.exists()) {
            assertTrue("no " + file + "\n" + FileUtils.readFileToString(log, StandardCharsets.UTF_8),
                    System.nanoTime() < end);
            Thread.sleep(200);
        }
    }
}
