/*
 * User kind that records why its license failed. It is always reported as expired.
 */
package com.telnenix.mirror.server.user;

public class ProblemUser extends User {
  public enum Problem {
    LicenseDoesntExist,
    TooManyMacs,
  }

  private final Problem mProblem;

  public ProblemUser(Problem problem) {
    mProblem = problem;
  }

  public Problem getProblem() {
    return mProblem;
  }

  @Override
  public boolean isExpired() {
    // A user with a license problem is always treated as expired.
    return true;
  }

  @Override
  public int hashCode() {
    return super.hashCode() + mProblem.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // The class check in super.equals runs first, so the cast is reached only for another
    // ProblemUser.
    return super.equals(obj) && ((ProblemUser) obj).mProblem.equals(mProblem);
  }
}
