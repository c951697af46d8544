/*
 * User kind that carries a license key and its expiry info. isExpired and isExtendedTrialUser are
 * read directly from the LicenseExpiry flags.
 */
package com.telnenix.mirror.server.user;

import com.telnenix.mirror.server.api.LicenseExpiry;

public class LicensedUser extends User {
  private final String mLicenseKey;
  private final LicenseExpiry mExpiry;

  public LicensedUser(String licenseKey, LicenseExpiry expiry) {
    // Rejecting nulls here lets hashCode, equals and the accessors dereference both fields without
    // checks.
    if (licenseKey == null || expiry == null) {
      throw new IllegalArgumentException("licenseKey=" + licenseKey + " expiry=" + expiry);
    }
    mLicenseKey = licenseKey;
    mExpiry = expiry;
  }

  public String getLicenseKey() {
    return mLicenseKey;
  }

  public LicenseExpiry getExpiryInfo() {
    return mExpiry;
  }

  @Override
  public boolean isExpired() {
    return mExpiry.isExpired;
  }

  /** Returns true if the user's license can expire, false otherwise. */
  public boolean isExtendedTrialUser() {
    return mExpiry.canExpire;
  }

  @Override
  public int hashCode() {
    return super.hashCode() + mExpiry.hashCode() + mLicenseKey.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // super.equals first confirms that both objects have the same runtime class, and
    // short-circuiting means the casts are reached only after that passes.
    return super.equals(obj)
        && ((LicensedUser) obj).mExpiry.equals(mExpiry)
        && ((LicensedUser) obj).mLicenseKey.equals(mLicenseKey);
  }
}
