package com.telnenix.mirror.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourcePackagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TestProject project;
    private ProjectConfiguration config;
    private ResourcePackager packager;

    @Before
    public void setUp() throws Exception {
        project = new TestProject(tmp.getRoot());
        config = project.config();
        new MirrorDir(config, null, Reporter.NULL).maintainMirrorDirStructure();
        packager = new ResourcePackager(config, new AaptCommand(false, TestProject.SDK, null, Reporter.NULL),
                Reporter.NULL, null);
    }

    @Test
    public void packagesTheResourcesWithToolsAttributesTransformed() throws Exception {
        ProcessResult result = packager.packageResources(new ChangeCombo().setChange(ChangeCombo.ChangeType.Assets), true);

        assertTrue(result.stderr, result.wasSuccessfulWithNoErrors());
        assertTrue(new File(config.getMirrorGenDir(), "resources.ap_").isFile());
        String rTxt = FileUtils.readFileToString(new File(config.getMirrorGenDir(), "R.txt"), StandardCharsets.UTF_8);
        // R.txt lists the id from main's @+id/title and the item layout.
        assertTrue(rTxt, rTxt.contains("int id title"));
        assertTrue(rTxt, rTxt.contains("int layout item"));
        assertTrue(new File(config.getMirrorCacheDir("crunched-pngs"), "0/drawable/icon.png").isFile());

        // The transformed copies are read from the shared system temp dir, not the test's
        // temporary folder. In them the tools:text value has replaced android:text, and the tools
        // attributes are gone.
        String transformed = FileUtils.readFileToString(
                new File(FileUtils.getTempDirectory(), "mirror_transform/layout/main.xml"), StandardCharsets.UTF_8);
        assertTrue(transformed, transformed.contains("android:text=\"Design text\""));
        assertFalse(transformed, transformed.contains("tools:text"));
        assertFalse(transformed, transformed.contains("tools:context"));
    }

    @Test
    public void withoutAMergedDirAMergedResourcesChangePackagesTheProjectsOwnResources() throws Exception {
        // This project has no merged resources dir, so this change type must still succeed by
        // packaging the project's own res dir.
        ProcessResult result = packager.packageResources(ChangeCombo.initialPushUsingMergedDir(), true);

        assertTrue(result.stderr, result.wasSuccessfulWithNoErrors());
        String rTxt = FileUtils.readFileToString(new File(config.getMirrorGenDir(), "R.txt"), StandardCharsets.UTF_8);
        assertTrue(rTxt, rTxt.contains("int id title"));
        assertTrue(new File(config.getMirrorCacheDir("crunched-pngs"), "0/drawable/icon.png").isFile());
    }

    @Test
    public void anAaptErrorComesBackWithoutTheTemporaryLayoutPath() throws Exception {
        // A first, successful run comes before the broken layout is added; that layout refers to a
        // string that does not exist.
        packager.packageResources(new ChangeCombo().setChange(ChangeCombo.ChangeType.Assets), true);
        project.layout("broken", "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"\n"
                + "    android:text=\"@string/missing\"/>\n");

        ProcessResult result = packager.packageResources(new ChangeCombo().setChange(ChangeCombo.ChangeType.Resource), false);

        assertFalse(result.wasSuccessful());
        // The error text starts with a heading. It names the layout by its res-relative path at
        // the start of a line and carries no mirror_transform temp path.
        assertTrue(result.stderr, result.stderr.startsWith("Resource errors:"));
        assertTrue(result.stderr, result.stderr.contains("\nlayout/broken.xml: error"));
        assertFalse(result.stderr, result.stderr.contains("mirror_transform"));
    }
}
