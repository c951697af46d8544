/*
 * Abstract base for the user kinds. It provides instanceof tests, unchecked casts and class-based
 * equality.
 */
package com.telnenix.mirror.server.user;

/**
 * A user. Users of the same class are equal by default.
 */
public abstract class User {
  public boolean isLicensedUser() {
    return this instanceof LicensedUser;
  }

  /**
   * The getAs methods throw ClassCastException for the wrong kind, so call the matching is method
   * first.
   */
  public LicensedUser getAsLicensedUser() {
    return (LicensedUser) this;
  }

  public boolean isTrialUser() {
    return this instanceof TrialUser;
  }

  public TrialUser getAsTrialUser() {
    return (TrialUser) this;
  }

  public boolean isProblemUser() {
    return this instanceof ProblemUser;
  }

  public ProblemUser getAsProblemUser() {
    return (ProblemUser) this;
  }

  public boolean isNewUser() {
    return this instanceof NewUser;
  }

  public NewUser getAsNewUser() {
    return (NewUser) this;
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    // Equality uses the exact runtime class, so subclasses add field comparisons after this check,
    // which also guarantees that their casts succeed.
    return getClass().equals(obj.getClass());
  }

  public abstract boolean isExpired();
}
