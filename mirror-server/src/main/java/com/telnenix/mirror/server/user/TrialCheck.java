package com.telnenix.mirror.server.user;

import com.google.common.base.Optional;
import com.telnenix.mirror.server.Analytics;
import com.telnenix.mirror.server.MLogger;
import com.telnenix.mirror.server.PathUtils;
import com.telnenix.mirror.server.Reporter;
import com.telnenix.mirror.server.api.ApiConnectionException;
import com.telnenix.mirror.server.api.MirrorApi;
import com.telnenix.mirror.server.api.Trial;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

/**
 * TrialCheck is responsible for checking and managing trial users.
 */
class TrialCheck {  
  private static final String FIRST_RUN_FILE_NAME = ".frd";
  private static final long MILLI_SECS_IN_A_DAY = 1 * 24 * 60 * 60 * 1000;
  private static final int TRIAL_DAYS = 31;
  private static final long MILLI_SECS_IN_TRIAL_DAYS = TRIAL_DAYS * MILLI_SECS_IN_A_DAY;

  
  /**
   * Returns the number of days left in the trial. A value of 0 or less
   * indicates that the trial has expired.
   * <p>
   * @throws IllegalStateException if the trial hasn't started. 
   */
  static int getDaysLeft() {
    Optional<Trial> trialOptional = checkTrial();
    if (trialOptional.isPresent()) {
      return trialOptional.get().daysLeft;
    } else {
      throw new IllegalStateException("Trial hasn't started yet!");
    }
  }

  /**
   * Checks whether there is a trial and what state it is in.
   *
   * @return The state of the trial, or absent if the trial hasn't started.
   */
  private static synchronized Optional<Trial> checkTrial() {
    Optional<Long> trialStartMillis = getTrialStartMillis();
    if (!trialStartMillis.isPresent()) {
      return Optional.absent();
    }

    // Check the time left
    final long currentTime = getCurrentTime();
    final long frd = trialStartMillis.get();
    final long msLeft = MILLI_SECS_IN_TRIAL_DAYS - (currentTime - frd);
    // If the current time is before the trial start, treat the trial as expired.
    final int daysLeft =
        (currentTime < frd) ?
            0 :
            (int) (msLeft / MILLI_SECS_IN_A_DAY);
    final Trial trial = new Trial(daysLeft, frd);
    return Optional.of(trial);
  }

  private static long getCurrentTime() {
    Optional<Long> currentMillis = MirrorApi.getCurrentTimeMillis();
    if (currentMillis.isPresent()) {
      return currentMillis.get();
    } else {
      return DateTime.now().getMillis();
    }
  }

  /** Returns the time in millis that the trial started or absent if it has not started. */
  private static Optional<Long> getTrialStartMillis() {
    File firstRun = firstRunFile();
    Scanner in = null;
    try {
      in = new Scanner(firstRun);
      if (in.hasNextLong()) {
        return Optional.of(in.nextLong());
      } else {
        // Corrupted file. Delete it and say the trial hasn't started.
        FileUtils.deleteQuietly(firstRun);
        return Optional.absent();
      }
    } catch (FileNotFoundException e) {
      return Optional.absent();
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  private static void createFirstRunFile(File firstRun, long currentTime) {
    try {
      FileUtils.write(firstRun, Long.toString(currentTime));
      Analytics.firstRunFileCreated();
    } catch (IOException e) {
      new MLogger(new Reporter()).logToFile("failed to start trial", e);
    }
  }

  private static File firstRunFile() {
    File configDir = PathUtils.getConfigDir(new Reporter());
    return new File(configDir, FIRST_RUN_FILE_NAME);
  }

  public static boolean hasTrialStarted() {
    return checkTrial().isPresent();
  }

  public static void startTrial(String name, String email, boolean shouldSubscribe) throws CannotStartTrialException {
    if (!hasTrialStarted()) {
      try {
        // Falls back to "Unknown" if no machine id is available
        String macShaDigest = "Unknown";
        try {
          macShaDigest = LicenseUtils.getMachineId();
        } catch (LicenseUtils.CannotGetIdException e) {
        }
        final Trial trial = MirrorApi.registerNewTrial(macShaDigest, name, email, shouldSubscribe);
        createFirstRunFile(firstRunFile(), trial.startMillis);
      } catch (ApiConnectionException e) {
        new MLogger(new Reporter()).logToFile("failed to start trial", e);
        throw new CannotStartTrialException(e);
      }
    }
  }
}
