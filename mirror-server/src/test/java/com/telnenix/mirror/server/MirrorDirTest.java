/*
 * Checks how MirrorDir turns the layouts of a TestProject into screen files under the project's
 * mirror/main folder and into zip packs for the device. Each test starts from a fresh temporary
 * project on which maintainMirrorDirStructure has already run. It then calls refresh to generate
 * or update the screen files before reading a screen file, a full pack or a delta pack.
 */
package com.telnenix.mirror.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MirrorDirTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TestProject project;
    private MirrorDir mirrorDir;

    @Before
    public void setUp() throws Exception {
        project = new TestProject(tmp.getRoot());
        mirrorDir = new MirrorDir(project.config(), null, Reporter.NULL);
        mirrorDir.maintainMirrorDirStructure();
    }

    @Test
    public void refreshWritesAScreenFileWithSampleDataForEachLayout() throws Exception {
        mirrorDir.refresh();

        String screen = FileUtils.readFileToString(project.mirrorFile("main/main.xml"), StandardCharsets.UTF_8);
        // The main layout's view ids, title and icon, each appear as an empty element inside the
        // content element that names the layout.
        assertTrue(screen, screen.contains("<_content layout=\"@layout/main\">"));
        assertTrue(screen, screen.contains("<title />"));
        assertTrue(screen, screen.contains("<icon />"));
        assertTrue(project.mirrorFile("main/item.xml").exists());
        assertTrue(project.mirrorFile("README.txt").exists());
    }

    @Test
    public void aHandEditedScreenFileIsKeptAndFoundForItsLayout() throws Exception {
        mirrorDir.refresh();
        File screen = project.mirrorFile("main/main.xml");
        // Replaces the generated screen with a hand edit; the second refresh must keep the Hello
        // text rather than regenerate the file.
        FileUtils.writeStringToFile(screen,
                "<screen><_content layout=\"@layout/main\"><title text=\"Hello\"/></_content></screen>", StandardCharsets.UTF_8);

        mirrorDir.refresh();

        assertTrue(FileUtils.readFileToString(screen, StandardCharsets.UTF_8).contains("Hello"));
        String layoutPath = new File(project.res, "layout/main.xml").getAbsolutePath();
        // The screen path is relative to the screen folder, so it is main.xml, not main/main.xml.
        assertEquals("main.xml", mirrorDir.getCorrespondingScreenFileRelativePath(layoutPath).get());
        String otherLayout = new File(project.res, "layout/none.xml").getAbsolutePath();
        assertFalse(mirrorDir.getCorrespondingScreenFileRelativePath(otherLayout).isPresent());
    }

    @Test
    public void theFullPackHoldsTheHeaderAndTheScreenFiles() throws Exception {
        mirrorDir.refresh();

        File pack = mirrorDir.getCachedFullPack();

        try (ZipFile zip = new ZipFile(pack)) {
            Properties header = new Properties();
            header.load(zip.getInputStream(zip.getEntry(".gen/header")));
            assertEquals(TestProject.PACKAGE, header.getProperty("package"));
            // The project's config has no dex option, so the header reports dexState NONE.
            // appTheme is the theme attribute on the test manifest's application element.
            assertEquals("2", header.getProperty("version"));
            assertEquals("NONE", header.getProperty("dexState"));
            assertEquals("@android:style/Theme.Light", header.getProperty("appTheme"));
            // Screen files sit at the zip root, beside the .gen folder.
            assertTrue(zip.getEntry("main.xml") != null);
        }
    }

    @Test
    public void deletingAScreenFileListsItInTheDeltaPack() throws Exception {
        mirrorDir.refresh();
        File screen = project.mirrorFile("main/item.xml");
        FileUtils.forceDelete(screen);
        // The deleted screen goes in the second list of the change information, and the first list
        // is empty.
        ChangeMonitor.ChangeInformation info = new ChangeMonitor.ChangeInformation(
                java.util.Collections.<File>emptyList(), java.util.Collections.singletonList(screen));

        File delta = mirrorDir.getCachedDeltaPack(info, new ChangeCombo().setChange(ChangeCombo.ChangeType.Mirror));

        try (ZipFile zip = new ZipFile(delta)) {
            ZipEntry deletions = zip.getEntry(".gen/deleted_files_for_jimu.txt");
            // The deletion is listed by its pack-relative path; trim drops surrounding whitespace
            // such as a line end.
            assertEquals("item.xml", new String(readAll(zip, deletions), StandardCharsets.UTF_8).trim());
        }
    }

    private static byte[] readAll(ZipFile zip, ZipEntry entry) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(zip.getInputStream(entry));
    }
}
