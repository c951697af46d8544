/*
 * User kind that is never expired and compares equal to any other NewUser.
 */
package com.telnenix.mirror.server.user;

public class NewUser extends User {

  @Override
  public boolean isExpired() {
    return false;
  }

}
