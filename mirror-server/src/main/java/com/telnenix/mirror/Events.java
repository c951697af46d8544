/*
 * Provides a single shared Guava EventBus and the event classes posted on it, all of which extend
 * ProjectEvent so subscribers can tell which project an event belongs to. Each event is an
 * immutable holder whose public final fields are set once in its constructor.
 */
package com.telnenix.mirror;

import com.google.common.eventbus.EventBus;
import com.telnenix.mirror.server.GradleTask;
import com.telnenix.mirror.server.MirrorProcess;
import com.telnenix.mirror.util.Optional;

public class Events {
  /**
   * Stays null until the first getEventBus call creates it; every later call returns that same
   * instance.
   */
  private static EventBus sEventBus;

  public static EventBus getEventBus() {
    if (null == sEventBus) {
      sEventBus = new EventBus();
    }

    return sEventBus;
  }

  /**
   * Base of every event here; projectId is fixed at construction and is the only field shared by
   * all subclasses.
   */
  public static abstract class ProjectEvent {
    public final String projectId;

    public ProjectEvent(String projectId) {
      this.projectId = projectId;
    }
  }

  public static class CopyDexFinishedEvent extends ProjectEvent {

    public final boolean successful;

    public CopyDexFinishedEvent(String projectId, boolean successful) {
      super(projectId);
      this.successful = successful;
    }
  }

  public static class GradleTaskFinished extends ProjectEvent {

    public final GradleTask gradleTask;
    public final boolean buildSuccessful;
    /**
     * Optional because the duration may be absent, unlike PackDelivered, where totalMillis is a
     * plain long.
     */
    public final Optional<Long> totalMillis;

    public GradleTaskFinished(String projectId, GradleTask gradleTask, boolean buildSuccessful,
        Optional<Long> totalMillis) {
      super(projectId);
      this.gradleTask = gradleTask;
      this.buildSuccessful = buildSuccessful;
      this.totalMillis = totalMillis;
    }
  }

  public static class PackDelivered extends ProjectEvent {

    public final String label;
    public final long totalMillis;

    public PackDelivered(String projectId, String eventLabel, long totalMillis) {
      super(projectId);
      this.label = eventLabel;
      this.totalMillis = totalMillis;
    }
  }

  public static class MirrorProcessStarted extends ProjectEvent {

    public final MirrorProcess process;

    public MirrorProcessStarted(String projectId, MirrorProcess process) {
      super(projectId);
      this.process = process;
    }
  }

  public static class MirrorProcessFinished extends ProjectEvent {

    public final MirrorProcess process;

    public MirrorProcessFinished(String projectId, MirrorProcess process) {
      super(projectId);
      this.process = process;
    }
  }

}
