package com.telnenix.mirror.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a Gradle task or a combination of tasks, summarized into a set
 * of {@link    Kind}s.
 *
 */
public class GradleTask {
  private final Set<Kind> mKinds;
  private final String mLabel;

  // Take a set so it can contain a combination of tasks (eg. buildApk uberTask).
  private GradleTask(Set<Kind> kinds, String label) {
    mKinds = Collections.unmodifiableSet(kinds);
    mLabel = label;
  }

  /**
   * Tasks are classified by name prefix and suffix, and one name can add several kinds. Names that
   * match no rule add nothing, so Other is never produced here. For example, processDebugManifest
   * gives ProcessManifest and assembleDebug gives BuildApk.
   */
  public static GradleTask from(Collection<String> taskShortNames) {
    Set<Kind> kinds = new HashSet<Kind>();
    for (String task : taskShortNames) {
      if (task.startsWith("dex")) {
        kinds.add(Kind.Dex);
      }
      if (task.startsWith("process") && task.endsWith("Manifest")) {
        kinds.add(Kind.ProcessManifest);
      }
      if (task.startsWith("merge") && task.endsWith("Resources")) {
        kinds.add(Kind.MergeResources);
      }
      if (task.startsWith("assemble") || task.startsWith("build")) {
        kinds.add(Kind.BuildApk);
      }
    }
    // For example, [dexDebug,assembleDebug].
    String label = "[" + StringUtils.join(taskShortNames, ",") + "]";
    return new GradleTask(kinds, label);
  }

  public boolean has(Kind kind) {
    return mKinds.contains(kind);
  }

  @Override
  public String toString() {
    return mLabel;
  }

  public enum Kind {
    Dex, ProcessManifest, MergeResources, BuildApk, Other
  }
}
