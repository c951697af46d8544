/*
 * Records build timings for one project into a usage database and turns them into time-saved
 * figures: sentences, an HTML report, a shareable URL and per-build analytics. Guava event-bus
 * handlers filter events by project id and store successful full APK builds and delivered mirror
 * packs. After each mirror pack, a single daemon thread compares the project's latest full build
 * time with the mirror time and reports the difference. The report methods query the database once
 * per Filter period and format seconds with seconds2Label. dispose must run last: it unregisters
 * from the bus, drains the background thread and only then releases the database.
 */
package com.telnenix.mirror.server;

import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Ints;
import com.telnenix.mirror.Events;
import com.telnenix.mirror.server.api.MirrorApi;
import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.Pair;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.http.client.utils.URIBuilder;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.TemplateProcessingParameters;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.IContext;
import org.thymeleaf.resourceresolver.IResourceResolver;
import org.thymeleaf.templateresolver.TemplateResolver;

/**
 * Generates usage statistics reports based on data in sql database
 */
public class UsageStats {
    /**
     * Only events whose projectId equals this value are recorded; see isAboutMyProject.
     */
    private final String mProjectId;
    private final UsageDb mUsageDb;
    private final MLogger mLogger;
    /**
     * Shared by every instance and created lazily on the first report; later calls reuse the same
     * engine and resolver.
     */
    private static TemplateEngine sTemplateEngine;
    /**
     * A single thread runs the analytics tasks one at a time and in submission order, so database
     * reads stay off the event-bus thread.
     */
    private final ExecutorService mBackgroundTaskExecutor;
    private final Reporter mReporter;

    /**
     * Finds the two sample sizes that enclose the length and blends their times in proportion; for
     * 1,000,000 bytes it lies between 67,432 and 1,461,032, at about 0.669 of the way, giving
     * about 1.655 + 0.669 × 1.841 ≈ 2.89 s.
     */
    public static double estimateInstallSeconds(long maxApkFileLength) {
        // Install time is linearly interpolated between sample APK sizes (bytes) and install times (seconds)
        double[] apkSizes = { 0, 67_432, 1_461_032, 16_813_814, 35_749_830, 524_288_000 };
        double[] installSeconds = { 0.5, 1.65500009059906, 3.496333360671997, 10.77500057220459, 18.79400062561035, 279.4117736816406 };
        PolynomialSplineFunction function = new LinearInterpolator().interpolate(apkSizes, installSeconds);
        // The spline is defined only from 0 to 524,288,000 bytes; Commons Math rejects lengths
        // outside that range with an OutOfRangeException.
        return function.value(maxApkFileLength);
    }

    public UsageStats(String projectId, Reporter reporter) throws UsageStatsUnavailableException {
        try {
            mProjectId = projectId;
            // The database opens before anything else, so if it throws, the instance is never
            // registered on the event bus and no thread is started.
            mUsageDb = new UsageDb(projectId);
            mReporter = reporter;
            mLogger = new MLogger(reporter);
            Events.getEventBus().register(this);
            // dispose reads this flag so that a second call does not unregister again.
            mEventBusRegistered = true;

            mBackgroundTaskExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        } catch (SQLException e) {
            throw new UsageStatsUnavailableException(e);
        }
    }

    /**
     * Stores only successful builds of this project whose task includes the BuildApk kind; failed
     * or unrelated builds are ignored.
     */
    @Subscribe
    public void recordFullBuild(Events.GradleTaskFinished e) {
        if (e.buildSuccessful && e.gradleTask.has(GradleTask.Kind.BuildApk) && isAboutMyProject(e)) {
            // A build without a parsed duration is logged to stdout and not stored.
            if (e.totalMillis.isPresent()) {
                StdoutLog.d("fullApkBuild end %s %s, took %sms", e.projectId, e.gradleTask, e.totalMillis.get());
                try {
                    mUsageDb.addFullBuild(e.gradleTask.toString(), e.totalMillis.get());
                } catch (SQLException e1) {
                    logError(e1);
                }
            } else {
                StdoutLog.d("Couldn't parse duration from %s for project %s", e.gradleTask, e.projectId);
            }
        }
    }

