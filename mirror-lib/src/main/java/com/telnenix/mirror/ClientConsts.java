package com.telnenix.mirror;

/**
 * Constants to be used by a client. Avoid bringing in any dependencies here.
 *
 */
public class ClientConsts {
  /**
   * App package name
   */
  public static final String PACKAGE_NAME = "com.telnenix.mirror.bundled";

  /**
   * Name of main activity
   */
  public static final String MAIN_ACTIVITY = "com.telnenix.mirror.ScreenListActivity";

  /**
   * Default connection port
   */
  public static final int DEFAULT_CONNECTION_PORT_ON_DEVICE = 9193;

  /**
   * Name of intent extra that specifies server IPs
   */
  public static final String EXTRA_SERVER_IPS = "serverIp";

  /**
   * Name of intent extra that specifies server port
   */
  public static final String EXTRA_SERVER_PORT = "serverPort";

}
