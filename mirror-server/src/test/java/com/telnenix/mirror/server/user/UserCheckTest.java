/*
 * Checks UserCheck, LicenseCheck and TrialCheck against one MirrorApiStandIn that all tests share.
 * Each test points the user.home property at its own temporary folder and restores it afterwards.
 * The test that stops the server restarts it in finally, so later tests and stopApi still find it
 * running.
 */
package com.telnenix.mirror.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.telnenix.mirror.stubs.MirrorApiStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence and trial checks against the stand-in licence server, which always refuses.
 */
public class UserCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static MirrorApiStandIn sApi;
    private String mUserHome;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = new MirrorApiStandIn(3080, new java.io.File("target/api-data"), "1.0.0", 1);
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    @Before
    public void useFreshConfigDir() {
        // Saved so restoreConfigDir can put it back; otherwise later code in the same JVM would
        // keep using a folder that TemporaryFolder deletes.
        mUserHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restoreConfigDir() {
        System.setProperty("user.home", mUserHome);
    }

    @Test
    public void withNoLicenceAndNoTrialTheUserIsNewAndNotExpired() {
        User user = UserCheck.getInstance().getUserFresh();

        assertTrue(user.isNewUser());
        assertFalse(user.isExpired());
    }

    @Test
    public void aTrialCannotBeStarted() {
        try {
            // The AssertionError is not a CannotStartTrialException, so it escapes the catch and
            // fails the test if the trial starts.
            UserCheck.startTrial("Ann", "ann@example.com", false);
            throw new AssertionError("the trial started");
        } catch (CannotStartTrialException expected) {
            assertFalse(TrialCheck.hasTrialStarted());
        }
    }

    @Test
    public void aStoredLicenceThatTheServerRefusesMakesAnExpiredProblemUser() {
        LicenseCheck.storeLicense("ABCD-1234");
        assertEquals(Optional.of("ABCD-1234"), LicenseCheck.retrieveLicense());

        // MirrorApiStandIn answers 404 DoesntExist for every licence key, which must come back as
        // a LicenseDoesntExist problem user.
        User user = UserCheck.getInstance().getUserFresh();

        assertTrue(user.isProblemUser());
        assertEquals(ProblemUser.Problem.LicenseDoesntExist, user.getAsProblemUser().getProblem());
        assertTrue(user.isExpired());
        assertFalse(LicenseCheck.getExpiryInfo("ABCD-1234").isPresent());
    }

    @Test
    public void aStoredLicenceIsKeptWhenTheServerCannotBeReached() {
        LicenseCheck.storeLicense("ABCD-1234");
        // With the server down, the stored licence must still count as valid and unexpired.
        sApi.stop();
        try {
            User user = UserCheck.getInstance().getUserFresh();

            assertTrue(user.isLicensedUser());
            assertFalse(user.isExpired());
        } finally {
            startApiAgain();
        }
    }

    /**
     * Wraps the checked exception because it is called from a finally block in a test method
     * without a throws clause; it replaces sApi with a new instance, which stopApi then stops.
     */
    private static void startApiAgain() {
        try {
            startApi();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
