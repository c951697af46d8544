/*
 * Models a license's expiry as one of three states and derives from it the canExpire and isExpired
 * flags and, for a dated expiry, the whole days remaining. The private constructor is reached only
 * through the expired, noExpiry and willExpire factories, so only WillExpire carries an expiry
 * date. The nested Gson deserializer picks the factory from the JSON "expiryState" text. Equality
 * compares state, flags, date and days left together.
 */
package com.telnenix.mirror.server.api;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * A relatively immutable class that represents the expiry state of a Mirror License.
 */
public class LicenseExpiry {

  public enum State {
    /**
     * This Mirror License will not expire.
     */
    NoExpiry,
    /**
     * This Mirror License will expire but hasn't.
     */
    WillExpire,
    /**
     * This Mirror License has expired.
     */
    Expired,
  }

  /**
   * All five fields are set once in the constructor; the two booleans and daysLeft are derived
   * from state and expiryDate.
   */
  public final State state;
  public final boolean canExpire;
  public final boolean isExpired;
  public final Optional<Date> expiryDate;
  public final Optional<Integer> daysLeft;

  private LicenseExpiry(State state, Optional<Date> expiryDate) {
    this.state = state;
    this.expiryDate = expiryDate;

    if (expiryDate.isPresent()) {
      Date date = expiryDate.get();
      // Days.daysBetween counts whole days from now, truncating: 36 hours ahead gives 1, and a
      // date already past gives a negative count. The value is fixed at construction time, so it
      // does not shrink as the object ages.
      int days = Days.daysBetween(DateTime.now(), new DateTime(date)).getDays();
      this.daysLeft = Optional.of(days);
    } else {
      this.daysLeft = Optional.absent();
    }

    switch (state) {
      case NoExpiry:
        this.canExpire = false;
        this.isExpired = false;
        break;
      case WillExpire:
        this.canExpire = true;
        this.isExpired = false;
        break;
      case Expired:
        this.canExpire = true;
        this.isExpired = true;
        break;
      // Unreachable for the three current constants; it makes the compiler accept that both final
      // booleans are assigned on every path.
      default:
        throw new IllegalStateException("Invalid enum value for LicenseExpiry.State: "+state.name());
    }
  }

  public static LicenseExpiry expired() {
    return new LicenseExpiry(State.Expired, Optional.<Date>absent());
  }

  public static LicenseExpiry noExpiry() {
    return new LicenseExpiry(State.NoExpiry, Optional.<Date>absent());
  }

  public static LicenseExpiry willExpire(Date expiryDate) {
    return new LicenseExpiry(State.WillExpire, Optional.of(expiryDate));
  }

  @Override
  public String toString() {
    // Only WillExpire reaches expiryDate.get(), and only willExpire supplies a present date, so
    // the get cannot find it absent.
    switch (state) {
      case NoExpiry:
        return "No expiry";
      case WillExpire:
        return "Will expire: "+expiryDate.get();
      case Expired:
        return "Expired";
      default:
        throw new IllegalStateException("Invalid enum value for LicenseExpiry.State: "+state.name());
    }
  }

  @Override
  public int hashCode() {
    // Objects with an expiry date mix daysLeft into the hash; for example WillExpire with 5 days
    // left hashes to the state's hash plus 15.
    return state.hashCode() + (daysLeft.isPresent() ? daysLeft.get() + 10 : 0);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof LicenseExpiry)) {
      return false;
    }
    LicenseExpiry other = (LicenseExpiry) obj;
    // Because daysLeft is compared, two WillExpire objects for the same date built on different
    // days are not equal.
    return state.equals(other.state)
        && canExpire == other.canExpire
        && isExpired == other.isExpired
        && daysLeft.equals(other.daysLeft)
        && expiryDate.equals(other.expiryDate);
  }

  public static class LicenseExpiryDeserializer implements JsonDeserializer<LicenseExpiry> {

    @Override
    public LicenseExpiry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      JsonObject o = json.getAsJsonObject();

      // Without "expiryState" the state cannot be chosen, so parsing stops here with a
      // JsonParseException.
      if (!o.has("expiryState")) {
        throw new JsonParseException("Couldn't parse LicenseExpiry: no \"expiryState\" field");
      }

      // The match is exact and case-sensitive; any other text falls through to the "Unknown expiry
      // state" exception below.
      String stateStr = o.get("expiryState").getAsJsonPrimitive().getAsString();
      if (stateStr.equals("NoExpiry")) {
        return LicenseExpiry.noExpiry();
      } else if (stateStr.equals("Expired")) {
        return LicenseExpiry.expired();
      } else if (stateStr.equals("WillExpire")) {
        // The JSON "expiryDate" is in seconds since the epoch, while Date takes milliseconds, so
        // it is multiplied by 1000: 1500 becomes 1,500,000 ms. The long literal keeps the product
        // in long arithmetic.
        long expDateSeconds = o.get("expiryDate").getAsJsonPrimitive().getAsLong();
        Date expDate = new Date(expDateSeconds * 1000L);
        return LicenseExpiry.willExpire(expDate);
      }

      throw new JsonParseException("Unknown expiry state: " + stateStr);
    }
  }
}
