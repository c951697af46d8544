/*
 * Holds, as public final fields, the settings a mirror session is built from: SDK and project
 * locations, the manifest path, the dex manager, ordered sets of plain and exploded asset and
 * resource paths, screen directory settings, optional sandbox settings and a reporter. Two
 * constructors fill every field. Values are stored exactly as passed, so the sets stay the
 * caller's objects and later changes to them show through here.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.server.dex.DexManager;
import com.telnenix.mirror.util.Optional;

import java.util.LinkedHashSet;

/**
 * Option to determine some file locations and behaviour
 */
public class MirrorOptions {
    public final DexManager dexManager;
    public final String androidHome;
    public final String projectId;
    public final String projectPath;
    public final String manifestPath;
    /**
     * The compileSdkVersion of the project (e.g. "21"), or absent if it is not known.
     */
    public final Optional<String> compileSdkVersion;
    /**
     * LinkedHashSet keeps paths in insertion order, so code iterating these sets sees them in the
     * order the caller added them.
     */
    public final LinkedHashSet<String> assetsPaths;
    public final LinkedHashSet<String> explodedAssetsPaths;
    public final LinkedHashSet<String> resPaths;
    public final LinkedHashSet<String> explodedResPaths;
    public final ScreenDirConfig screenDirConfig;
    public final Optional<SandboxOptions> sandboxOptions;
    public final Reporter reporter;

    /**
     * Full form: every field, including the reporter and compileSdkVersion, comes from the caller,
     * and nothing is checked or copied.
     */
    public MirrorOptions(String androidHome,
                         String projectId,
                         String projectPath,
                         String manifestPath,
                         Optional<String> compileSdkVersion,
                         DexManager dexManager,
                         LinkedHashSet<String> assetsPaths,
                         LinkedHashSet<String> explodedAssetsPaths,
                         LinkedHashSet<String> resPaths,
                         LinkedHashSet<String> explodedResPaths,
                         ScreenDirConfig screenDirConfig,
                         Optional<SandboxOptions> sandboxOptions,
                         Reporter reporter) {
        this.projectId = projectId;
        this.androidHome = androidHome;
        this.projectPath = projectPath;
        this.manifestPath = manifestPath;
        this.compileSdkVersion = compileSdkVersion;
        this.dexManager = dexManager;
        this.assetsPaths = assetsPaths;
        this.explodedAssetsPaths = explodedAssetsPaths;
        this.resPaths = resPaths;
        this.explodedResPaths = explodedResPaths;
        this.screenDirConfig = screenDirConfig;
        this.sandboxOptions = sandboxOptions;
        this.reporter = reporter;
    }

    /**
     * Shorter form without a reporter or compileSdkVersion; its eleven parameters keep the same
     * relative order as the full constructor's.
     */
    public MirrorOptions(
            String androidHome,
            String projectId,
            String projectPath,
            String manifestPath,
            DexManager dexManager,
            LinkedHashSet<String> assetsPaths,
            LinkedHashSet<String> explodedAssetsPaths,
            LinkedHashSet<String> resPaths,
            LinkedHashSet<String> explodedResPaths,
            ScreenDirConfig screenDirConfig,
            Optional<SandboxOptions> sandboxOptions) {
        this.projectId = projectId;
        this.androidHome = androidHome;
        this.projectPath = projectPath;
        this.manifestPath = manifestPath;
        this.dexManager = dexManager;
        this.assetsPaths = assetsPaths;
        this.explodedAssetsPaths = explodedAssetsPaths;
        this.resPaths = resPaths;
        this.explodedResPaths = explodedResPaths;
        this.screenDirConfig = screenDirConfig;
        this.sandboxOptions = sandboxOptions;
        // With no reporter passed in, each instance built here gets its own new Reporter.
        reporter = new Reporter();
        // No SDK version is known on this path, so it is recorded as absent rather than left null.
        compileSdkVersion = Optional.absent();
    }

}
