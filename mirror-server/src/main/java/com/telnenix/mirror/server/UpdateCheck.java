/*
 * Compares the build's own version with the latest version reported by MirrorApi and wraps the
 * outcome in an Update. Only a strictly newer latest version yields an update that carries it;
 * equal or older versions return the shared NO_UPDATE instance.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.server.api.MirrorApi;
import com.telnenix.mirror.util.Optional;

public class UpdateCheck {
    public static class Update {

        /**
         * Shared result meaning no newer version, so callers can reuse it instead of building a
         * new one.
         */
        public static final Update NO_UPDATE = new Update(false, Optional.<VersionInfo>absent());

        private final boolean mHasUpdate;
        private final Optional<VersionInfo> mUpdate;

        private Update(boolean hasUpdate,
                       Optional<VersionInfo> update) {

            mHasUpdate = hasUpdate;
            mUpdate = update;
        }

        public boolean updateAvailable() {
            return mHasUpdate;
        }

        /**
         * Returns VersionInfo.NO_VERSION instead of failing when no version is held.
         */
        public VersionInfo getUpdate() {
            if (mUpdate.isPresent()) {
                return mUpdate.get();
            } else {
                return VersionInfo.NO_VERSION;
            }
        }
    }

    public static Update getUpdateInfo() {
        VersionInfo current = BuildConfig.getVersion();

        VersionInfo latest = MirrorApi.getLatestVersion();

        // compareTo must be positive, so the same version as the current build is not reported as
        // an update.
        if (latest.compareTo(current) > 0) {
            return new Update(true, Optional.of(latest));
        } else {
            return Update.NO_UPDATE;
        }

    }
}
