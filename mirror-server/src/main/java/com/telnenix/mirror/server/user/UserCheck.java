/*
 * Keeps a cached user status, either licensed, trial, new or problem, so callers can read it
 * without a license or trial check on each request. A refresh runs on a daemon thread: it builds a
 * fresh user from the stored license key, or from trial state if there is no key, and replaces the
 * cache only when the result differs. It then tells the callback, if one was given. Polling adds
 * daily timer tasks at fixed hours that each start that same refresh. Cache reads and writes lock
 * the singleton instance, while timer creation locks the static singleton lock.
 */
package com.telnenix.mirror.server.user;

import com.google.common.base.Optional;
import com.telnenix.mirror.server.MLogger;
import com.telnenix.mirror.server.Reporter;
import com.telnenix.mirror.server.StdoutLog;
import com.telnenix.mirror.server.api.LicenseExpiry;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * Caching wrapper around {@link LicenseCheck} and {@link TrialCheck}.
 */
public class UserCheck {

    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000, the repeat period for each daily
     * task.
     */
    public static final long MILLIS_IN_A_DAY = 86400000L;
    private static Object sSingletonLock = new Object();
    private static UserCheck sInstance;

    /**
     * Avoids checking the license on each request.
     */
    private User mCachedUser = new LicensedUser("UNKNOWN_LICENSE_KEY", LicenseExpiry.noExpiry());

    private Timer mTimer;

    public interface Callback {
        void onUserCacheChanged(User newUser);
    }

    UserCheck() {}

    /**
     * This populates the internal cache and starts polling every day at certain times.
     */
    public static void initAndSchedulePolling(final Callback callback) {
        final UserCheck ucheck = getInstance();
        ucheck.refreshUserCacheAsync(callback);

        // Each of hours 10, 15 and 21 gets its own daily task, in addition to the immediate
        // refresh above.
        ucheck.scheduleRefreshUserCacheAsyncAt(callback, 10, 15, 21);
    }

    /**
     * Uses cached version for faster retrieval.
     */
    public static User getUser() {
        return getInstance().getCachedUser();
    }

    public static void startTrial(String firstName, String email, boolean acceptMarketing)
            throws CannotStartTrialException {
        TrialCheck.startTrial(firstName, email, acceptMarketing);
        // TrialCheck.startTrial runs first, so if it throws, no refresh starts. Otherwise the
        // cache catches up once the background thread finishes, not before this method returns.
        UserCheck.getInstance().refreshUserCacheAsync();
    }

    /**
     * Thread-safe lazy singleton.
     */
    static UserCheck getInstance() {
        synchronized (sSingletonLock) {
            if (sInstance == null) {
                sInstance = new UserCheck();
            }
            return sInstance;
        }
    }

    /**
     * Schedules a refresh every day at each of the given hours.
     */
    private void scheduleRefreshUserCacheAsyncAt(final Callback callback, int... hoursOfDay) {
        synchronized (sSingletonLock) {
            if (mTimer == null) {
                // A daemon timer thread does not keep the JVM alive at shutdown.
                mTimer = new Timer(true);
            }
        }

        // Start time is today at the given hour, with minutes and seconds zeroed. At 16:30, hour
        // 15 has passed and first runs tomorrow at 15:00, while hour 21 first runs today.
        for (int h : hoursOfDay) {
            // Schedule the timer once a day.
            DateTime firstTime = DateTime.now().withHourOfDay(h).withMinuteOfHour(0).withSecondOfMinute(0);

            // If the hour has already passed today, start tomorrow.
            if (firstTime.isBeforeNow()) {
                firstTime = firstTime.plusDays(1);
            }

            // The task captures this hour and the callback, so every scheduled run notifies the
            // same callback.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    StdoutLog.d("Starting scheduled user refresh at %d:00", h);
                    refreshUserCacheAsync(callback);
                }
            };

            // Repeat every 24 hours.
            mTimer.scheduleAtFixedRate(task, firstTime.toDate(), MILLIS_IN_A_DAY);
        }
    }

    /**
     * Cached version.
     */
    synchronized User getCachedUser() {
        return mCachedUser;
    }

    synchronized void setCachedUser(User user) {
        mCachedUser = user;
    }

    void refreshUserCacheAsync() {
        refreshUserCacheAsync(null);
    }

    void refreshUserCacheAsync(final Callback callback) {
        Thread t = new Thread("RefreshUserCache") {
            @Override
            public void run() {
                // Any Throwable is caught and logged, so a failed refresh ends the thread quietly
                // and leaves the cache as it was.
                try {
                    refreshUserCache(callback);
                } catch (Throwable e) {
                    new MLogger(new Reporter()).logToFile("Failed to retrieve user status", e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void refreshUserCache(Callback callback) {
        Optional<User> user = tryGetUserFresh();
        if (user.isPresent()) {
            User u = user.get();
            User oldCached = getCachedUser();
            // Only a result that is unequal by User.equals replaces the cache and notifies, so
            // repeated identical polls fire no callback.
            if (!u.equals(oldCached)) {
                setCachedUser(u);
                // A null callback, as from startTrial, updates the cache silently.
                if (callback != null) {
                    callback.onUserCacheChanged(u);
                }
            }
        }
    }

    private Optional<User> tryGetUserFresh() {
        try {
            return Optional.of(getUserFresh());
        } catch (final Throwable e) {
            new MLogger(new Reporter()).logToFile("Failed to getUserFresh", e);
            // Absent means the caller keeps the previous cached user rather than clearing it.
            return Optional.absent();
        }
    }

    /**
     * Fresh version, bypassing the cache.
     */
    User getUserFresh() {
        // A stored license key takes precedence, so trial state is consulted only when no key is
        // stored.
        Optional<String> licenseKey = LicenseCheck.retrieveLicense();
        if (licenseKey.isPresent()) {
            return getLicensedUser(licenseKey.get());
        }
        return getNewOrTrialUser();
    }

    /**
     * User that has a stored license key.
     */
    private User getLicensedUser(String licenseKey) {
        LicenseCheck.Result result = LicenseCheck.tryLicense(licenseKey);

        switch (result) {
            case Valid:
                Optional<LicenseExpiry> exp = LicenseCheck.getExpiryInfo(licenseKey);
                // A Valid result without expiry info is reported as a LicenseDoesntExist problem.
                return exp.isPresent() ?
                        new LicensedUser(licenseKey, exp.get()) :
                        new ProblemUser(ProblemUser.Problem.LicenseDoesntExist);
            case DoesntExist:
                return new ProblemUser(ProblemUser.Problem.LicenseDoesntExist);
            case TooManyMacs:
                return new ProblemUser(ProblemUser.Problem.TooManyMacs);
            case Unknown:
                // License state couldn't be determined; treat the user as licensed.
                return new LicensedUser(licenseKey, LicenseExpiry.noExpiry());
            default:
                // Any result not handled above throws, and the refresh thread catches and logs it.
                throw new IllegalStateException("Unimplemented license check result: " + result);
        }
    }

    /**
     * User that may or may not have started a trial.
     */
    private User getNewOrTrialUser() {
        // Without a started trial the user is new; the days left are read only after a trial has
        // started.
        if (TrialCheck.hasTrialStarted()) {
            int trialDaysLeft = TrialCheck.getDaysLeft();
            return new TrialUser(trialDaysLeft);
        }
        return new NewUser();
    }

}
