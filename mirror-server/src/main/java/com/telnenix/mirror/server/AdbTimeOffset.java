/*
 * Parses an offset string made of optional day, hour, minute, second and millisecond parts, such
 * as "+1d2h30m", into separate integer fields, and compares or orders offsets by those fields. The
 * constructor matches the whole string against OFFSET_PATTERN, then extractFields hands each
 * captured group to setField, which picks the field from its unit suffix. A string that does not
 * match is kept as unknown with every field set to -1. Unknown offsets equal each other and sort
 * after all known ones, and toString returns the input string unchanged.
 */
package com.telnenix.mirror.server;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdbTimeOffset implements Comparable<AdbTimeOffset> {

    /**
     * Every group is optional and the order is fixed at d, h, m, s, ms, so "2h5s" matches but
     * "5s2h" does not.
     */
    private static final Pattern OFFSET_PATTERN = Pattern.compile("\\+?(\\d+d)?(\\d+h)?(\\d+m)?(\\d+s)?(\\d+ms)?");

    private static final String UNKNOWN_OFFSET = "<unknown>";

    private String mOffsetStr;

    private int mDays = 0;

    private int mHours = 0;

    private int mMinutes = 0;

    private int mSeconds = 0;

    private int mMilliseconds = 0;

    /**
     * True only when the input matched OFFSET_PATTERN; known fields are never negative because
     * each group captures only digits.
     */
    private boolean mKnown;

    public AdbTimeOffset(String offsetStr) {
        mOffsetStr = offsetStr;
        Matcher m = OFFSET_PATTERN.matcher(offsetStr);
        if (m.matches()) {
            mKnown = true;
            // A digit run too large for an int makes Integer.parseInt throw NumberFormatException
            // out of this constructor.
            extractFields(m);
        } else if (UNKNOWN_OFFSET.equals(offsetStr)) {
            mKnown = false;
            setUnknownFields();
        } else {
            // Any other non-matching text is handled the same way as the literal "<unknown>"
            // marker.
            mKnown = false;
            setUnknownFields();
        }
    }

    private static boolean unit(String field, String unit) {
        return field.endsWith(unit);
    }

    private static String dropLast(String s, int n) {
        return s.substring(0, s.length() - n);
    }

    /**
     * Returns the first non-zero difference, so earlier entries take precedence; {0, 3, -5} gives
     * 3.
     */
    private static int mergeCompares(int[] ds) {
        for (int d : ds) {
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void setUnknownFields() {
        mMilliseconds = -1;
        mSeconds = -1;
        mMinutes = -1;
        mHours = -1;
        mDays = -1;
    }

    private void extractFields(Matcher m) {
        // Groups 1 to 5 hold days through milliseconds; an absent part gives a null group and
        // leaves that field at 0, e.g. "1h30m" sets only hours to 1 and minutes to 30.
        for (int i = 1; i <= m.groupCount(); i++) {
            String field = m.group(i);
            if (field == null) {
                continue;
            }
            setField(field);
        }
    }

    private void setField(String field) {
        if (unit(field, "d")) {
            mDays = Integer.parseInt(dropLast(field, 1));
        } else if (unit(field, "h")) {
            mHours = Integer.parseInt(dropLast(field, 1));
        } else if (unit(field, "ms")) {
            mMilliseconds = Integer.parseInt(dropLast(field, 2));
        } else if (unit(field, "m")) {
            mMinutes = Integer.parseInt(dropLast(field, 1));
        } else if (unit(field, "s")) {
            mSeconds = Integer.parseInt(dropLast(field, 1));
        }
    }

    @Override
    public int compareTo(AdbTimeOffset other) {
        // Unknown offsets compare equal to each other and greater than any known one, so they sort
        // last.
        if (!isKnown() && !other.isKnown()) {
            return 0;
        } else if (!isKnown() && other.isKnown()) {
            return 1;
        } else if (isKnown() && !other.isKnown()) {
            return -1;
        }

        // Fields are compared from days down; for "1h" against "59m" the hour difference 1 - 0 = 1
        // decides, whatever the minutes.
        return mergeCompares(new int[]{
                mDays - other.mDays,
                mHours - other.mHours,
                mMinutes - other.mMinutes,
                mSeconds - other.mSeconds,
                mMilliseconds - other.mMilliseconds
        });
    }

    public boolean isKnown() {
        return mKnown;
    }

    public int getDays() {
        return mDays;
    }

    public int getHours() {
        return mHours;
    }

    public int getMinutes() {
        return mMinutes;
    }

    public int getSeconds() {
        return mSeconds;
    }

    public int getMilliseconds() {
        return mMilliseconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AdbTimeOffset that = (AdbTimeOffset) o;

        // Two unknown offsets are equal whatever their original strings; a known and an unknown
        // never match because known fields are never -1.
        if (!isKnown() && !that.isKnown()) {
            return true;
        }

        if (mDays != that.mDays) {
            return false;
        }
        if (mHours != that.mHours) {
            return false;
        }
        if (mMilliseconds != that.mMilliseconds) {
            return false;
        }
        if (mMinutes != that.mMinutes) {
            return false;
        }
        if (mSeconds != that.mSeconds) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Unknown offsets are all equal, so they share one hash code.
        return isKnown() ? Objects.hash(mDays, mHours, mMinutes, mSeconds, mMilliseconds) : 0;
    }

    @Override
    public String toString() {
        return mOffsetStr;
    }

}
