/*
 * Declares the Gradle steps the mirror server calls: locating merged output and running merges.
 */
package com.telnenix.mirror.server;

import java.io.File;

public interface MirrorGradleInvoker {
    File getMergeResourceDir();
    File getSourceManifest();
    void mergeManifest();
    boolean mergeResources();
}
