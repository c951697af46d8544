/*
 * Checks UsageStats by posting events on the shared event bus and reading back saved-time text,
 * build counts, full build times, the HTML stats page and the stats URL. setUp points user.home at
 * a temporary folder and then posts a fixed set of events, and every figure the tests check
 * follows from that set. tearDown disposes the stats and restores user.home.
 */
package com.telnenix.mirror.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnenix.mirror.Events;
import com.telnenix.mirror.util.Pair;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Usage records and the saved-time figures, on a temporary config dir.
 */
public class UsageStatsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String mUserHome;
    private UsageStats stats;

    @Before
    public void setUp() throws Throwable {
        mUserHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        stats = new UsageStats("app", Reporter.NULL);
        // 2 packs of the project against its 40 s full build: 2 * 40,000 - 2,000 ms gives 78 s.
        // 1 pack of another project with no full build counts 30 s: 30,000 - 500 ms gives 29 s.
        post(new Events.GradleTaskFinished("app", GradleTask.from(Collections.singletonList("assembleDebug")), true,
                com.telnenix.mirror.util.Optional.of(40000L)));
        // 1200 and 800 are the two app packs' times, 2,000 ms together.
        post(new Events.PackDelivered("app", "sendFullPack", 1200));
        post(new Events.PackDelivered("app", "sendDeltaPack", 800));
        // This pack is posted while only the app stats exist. The expected count of 3 leaves it
        // out and counts only the one posted while otherStats exists.
        post(new Events.PackDelivered("other", "sendFullPack", 500));
        UsageStats otherStats = new UsageStats("other", Reporter.NULL);
        post(new Events.PackDelivered("other", "sendFullPack", 500));
        // otherStats is disposed, yet the expected totals still include its project's pack, read
        // back through the app stats.
        otherStats.dispose();
    }

    @After
    public void tearDown() {
        stats.dispose();
        System.setProperty("user.home", mUserHome);
    }

    private static void post(Object event) {
        Events.getEventBus().post(event);
    }

    @Test
    public void savedTimeAddsUpEveryProjectsPacksAgainstItsFullBuild() {
        Pair<String, Integer> today = stats.getTimeSavedTextAndMirrorBuildCount(UsageStats.Filter.Today).get();
        // 78 s plus 29 s makes 107 s, shown as 1 min 47 secs. The count is 2 app packs plus 1
        // other.
        assertEquals("1 min 47 secs", today.first);
        assertEquals(Integer.valueOf(3), today.second);

        Pair<String, Integer> sentence = stats.getTimeSavedSentenceAndMirrorBuildCount().get();
        assertEquals("You have saved 1 min 47 secs today.", sentence.first);
        assertEquals(Integer.valueOf(3), sentence.second);
        assertEquals(Long.valueOf(40000), stats.getLatestFullBuildTimeFor("app").get());
        // other had no full build, so it reports 30,000 ms.
        assertEquals(Long.valueOf(30000), stats.getLatestFullBuildTimeFor("other").get());
    }

    @Test
    public void onlySuccessfulApkBuildsOfTheProjectCountAsFullBuilds() {
        // A failed assembleDebug, a successful build of non-assemble tasks and a successful
        // assembleDebug with no time follow. None of them may replace the 40 s, so the total stays
        // 1 min 47 secs.
        post(new Events.GradleTaskFinished("app", GradleTask.from(Collections.singletonList("assembleDebug")), false,
                com.telnenix.mirror.util.Optional.of(1000L)));
        post(new Events.GradleTaskFinished("app", GradleTask.from(Arrays.asList("dexDebug", "mergeDebugResources")), true,
                com.telnenix.mirror.util.Optional.of(1000L)));
        post(new Events.GradleTaskFinished("app", GradleTask.from(Collections.singletonList("assembleDebug")), true,
                com.telnenix.mirror.util.Optional.<Long>absent()));

        assertEquals(Long.valueOf(40000), stats.getLatestFullBuildTimeFor("app").get());
        assertEquals("1 min 47 secs", stats.getTimeSavedTextAndMirrorBuildCount(UsageStats.Filter.Total).get().first);
    }

    @Test
    public void theFullStatsPageAndUrlShowEachPeriod() throws Exception {
        File page = stats.generateFullStatsHtml();

        String html = FileUtils.readFileToString(page, StandardCharsets.UTF_8);
        // split with limit -1 gives one more part than there are matches, so this means five <tr>
        // tags: four period rows and one more.
        assertEquals(4, html.split("<tr>", -1).length - 2);
        for (String label : new String[] {"today (", "past week (", "past month (", "Since you started using Mirror ("}) {
            assertTrue(html, html.contains("<td>" + label));
        }
        // Every period includes today's records, so all four rows show the same saved time and
        // count.
        assertEquals(4, html.split("<td>1 min 47 secs</td>", -1).length - 1);
        assertEquals(4, html.split("<td>3</td>", -1).length - 1);
        // The stylesheet is copied beside the page; only a size over 100,000 bytes is checked.
        assertTrue(new File(page.getParentFile(), "bootstrap-3.3.2.min.css").length() > 100000);

        URI url = stats.generateFullStatsUrl().get();
        // The raw query is decoded first so it can be matched with its spaces and parentheses.
        // Index 0 is today, and index 3 is the period since first use.
        String query = java.net.URLDecoder.decode(url.getRawQuery(), "UTF-8");
        assertTrue(query, query.contains("saved0=1 min 47 secs&period0=today ("));
        assertTrue(query, query.contains("saved3=1 min 47 secs&period3=Since you started using Mirror ("));
        // fullBuildTime shows the app's latest full build, 40 secs.
        assertTrue(query, query.contains("updates3=3&fullBuildTime=40 secs"));
    }

    @Test
    public void noSavedTimeGivesNoSentence() throws Throwable {
        stats.dispose();
        // A fresh, empty home holds no records.
        System.setProperty("user.home", tmp.newFolder("empty").getPath());
        stats = new UsageStats("app", Reporter.NULL);

        assertFalse(stats.getTimeSavedSentenceAndMirrorBuildCount().isPresent());
        // Without records the text is empty, but the Optional is still present; only the sentence
        // is absent.
        assertEquals("", stats.getTimeSavedTextAndMirrorBuildCount(UsageStats.Filter.Today).get().first);
    }
}