    @Subscribe
    public void recordMirrorBuild(Events.PackDelivered e) {
        if (isAboutMyProject(e)) {
            mReporter.d("Mirror action:%s, took %dms", e.label, e.totalMillis);
            try {
                mUsageDb.addMirrorBuild(e.label, e.totalMillis);
            } catch (SQLException e1) {
                logError(e1);
            }

            // Runs even when the insert above failed; the analytics task reads only the latest
            // full build time, not this mirror row.
            sendSingleShotTimeSavedAnalytics(e.projectId, e.totalMillis);
        }
    }

    private void sendSingleShotTimeSavedAnalytics(final String projectId, final long mirrorBuildMillis) {
        mBackgroundTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Optional<Long> fullBuildTime = getLatestFullBuildTimeFor(projectId);
                if (fullBuildTime.isPresent()) {
                    // Saved time is the full build minus the mirror build, truncated to whole
                    // seconds: 45,000 ms and 3,000 ms give 42. A slower mirror build gives a
                    // negative number, and saturatedCast clamps values beyond the int range.
                    int savedSeconds = Ints.saturatedCast(
                            (fullBuildTime.get() - mirrorBuildMillis) / 1000);
                    Analytics.timeSavedSingleShot(savedSeconds);
                    MirrorApi.timeSavedSingleShot(savedSeconds);
                }
            }
        });
    }

    private void logError(SQLException e) {
        mLogger.logToFile("Failed to update usage stats database, saved time not available or not accurate", e);
    }

    private boolean isAboutMyProject(Events.ProjectEvent e) {
        return mProjectId.equals(e.projectId);
    }

    /**
     * Synchronized so that concurrent calls cannot interleave unregistering and shutting down.
     */
    public synchronized void dispose() {
        // Unregistering first stops new mirror events from handing tasks to the executor after it
        // has shut down.
        if (mEventBusRegistered) {
            Events.getEventBus().unregister(this);
            mEventBusRegistered = false;
        }

        mBackgroundTaskExecutor.shutdown();
        // Queued tasks read the database, so it is released once they are done.
        try {
            mBackgroundTaskExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs after at most a 10-second wait, even if queued tasks are still running.
        mUsageDb.dispose();
    }

    /**
     * Returns the formatted saved time and the mirror build count for one period, or absent after
     * logging a database error.
     */
    public Optional<Pair<String, Integer>> getTimeSavedTextAndMirrorBuildCount(Filter filter) {
        try {
            Pair<Integer, Integer> savedSecondsAndMirrorBuildCount = mUsageDb.getSavedSecondsAndMirrorBuildCount(filter);
            String time = seconds2Label(savedSecondsAndMirrorBuildCount.first);
            return Optional.of(new Pair<>(time, savedSecondsAndMirrorBuildCount.second));
        } catch (SQLException e) {
            mLogger.logToFile("Usage stats not available due to an error", e);
            return Optional.absent();
        }
    }

    /**
     * Splits the total into hours, minutes and seconds and omits zero parts, with singular units
     * for 1: 3725 gives "1 hr 2 mins 5 secs". Zero or any negative total gives an empty string.
     */
    static String seconds2Label(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 3600) / 60;
        int seconds = totalSeconds - hours * 3600 - minutes * 60;
        StringBuilder time = new StringBuilder();
        if (hours > 0) {
            time.append(hours).append(hours == 1 ? " hr" : " hrs");
        }
        if (minutes > 0) {
            if (time.length() > 0) {
                time.append(" ");
            }
            time.append(minutes).append(minutes == 1 ? " min" : " mins");
        }
        if (seconds > 0) {
            if (time.length() > 0) {
                time.append(" ");
            }
            time.append(seconds).append(seconds == 1 ? " sec" : " secs");
        }
        return time.toString();
    }

    /**
     * Renders one row per Filter into a fixed file in the system temp directory, which is
     * overwritten on each call, and returns that file.
     */
    public File generateFullStatsHtml() throws IOException {

        TemplateEngine templateEngine = getTemplateEngine();

        IContext context = new Context();
        List<StatsLine> lines = createFullStats();
        context.getVariables().put("allLines", lines);

        File statsFile = new File(FileUtils.getTempDirectory(), "mirror-usage-stats.html");
        // The stylesheet is copied from the classpath into the same temp directory as the page.
        deployCss(new File(FileUtils.getTempDirectory(), "bootstrap-3.3.2.min.css"));

        // The writer is closed in the finally block even if template processing throws.
        FileWriter writer = new FileWriter(statsFile);
        try {
            templateEngine.process("/templates/usage-stats.html", context, writer);
        } finally {
            writer.close();
        }

        return statsFile;
    }

    private void deployCss(File outputCss) throws IOException {
        InputStream is = UsageStats.class.getResourceAsStream("/templates/bootstrap-3.3.2.min.css");
        FileUtils.copyInputStreamToFile(is, outputCss);
    }

    /**
     * Template names resolve as classpath resources through UsageStats.class, so they must be
     * absolute paths such as "/templates/usage-stats.html".
     */
    private TemplateEngine getTemplateEngine() {
        if (sTemplateEngine == null) {
            TemplateEngine templateEngine = new TemplateEngine();

            TemplateResolver templateResolver = new TemplateResolver();
            templateResolver.setResourceResolver(new IResourceResolver() {
                @Override
                public String getName() {
                    return "Resource resolver using UsageStats.class.getClassLoader";
                }

                @Override
                public InputStream getResourceAsStream(TemplateProcessingParameters templateProcessingParameters, String resourceName) {
                    return UsageStats.class.getResourceAsStream(resourceName);
                }
            });
            templateEngine.addTemplateResolver(templateResolver);

            sTemplateEngine = templateEngine;
        }

        return sTemplateEngine;
    }

    private static class StatsLine {
        public final String timeSaved;
        public final String periodLabel;
        public final int mirrorBuildCount;

        private StatsLine(String timeSaved, String periodLabel, int mirrorBuildCount) {
            this.timeSaved = timeSaved;
            this.periodLabel = periodLabel;
            this.mirrorBuildCount = mirrorBuildCount;
        }
    }

    /**
     * Builds one line per Filter in declaration order; when a period's query fails, its line shows
     * "Unknown" and a count of 0.
     */
    private List<StatsLine> createFullStats() {
        ArrayList<StatsLine> result = new ArrayList<>();
        for (Filter f : Filter.values()) {
            Optional<Pair<String, Integer>> timeSavedAndBuildCount = getTimeSavedTextAndMirrorBuildCount(f);

            String timeSaved = timeSavedAndBuildCount.isPresent() ? timeSavedAndBuildCount.get().first : "Unknown";
            String periodLabel = getPeriodLabel(f);

            int mirrorBuildCount = timeSavedAndBuildCount.isPresent() ? timeSavedAndBuildCount.get().second : 0;
            StatsLine line = new StatsLine(timeSaved, periodLabel, mirrorBuildCount);
            result.add(line);
        }

        return result;
    }

    /**
     * Produces "name (period)" using the locale's medium date format; for PastWeek this is "past
     * week (<7 days ago> - <today>)".
     */
    private String getPeriodLabel(Filter f) {
        String name = f.label;

        DateTimeFormatter fmt = DateTimeFormat.mediumDate();
        LocalDate today = LocalDate.now();

        String period;

        switch (f) {
            case Today:
                period = fmt.print(today);
                break;
            // Total replaces its label and starts at the first stored record; without one, only
            // the end date is shown.
            case Total:
                name = "Since you started using Mirror";
                Optional<LocalDateTime> earliestRecordDate = getEarliestRecordDate();
                if (earliestRecordDate.isPresent()) {
                    period = fmt.print(earliestRecordDate.get()) + " - " + fmt.print(today);
                } else {
                    period = "until " + fmt.print(today);
                }
                break;
            default:
                // PastWeek and PastMonth go back daysToToday days, 7 or 31.
                period = fmt.print(today.minusDays(f.daysToToday)) + " - " + fmt.print(today);
        }

        return String.format("%s (%s)", name, period);
    }

    private Optional<LocalDateTime> getEarliestRecordDate() {
        try {
            return mUsageDb.getEarliestRecordDate();
        } catch (SQLException e) {
            mLogger.logToFile("Failed access usage stats database", e);
            return Optional.absent();
        }
    }

    /**
     * Encodes the same rows as the HTML report into query parameters saved0, period0, updates0 and
     * so on, one index per Filter, plus the average full build time; returns absent if the URI
     * cannot be built.
     */
    public Optional<URI> generateFullStatsUrl() {
        List<StatsLine> lines = createFullStats();

        URIBuilder builder = new URIBuilder();
        builder.setScheme("http").setHost("usage-stats.example").setPath("/time-saved-using-mirror");
        for (int i = 0; i < lines.size(); i++) {
            StatsLine line = lines.get(i);
            builder.setParameter("saved" + i, line.timeSaved);
            builder.setParameter("period" + i, line.periodLabel);
            builder.setParameter("updates" + i, String.valueOf(line.mirrorBuildCount));
        }

        builder.setParameter("fullBuildTime", getAvgFullBuildTimeLabel());

        try {
            return Optional.of(builder.build());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return Optional.absent();
        }
    }

    /**
     * Labels the average full build time, falls back to the UsageDb default with a note when no
     * builds are stored, and returns "Unknown" after a database error.
     */
    private String getAvgFullBuildTimeLabel() {
        String fullBuildTimeLabel;
        try {
            Optional<Long> avgFullBuildMillis = mUsageDb.getAverageFullBuildMillis();
            if (avgFullBuildMillis.isPresent()) {
                long millis = avgFullBuildMillis.get();
                // Truncates to whole seconds: 95,400 ms gives 95, that is "1 min 35 secs".
                fullBuildTimeLabel = seconds2Label((int) (millis / 1000));
            } else {
                fullBuildTimeLabel = String.format("%s (default value, build your projects in Android Studio to get more accurate result)", seconds2Label(UsageDb.DEFAULT_FULL_BUILD_MILLIS / 1000));
            }
        } catch (SQLException e) {
            mLogger.logToFile("Failed to retrieve full build time", e);
            fullBuildTimeLabel = "Unknown";
        }

        return fullBuildTimeLabel;
    }

    /**
     * Declaration order matters: report rows follow it, and the sentence search moves from a
     * starting ordinal toward Total.
     */
    public enum Filter {
        Today("today", 0),
        PastWeek("past week", 7),
        PastMonth("past month", 31),
        // A large enough number to go "back in time" far enough to get all the data
        Total("so far", 365 * 20);

        public final String label;
        public final int daysToToday;

        Filter(String label, int daysToToday) {
            this.label = label;
            this.daysToToday = daysToToday;
        }
    }

    /**
     * Returns a sentence for the narrowest period with saved time above zero, plus that period's
     * mirror build count; absent if every period has none or the database fails.
     */
    public Optional<Pair<String,Integer>> getTimeSavedSentenceAndMirrorBuildCount() {
        try {
            Optional<LocalDateTime> earliestRecordDate = mUsageDb.getEarliestRecordDate();

            // Midnight today minus three days; a first record after it counts as "just started".
            LocalDateTime threeDaysAgo = LocalDateTime.now().withMillisOfDay(0).minusDays(3);
            // Users who started within the last three days begin with today's savings,
            // others with the past week; wider periods are tried until some time was saved
            boolean justStarted = earliestRecordDate.isPresent()
                    && earliestRecordDate.get().isAfter(threeDaysAgo);
            Filter defaultFilter = justStarted ? Filter.Today : Filter.PastWeek;
            // For example, with 0 seconds in the past week and 600 in the past month, the result
            // is "You have saved 10 mins in the past month."
            for (int i = defaultFilter.ordinal(), filtersLength = Filter.values().length; i < filtersLength; i++) {
                Filter filter = Filter.values()[i];
                Pair<Integer, Integer> numbers = mUsageDb.getSavedSecondsAndMirrorBuildCount(filter);
                if (numbers.first > 0) {
                    String period = filter.label;
                    // Today and Total read naturally without "in the", giving "today" and "so
                    // far".
                    if (filter == Filter.PastWeek || filter == Filter.PastMonth) {
                        period = "in the " + period;
                    }
                    String time = String.format("You have saved %s %s.", seconds2Label(numbers.first), period);
                    return Optional.of(new Pair<>(time, numbers.second));
                }
            }
        } catch (SQLException e) {
            mLogger.logToFile("Usage stats not available due to an error", e);
        }
        return Optional.absent();
    }

    /**
     * Called from the background analytics task; a database error prints the stack trace and
     * yields absent.
     */
    public Optional<Long> getLatestFullBuildTimeFor(String projectId) {
        try {
            return Optional.of(mUsageDb.getLatestFullBuildTimeFor(projectId));
        } catch (SQLException e) {
            e.printStackTrace();
            return Optional.absent();
        }
    }

    /**
     * A checked wrapper for the database error thrown while the constructor opens UsageDb.
     */
    public static class UsageStatsUnavailableException extends Throwable {
        public UsageStatsUnavailableException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * True only between successful registration in the constructor and the first dispose.
     */
    private boolean mEventBusRegistered;
}
