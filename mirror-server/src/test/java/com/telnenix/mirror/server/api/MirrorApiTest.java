/*
 * Runs MirrorApi, UpdateCheck and UsageStats against a MirrorApiStandIn on loopback port 3080,
 * then checks what it answers or what it writes into a per-test temporary folder. Each test
 * assigns its own MirrorApiStandIn to api, and stopApi stops only the last one assigned, so a test
 * that replaces it must stop the first itself.
 */
package com.telnenix.mirror.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.telnenix.mirror.Events;
import com.telnenix.mirror.server.BuildConfig;
import com.telnenix.mirror.server.ErrorReport;
import com.telnenix.mirror.server.Reporter;
import com.telnenix.mirror.server.UpdateCheck;
import com.telnenix.mirror.server.UsageStats;
import com.telnenix.mirror.stubs.MirrorApiStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MirrorApi's calls against the stand-in API on the debug build's host.
 */
public class MirrorApiTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MirrorApiStandIn api;

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void anUpdateIsReportedOnlyWhenTheLatestVersionIsNewer() throws Exception {
        // The latest code is one above the running build's, for example 7 against 6, so an update
        // must be reported.
        api = new MirrorApiStandIn(3080, tmp.getRoot(), "2.0.0", BuildConfig.getVersion().versionCode + 1);
        UpdateCheck.Update update = UpdateCheck.getUpdateInfo();
        assertTrue(update.updateAvailable());
        assertEquals("2.0.0", update.getUpdate().versionName);
        api.stop();

        api = new MirrorApiStandIn(3080, tmp.getRoot(), "1.0.0", BuildConfig.getVersion().versionCode);
        assertFalse(UpdateCheck.getUpdateInfo().updateAvailable());
    }

    @Test
    public void anErrorReportLeavesAllItsFieldsWithTheApi() throws Exception {
        api = new MirrorApiStandIn(3080, tmp.getRoot(), "1.0.0", 1);

        MirrorApi.submitErrorReport(new ErrorReport(Optional.of("ann@example.com"), Optional.of("It broke"),
                "stack trace", Optional.<String>absent(), BuildConfig.getVersion(), "Linux"));

        // MirrorApiStandIn numbers reports by counting the files already in errors/, so the only
        // report in a fresh folder is report-1.txt.
        String report = FileUtils.readFileToString(new File(tmp.getRoot(), "errors/report-1.txt"), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("errorLog: stack trace\n"));
        assertTrue(report, report.contains("email: ann@example.com\n"));
        // Each form field becomes one "key: value" line, so the expected description spans several
        // lines: the build tag, the OS string passed above, a blank line and the user's text.
        assertTrue(report, report.contains("description: Build tag: NO_BUILD_TAG\nLinux\n\nIt broke\n"));
        // These come from BuildConfig.getVersion() in the report, so the test expects the test
        // build to be code 1, name 1.0.0.
        assertTrue(report, report.contains("versionCode: 1\nversionName: 1.0.0\n"));
        assertFalse(report, report.contains("mirrorConsole"));
    }

    @Test
    public void aDeliveredPackPostsTheTimeSaved() throws Throwable {
        api = new MirrorApiStandIn(3080, tmp.getRoot(), "1.0.0", 1);
        // Created before the event is posted so it can react to it, and disposed in finally even
        // when the assertion fails.
        UsageStats stats = new UsageStats("time-saved-project", Reporter.NULL);
        try {
            Events.getEventBus().post(new Events.PackDelivered("time-saved-project", "sendDeltaPack", 2500));

            File timeSaved = new File(tmp.getRoot(), "time-saved.txt");
            // Polls up to 100 times at 100 ms, about 10 s, because the write may land after post()
            // returns; if the file never appears, the read below throws.
            for (int i = 0; i < 100 && !timeSaved.exists(); i++) {
                Thread.sleep(100);
            }
            // With no full build recorded, a full build counts as 30 s: 30,000 - 2,500 ms gives 27 s.
            assertEquals("27\n", FileUtils.readFileToString(timeSaved, StandardCharsets.UTF_8));
        } finally {
            stats.dispose();
        }
    }
}
