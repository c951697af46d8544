/*
 * Holds an app's version name and numeric code as an immutable value. Ordering uses only the code,
 * but any comparison involving a value equal to NO_VERSION returns 0; equality and hashing use
 * both fields.
 */
package com.telnenix.mirror.server;

import org.apache.commons.lang.StringUtils;

public class VersionInfo implements Comparable<VersionInfo> {
    /**
     * The placeholder compares as equal in order to every version.
     */
    public static final VersionInfo NO_VERSION = new VersionInfo("Unknown", -1);

    public final String versionName;
    public final int versionCode;

    public VersionInfo(String versionName, int versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public int compareTo(VersionInfo o) {
        if (equals(NO_VERSION) || o.equals(NO_VERSION)) {
            return 0;
        }
        // The sign of the difference orders versions: codes 12 and 10 give 2, so the first sorts
        // after the second.
        return versionCode - o.versionCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match: a subclass instance never equals a VersionInfo.
        if (o == null || getClass() != o.getClass()) return false;

        VersionInfo that = (VersionInfo) o;

        if (versionCode != that.versionCode) return false;
        //noinspection RedundantIfStatement
        if (!StringUtils.equals(versionName, that.versionName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null name hashes as 0, matching StringUtils.equals, which treats two nulls as equal.
        int result = versionName != null ? versionName.hashCode() : 0;
        result = 31 * result + versionCode;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VersionInfo { versionName: ").append(versionName);
        sb.append(", versionCode: ").append(versionCode);
        sb.append(" }");
        return sb.toString();
    }
}
