/*
 * Holds the parts of an error report and turns them into form parameters for submission. Optional
 * fields go to the form through addOpt. The description that is sent is always built from the
 * build tag, the system info and the user's text when there is any.
 */
package com.telnenix.mirror.server;

import com.google.common.base.Optional;
import com.telnenix.mirror.server.api.FormParams;

public class ErrorReport {
  public final Optional<String> email;
  public final Optional<String> description;
  public final String errorLog;
  public final Optional<String> mirrorConsole;
  public final VersionInfo version;
  public final String systemInfo;

  public ErrorReport(
          Optional<String> email,
          Optional<String> description,
          String errorLog,
          Optional<String> mirrorConsole,
          VersionInfo version,
          String systemInfo) {
    this.email = email;
    this.description = description;
    this.errorLog = errorLog;
    this.mirrorConsole = mirrorConsole;
    this.version = version;
    this.systemInfo = systemInfo;
  }

  /**
   * errorLog, description, versionCode and versionName are always added, while email and
   * mirrorConsole are passed as Optionals to addOpt.
   */
  public FormParams getFormParams() {
    FormParams params = new FormParams();
    params.add("errorLog", errorLog);
    params.addOpt("email", email);
    params.add("description", composeDescription());
    params.addOpt("mirrorConsole", mirrorConsole);
    params.add("versionCode", String.valueOf(version.versionCode));
    params.add("versionName", version.versionName);

    return params;
  }

  /**
   * Example: build tag T, systemInfo "OS: Linux" and description "crash" give "Build tag: T\nOS:
   * Linux\n\ncrash". With no description the text ends right after systemInfo, with no trailing
   * newline.
   */
  private String composeDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("Build tag: ").append(BuildConfig.getBuildTag()).append("\n");
    sb.append(systemInfo);
    if (description.isPresent()) {
      sb.append("\n\n").append(description.get());
    }
    return sb.toString();
  }

}
