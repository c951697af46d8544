/*
 * Builds analytics event hits for startup, license, trial, resource push, usage statistics and
 * sandbox compilation, and sends them through one shared GoogleAnalytics client created when the
 * class loads. Each public method creates an EventHit from a category and action constant,
 * optionally adds a label, value, custom dimensions or a custom metric, and hands it to
 * postOrLogAsync. In debug builds that method only logs the request through Reporter; otherwise it
 * posts it asynchronously. The client's user agent, language and encoding come from JVM system
 * properties, while the OS and user type dimensions are worked out again on each startup event.
 */
package com.telnenix.mirror.server;

import com.brsanthu.googleanalytics.DefaultRequest;
import com.brsanthu.googleanalytics.EventHit;
import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.brsanthu.googleanalytics.GoogleAnalyticsRequest;
import com.telnenix.mirror.server.user.CannotStartTrialException;
import com.telnenix.mirror.server.user.User;
import com.telnenix.mirror.server.user.UserCheck;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class Analytics {

    private static final boolean DEBUG = BuildConfig.isDebug();

    /**
     * Created once during class initialization and shared by every event method.
     */
    private static final GoogleAnalytics GA = analyticsInstance();

    private static GoogleAnalytics analyticsInstance() {
        GoogleAnalyticsConfig config = new GoogleAnalyticsConfig();
        // The library's own system-parameter derivation is switched off; deriveSystemLocaleParams
        // fills the user agent, language and encoding from JVM properties instead.
        config.setDeriveSystemParameters(false);
        DefaultRequest request = new DefaultRequest()
                .trackingId("UA-XXXXXXXX-X")
                .applicationName("jimu Mirror")
                .applicationVersion(BuildConfig.getVersion().versionName);
        deriveSystemLocaleParams(config, request);
        GoogleAnalytics ga = new GoogleAnalytics(config, request);
        ga.getConfig().setUseHttps(false);
        return ga;
    }

    private static void deriveSystemLocaleParams(GoogleAnalyticsConfig config, DefaultRequest request) {
        // Each value is set only while it is still blank, so anything already configured is kept.
        if (StringUtils.isBlank(config.getUserAgent())) {
            config.setUserAgent(getUserAgentString());
        }
        if (StringUtils.isBlank(request.userLanguage())) {
            // Language is user.language joined by "-" to a region, falling back to user.country
            // when user.region is blank; "en" with country "US" gives "en-US".
            String region = System.getProperty("user.region");
            if (StringUtils.isBlank(region)) {
                region = System.getProperty("user.country");
            }
            request.userLanguage(System.getProperty("user.language") + "-" + region);
        }
        if (StringUtils.isBlank(request.documentEncoding())) {
            request.documentEncoding(System.getProperty("file.encoding"));
        }
    }

    private static String getUserAgentString() {
        // Produces "java" followed by each non-blank property prefixed with "/", as in
        // "java/<runtime version>/<vendor>/<vm>/<os>/<os version>/<arch>"; blank or missing
        // properties are left out without empty segments.
        StringBuilder sb = new StringBuilder();
        sb.append("java");
        appendProperty(sb, "java.runtime.version");
        appendProperty(sb, "java.specification.vendor");
        appendProperty(sb, "java.vm.name");
        appendProperty(sb, "os.name");
        appendProperty(sb, "os.version");
        appendProperty(sb, "os.arch");
        return sb.toString();
    }

    private static void appendProperty(StringBuilder sb, String property) {
        String value = System.getProperty(property);
        if (StringUtils.isNotBlank(value)) {
            sb.append("/").append(value);
        }
    }

    private static final String CATEGORY_STARTUP = "Startup";

    private static final String ACTION_MIRROR_SERVER_START = "MirrorServer Start";

    public static void startup(MirrorServer.ServerType serverType) {
        String os = getCdOsValue();
        String userType = getUserType();
        // Any server type other than Gui is reported as running as a plugin.
        String type = serverType == MirrorServer.ServerType.Gui ? CD_MIRROR_SERVER_TYPE_STANDALONE : CD_MIRROR_SERVER_TYPE_AS_PLUGIN;
        EventHit e = new EventHit(CATEGORY_STARTUP, ACTION_MIRROR_SERVER_START);
        e.customDimention(CD_MIRROR_SERVER_TYPE, type);
        e.customDimention(CD_OS, os);
        e.customDimention(CD_USER_TYPE, userType);
        postOrLogAsync(e);
    }


    private static final String CATEGORY_LICENSE = "License";
    private static final String ACTION_BUY_LINK_CLICKED = "buy link clicked";
    private static final String ACTION_LICENSE_ACTIVATION_SUCCESS = "license activated";
    private static final String ACTION_LICENSE_ACTIVATION_FAILURE = "license not activated";
    private static final String ACTION_LICENSE_CHECKED = "license checked";

    public static void licenseChecked(String result) {
        EventHit e = new EventHit(CATEGORY_LICENSE, ACTION_LICENSE_CHECKED, result, 0);
        postOrLogAsync(e);
    }

    private static final String CATEGORY_RESOURCE_PUSH = "Resource push";

    private static final String ACTION_INITIAL_PUSH = "Initial push";

    private static final String ACTION_PUSH = "Push";

    private static final String CATEGORY_TRIAL = "Trials";

    private static final String ACTION_START_TRIAL_FAILED = "Start-trial failed";

    private static final String ACTION_TRIAL_STARTED = "Trial started";

    private static final String ACTION_FIRST_RUN_FILE_CREATED = "First run file created";

    private static final String CATEGORY_USAGE_STATS = "Usage stats";

    private static final String ACTION_FULL_STATS_OPENED = "Full usage stats opened";

    private static final String ACTION_SINGLE_PUSH_TIME_SAVED = "Seconds saved single push";

    private static final String CATEGORY_SANDBOX = "Sandbox";

    private static final String ACTION_SANDBOX_COMPILED = "Source compiled";


    // custom dimensions
    private static final int CD_USER_TYPE = 1;
    /**
     * The int constants are custom dimension indexes passed to customDimention, and the strings
     * under each are the values sent for that dimension.
     */
    private static final String CD_USER_TYPE_PAID = "Paid";
    private static final String CD_USER_TYPE_TRIAL = "Trial";
    private static final String CD_USER_TYPE_EXTENDED_TRIAL = "Extended trial";

    private static final int CD_OS = 2;
    private static final String CD_OS_MAC = "OS X";
    private static final String CD_OS_WINDOWS = "Windows";
    private static final String CD_OS_LINUX = "Linux";
    private static final String CD_OS_UNKNOWN = "Unknown";

    private static final int CD_MIRROR_SERVER_TYPE = 3;
    private static final String CD_MIRROR_SERVER_TYPE_STANDALONE = "Standalone";
    private static final String CD_MIRROR_SERVER_TYPE_AS_PLUGIN = "ASPlugin";

    private static final int CD_CHANGE_TYPE = 4;
    private static final String CD_CHANGE_TYPE_RES = "Resource only";
    private static final String CD_CHANGE_TYPE_MIRROR = "Mirror only";
    private static final String CD_CHANGE_TYPE_DEX = "Dex only";
    private static final String CD_CHANGE_TYPE_SANDBOX_DEX = "Sandbox Dex only";
    private static final String CD_CHANGE_TYPE_MIXED = "Mixed";
    private static final String CD_CHANGE_TYPE_UNKNOWN = "Unknown";

    // custom metrics
    private static final int CM_NUM_DEVICES = 1;

    public static void sandboxJavaCompiled() {
        sandboxCompiled("Java");
    }

    public static void sandboxKotlinCompiled() {
        sandboxCompiled("Kotlin");
    }

    private static void sandboxCompiled(String type) {
        EventHit e = new EventHit(CATEGORY_SANDBOX, ACTION_SANDBOX_COMPILED, type, 0);
        postOrLogAsync(e);
    }

    public static void buyLicenseLinkClicked() {
        postOrLogAsync(new EventHit(CATEGORY_LICENSE, ACTION_BUY_LINK_CLICKED));
    }

    public static void licenseActivated() {
        postOrLogAsync(new EventHit(CATEGORY_LICENSE, ACTION_LICENSE_ACTIVATION_SUCCESS));
    }

    public static void invalidLicense() {
        postOrLogAsync(new EventHit(CATEGORY_LICENSE, ACTION_LICENSE_ACTIVATION_FAILURE));
    }

    public static void initialPush(int numDevices) {
        EventHit e = new EventHit(CATEGORY_RESOURCE_PUSH, ACTION_INITIAL_PUSH);
        // The device count is sent both as the event value and, as a string, in custom metric 1.
        e.eventValue(numDevices);
        e.customMetric(CM_NUM_DEVICES, String.valueOf(numDevices));
        postOrLogAsync(e);
    }

    public static void push(int numDevices, ChangeCombo combo) {
        EventHit e = new EventHit(CATEGORY_RESOURCE_PUSH, ACTION_PUSH);
        e.customDimention(CD_CHANGE_TYPE, changeType(combo));
        e.eventValue(numDevices);
        e.customMetric(CM_NUM_DEVICES, String.valueOf(numDevices));
        postOrLogAsync(e);
    }

    public static void trialCannotBeStarted(CannotStartTrialException ce) {
        EventHit event = new EventHit(CATEGORY_TRIAL, ACTION_START_TRIAL_FAILED);
        // Only the causes of the exception are described, not the exception itself, so an
        // exception with no cause gives an empty label.
        String causeChain = getCauseChainAndFirstStackFrame(ce);
        int maxLen = 250;
        // Labels of 250 characters or more are cut to their first 250 characters.
        if (causeChain.length() >= maxLen) {
            causeChain = causeChain.substring(0, maxLen);
        }
        event.eventLabel(causeChain);
        postOrLogAsync(event);
    }

    private static String getCauseChainAndFirstStackFrame(Throwable e) {
        Throwable cause = e.getCause();
        StringBuilder sb = new StringBuilder();
        // Each cause adds "SimpleName(message):class.method():line" from its top stack frame, with
        // later causes after "\n > "; a chain of IOException then EOFException gives
        // "IOException(...):...\n > EOFException(...):...".
        while(cause != null) {
            if (sb.length() > 0) {
                sb.append("\n > ");
            }
            sb.append(cause.getClass().getSimpleName()).append("(").append(cause.getMessage()).append("):");
            StackTraceElement[] stackTrace = cause.getStackTrace();
            // A cause with an empty stack trace contributes only its name and message.
            if (stackTrace.length > 0) {
                StackTraceElement se = stackTrace[0];
                sb.append(se.getClassName()).append('.').append(se.getMethodName()).append("()").append(':').append(se.getLineNumber());
            }
            cause = cause.getCause();
        }
        return sb.toString();
    }

    public static void trialStarted() {
        EventHit event = new EventHit(CATEGORY_TRIAL, ACTION_TRIAL_STARTED);
        postOrLogAsync(event);
    }

    public static void firstRunFileCreated() {
        EventHit event = new EventHit(CATEGORY_TRIAL, ACTION_FIRST_RUN_FILE_CREATED);
        postOrLogAsync(event);
    }

    public static void fullUsageStatsOpened() {
        EventHit event = new EventHit(CATEGORY_USAGE_STATS, ACTION_FULL_STATS_OPENED);
        postOrLogAsync(event);
    }

    private static String changeType(ChangeCombo combo) {
        // Mixed is decided before any single type, so a resource change plus a mirror change gives
        // "Mixed" rather than "Resource only".
        if (multiChangeTypes(combo)) {
            return CD_CHANGE_TYPE_MIXED;
        }
        if (combo.resChanged()) {
            return CD_CHANGE_TYPE_RES;
        }
        if (combo.mirrorChanged()) {
            return CD_CHANGE_TYPE_MIRROR;
        }
        if (combo.mainDexChanged()) {
            return CD_CHANGE_TYPE_DEX;
        }
        // Reached only when none of the other three flags is set; multiChangeTypes does not count
        // sandbox dex, so sandbox dex together with a resource change reports "Resource only".
        if (combo.sandboxDexChanged()) {
            return CD_CHANGE_TYPE_SANDBOX_DEX;
        }
        return CD_CHANGE_TYPE_UNKNOWN;
    }

    private static boolean multiChangeTypes(ChangeCombo combo) {
        boolean[] possibleChanges = new boolean[] {
                combo.resChanged(),
                combo.mirrorChanged(),
                combo.mainDexChanged()
        };
        boolean seenChange = false;
        // Returns true as soon as a second set flag is seen; {false, true, true} returns at the
        // third entry.
        for (boolean c : possibleChanges) {
            if (seenChange && c) {
                return true;
            }
            if (c) {
                seenChange = true;
            }
        }
        return false;
    }

    private static String getCdOsValue() {
        if (SystemUtils.IS_OS_MAC_OSX) {
            return CD_OS_MAC;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return CD_OS_WINDOWS;
        } else if (SystemUtils.IS_OS_LINUX) {
            return CD_OS_LINUX;
        }
        return CD_OS_UNKNOWN;
    }

    private static String getUserType() {
        User user = UserCheck.getUser();
        // Trial is checked before licensed, so a user reporting both counts as a trial.
        if (user.isTrialUser()) {
            return CD_USER_TYPE_TRIAL;
        }
        if (user.isLicensedUser()) {
            // a license that can expire counts as an extended trial
            return user.getAsLicensedUser().getExpiryInfo().canExpire ? CD_USER_TYPE_EXTENDED_TRIAL : CD_USER_TYPE_PAID;
        }
        // Any other kind of user is reported by its class's simple name.
        return user.getClass().getSimpleName();
    }


    private static void postOrLogAsync(GoogleAnalyticsRequest r) {
        // DEBUG is read from BuildConfig at class load; in debug builds nothing is sent and the
        // hit is only logged through Reporter.
        if (DEBUG) {
            logRequest(r);
        } else {
            GA.postAsync(r);
        }
    }

    private static void logRequest(GoogleAnalyticsRequest r) {
        new Reporter().i("Analytics:\n" + r.toString());
    }

    public static void timeSavedSingleShot(int savedSeconds) {
        EventHit e = new EventHit(CATEGORY_USAGE_STATS, ACTION_SINGLE_PUSH_TIME_SAVED);
        e.eventValue(savedSeconds);
        postOrLogAsync(e);
    }

}
