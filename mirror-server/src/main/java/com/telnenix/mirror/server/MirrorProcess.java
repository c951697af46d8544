package com.telnenix.mirror.server;

/**
 * Categorical types of Mirror processes, and the associated
 * human-readable message.
 */
public enum MirrorProcess {
  /**
   * Each constant's message is the human-readable text for that process.
   */
  RELOAD_CUSTOM_VIEWS("Reloading custom views"),
  PREPARING_AND_SENDING_PACKS("Preparing and sending preview"),
  PREPARING_SANDBOX_DEX("Preparing sandbox dex");

  /** The human-readable message */
  public final String message;

  MirrorProcess(String msg){
    this.message = msg;
  }
}
