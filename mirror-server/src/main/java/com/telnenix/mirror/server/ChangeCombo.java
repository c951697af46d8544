/*
 * Records which kinds of project change have been seen, with one flag per ChangeType, set by
 * chained setChange calls and read back through the query methods. Flags are only ever set to
 * true, so a combo accumulates changes and is never reset. resChanged() is broad and counts
 * resources, assets, manifest, merged resources and Mirror resources, while originalResChanged()
 * reports only the Resource flag.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.annotation.Keep;

/**
 * See {@link #setChange(ChangeType)}
 */
public class ChangeCombo {
    private boolean resChanged = false;
    private boolean mainDexChanged = false;
    private boolean mirrorResChanged = false;
    private boolean mirrorChanged = false;
    private boolean assetsChanged = false;
    private boolean manifestChanged = false;
    private boolean mergedResChanged = false;
    private boolean mPngChanged;
    private boolean mSandboxDexChanged;

    /**
     * Returns this so calls can be chained. A null type changes nothing. The final else branch
     * catches every type not tested above, which among the enum's values is only MirrorRes.
     */
    public ChangeCombo setChange(ChangeType type) {
        if (type == null) {
            return this;
        }
        if (type == ChangeType.MainDex) {
            this.mainDexChanged = true;
        } else if (type == ChangeType.SandboxDex) {
            this.mSandboxDexChanged = true;
        } else if (type == ChangeType.Mirror) {
            this.mirrorChanged = true;
        } else if (type == ChangeType.Resource) {
            this.resChanged = true;
        } else if (type == ChangeType.MergedRes) {
            this.mergedResChanged = true;
        } else if (type == ChangeType.Assets) {
            this.assetsChanged = true;
        } else if (type == ChangeType.Manifest) {
            this.manifestChanged = true;
        } else if (type == ChangeType.Png) {
            this.mPngChanged = true;
        } else {
            // Mirror res change
            this.mirrorResChanged = true;
        }
        return this;
    }

    public boolean assetsChanged() {
        return assetsChanged;
    }

    /**
     * For example, a combo with only Manifest set gives true here and from manifestChanged(), but
     * false from originalResChanged().
     */
    public boolean resChanged() {
        return resChanged || assetsChanged || manifestChanged || mergedResChanged || mirrorResChanged;
    }

    public boolean mainDexChanged() {
        return mainDexChanged;
    }

    public boolean mirrorChanged() {
        return mirrorChanged;
    }

    public boolean manifestChanged() {
        return manifestChanged;
    }

    public boolean mergedResChanged() {
        return mergedResChanged;
    }

    public boolean mirrorResChanged() {
        return mirrorResChanged;
    }

    public boolean originalResChanged() {
        return resChanged;
    }

    /**
     * The result reports true from assetsChanged(), mergedResChanged() and resChanged(), and false
     * from every dex and Mirror query.
     */
    public static ChangeCombo initialPushUsingMergedDir() {
        return new ChangeCombo().setChange(ChangeType.Assets).setChange(ChangeType.MergedRes);
    }

    public boolean pngChanged() {
        return mPngChanged;
    }

    public boolean sandboxDexChanged() {
        return mSandboxDexChanged;
    }

    @Keep
    public static enum ChangeType {
        Resource,
        MainDex,
        Mirror,
        MirrorRes,
        Assets,
        MergedRes,
        SandboxDex,
        Png,
        Manifest
    }


}
