package com.telnenix.mirror.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference to a resource as written in XML, e.g. "@+id/title", "@layout/main" or
 * "@android:layout/simple_list_item_1".
 */
public class ResRef {

    public enum Type {
        anim, animator, array, attr, bool, color, dimen, drawable, font, fraction, id, integer,
        interpolator, layout, menu, mipmap, plurals, raw, string, style, styleable, transition, xml
    }

    /** Group 1: package ("android"), group 2: type, group 3: name. */
    private static final Pattern FULL_REF_PATTERN =
            Pattern.compile("^@\\+?(?:([\\w.]+):)?(\\w+)/([\\w.]+)$");

    public final Type type;
    public final String name;
    public final boolean isAndroidInternal;

    public ResRef(Type type, String name, boolean isAndroidInternal) {
        this.type = type;
        this.name = name;
        this.isAndroidInternal = isAndroidInternal;
    }

    /**
     * Parses a full reference such as "@+id/title" or "@android:id/text1".
     *
     * @throws IllegalArgumentException if the value is not a full reference of a known type
     */
    public static ResRef parseFullRefOrThrow(String value) {
        Matcher m = FULL_REF_PATTERN.matcher(value.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a resource reference: " + value);
        }
        return new ResRef(Type.valueOf(m.group(2)), m.group(3), "android".equals(m.group(1)));
    }

    /**
     * Parses a full reference, or takes a plain name such as "main" as a reference of the default
     * type.
     */
    public static ResRef parseAnyRef(String value, Type defaultType) {
        if (value.trim().startsWith("@")) {
            return parseFullRefOrThrow(value);
        }
        return new ResRef(defaultType, value.trim(), false);
    }
}
