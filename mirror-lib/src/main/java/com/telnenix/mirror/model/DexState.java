package com.telnenix.mirror.model;

import com.telnenix.mirror.annotation.Keep;

/**
 * The state of the dex files.
 */
@Keep
public enum DexState {
    /** Main dex has been updated. */
    MAIN_UPDATED,
    /** Sandbox has been updated. */
    SANDBOX_UPDATED,
    /** No Changes. */
    NO_CHANGE,
    NONE;
}
