package com.telnenix.mirror.server;

/**
 * Helper class to make web-links that go to various Mirror pages.
 * Adds a ref query to the links.
 */
public class MirrorWebsite {


  /**
   * Every link except the start-trial tutorial and the shortened link carries this ref query.
   */
  private static final String REF_FROM_MIRROR = "?ref=from-mirror";

  public static final String SHOP = "https://secure.vendor.example/buy" + REF_FROM_MIRROR;

  public static final String CHANGE_LOG =
      "http://vendor.example/mirror-downloads" + REF_FROM_MIRROR;


  public static final String TUTORIAL =
    "http://vendor.example/mirror-tutorial" + REF_FROM_MIRROR;

  /**
   * This is the same page as TUTORIAL, but with its own ref value instead of REF_FROM_MIRROR.
   */
  public static final String TUTORIAL_ON_START_TRIAL =
    "http://vendor.example/mirror-tutorial" + "?ref=start-trial";

  public static final String DOWNLOADS =
    "http://vendor.example/mirror-downloads" + REF_FROM_MIRROR;

  public static final String GPLUS =
    "http://bit.ly/mirror_gplus";
}
