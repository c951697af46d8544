/*
 * Bundles the build-tools version, plugin path, reporter and optional Gradle invoker into one
 * object whose final fields are set once by the constructor.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.util.Optional;

/**
 * Simple holder class for plugin options.
 */
public class PluginOptions {

  public final String buildToolsVersion;
  public final String pluginPath;
  public final Reporter reporter;
  public final Optional<MirrorGradleInvoker> invoker;

  public PluginOptions(String buildToolsVersion, String pluginPath, Reporter reporter,
      Optional<MirrorGradleInvoker> invoker) {
    this.buildToolsVersion = buildToolsVersion;
    this.pluginPath = pluginPath;
    this.reporter = reporter;
    this.invoker = invoker;
  }
}
