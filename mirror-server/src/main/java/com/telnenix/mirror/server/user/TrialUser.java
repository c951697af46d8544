/*
 * User kind holding the trial's days left. It is expired at zero or below, so daysLeft 0 or -3
 * both count as expired.
 */
package com.telnenix.mirror.server.user;

public class TrialUser extends User {
  public final int daysLeft;

  public TrialUser(int daysLeft) {
    this.daysLeft = daysLeft;
  }

  @Override
  public boolean isExpired() {
    return daysLeft <= 0;
  }

  @Override
  public int hashCode() {
    return super.hashCode() + daysLeft;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj) && ((TrialUser) obj).daysLeft == daysLeft;
  }
}
