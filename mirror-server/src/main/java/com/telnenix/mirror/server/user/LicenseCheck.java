package com.telnenix.mirror.server.user;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telnenix.mirror.server.ErrorResponse;
import com.telnenix.mirror.server.MLogger;
import com.telnenix.mirror.server.PathUtils;
import com.telnenix.mirror.server.Reporter;
import com.telnenix.mirror.server.api.ApiConnectionException;
import com.telnenix.mirror.server.api.LicenseExpiry;
import com.telnenix.mirror.server.api.MirrorApi;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * LicenseCheck is responsible for checking and managing licensed users.
 */
public class LicenseCheck {
  private static final String LICENSE_FILE_NAME = ".ls";

  private static final Gson GSON;

  static {
    GsonBuilder gb = new GsonBuilder();
    gb.registerTypeAdapter(LicenseExpiry.class, new LicenseExpiry.LicenseExpiryDeserializer());
    gb.registerTypeAdapter(ErrorResponse.class, new ErrorResponse.ErrorResponseDeserializer());
    GSON = gb.create();
  }

  /**
   * Returns the stored license key, or absent if none could be read.
   */
  public static Optional<String> retrieveLicense() {
    LicenseStore store = getLicenseStore();
    return store.retrieveLicense();
  }

  /**
   * Stores the given license key and sets the cached user to a licensed user with this key.
   */
  public static void storeLicense(String licenseKey) {
    LicenseStore store = getLicenseStore();
    store.storeLicense(licenseKey);
    User user = new LicensedUser(licenseKey, LicenseExpiry.noExpiry());
    UserCheck.getInstance().setCachedUser(user);
    UserCheck.getInstance().refreshUserCacheAsync();
  }

  private static LicenseStore getLicenseStore() {
    File configDir = PathUtils.getConfigDir(new Reporter());
    File storeFile = new File(configDir, LICENSE_FILE_NAME);
    return new LicenseStore(storeFile);
  }

  /** Gets the license expiry info by making a call to the license expiry api. */
  public static Optional<LicenseExpiry> getExpiryInfo(String licenseKey) {
    try {
      HttpResponse res = MirrorApi.getLicenseExpiry(licenseKey);
      int status = res.getStatusLine().getStatusCode();
      if (status == 200) {
        String body = EntityUtils.toString(res.getEntity());
        return Optional.of(GSON.fromJson(body, LicenseExpiry.class));
      } else if (status == 404) {
        return Optional.absent();
      } else {
        return Optional.of(LicenseExpiry.noExpiry());
      }
    } catch (ApiConnectionException e) {
      // Best effort only. If this fails, just return noExpiry info.
      new MLogger(new Reporter()).logToFile("failed to get license expiry info", e);
      return Optional.of(LicenseExpiry.noExpiry());
    } catch (IOException e) {
      // Best effort only. If this fails, just return noExpiry info.
      new MLogger(new Reporter()).logToFile("failed to get license expiry info", e);
      return Optional.of(LicenseExpiry.noExpiry());
    }
  }

  public enum Result {
    Valid,
    DoesntExist,
    TooManyMacs,
    Unknown,
  }

  /** Registers the current machine id with the license. */
  public static Result tryLicense(String licenseKey) {
    Result res;
    try {
      String myMac = LicenseUtils.getMachineId();
      HttpResponse response = MirrorApi.useMacWithLicense(licenseKey, myMac);
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode == 200) {
        res = Result.Valid;
      } else {
        res = parseErrorResult(response);
      }
    } catch (ApiConnectionException e) {
      new MLogger(new Reporter()).logToFile("failed to try license", e);
      res = Result.Unknown;
    } catch (LicenseUtils.CannotGetIdException e) {
      new MLogger(new Reporter()).logToFile("cannot get Mac addr", e);
      res = Result.Unknown;
    }
    return res;
  }

  private static Result parseErrorResult(HttpResponse response) {
    try {
      String body = EntityUtils.toString(response.getEntity());
      ErrorResponse err = GSON.fromJson(body, ErrorResponse.class);
      // An empty body or a missing name gives no known error.
      if (err == null || err.name == null) {
        return Result.Unknown;
      }
      String name = err.name;
      if (name.equals("DoesntExist")) {
        return Result.DoesntExist;
      } else if (name.equals("TooManyMacs")) {
        return Result.TooManyMacs;
      }
      return Result.Unknown;
    } catch (IOException e) {
      return Result.Unknown;
    } catch (JsonParseException e) {
      return Result.Unknown;
    }
  }

  /**
   * Same as {@link #tryLicense(String)} except that it runs on a new thread and reports the
   * result to the callback.
   */
  public static void tryLicense(final String licenseKey, final Callback callback) {
    new Thread() {
      @Override
      public void run() {
        Result result = tryLicense(licenseKey);
        callback.onFinish(result);
      }
    }.start();
  }

  public interface Callback {
    void onFinish(Result result);
  }
}
