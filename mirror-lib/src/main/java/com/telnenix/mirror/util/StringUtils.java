package com.telnenix.mirror.util;

import java.util.Arrays;
import java.util.List;

/**
 * String helpers that the device side can use without further dependencies.
 */
public class StringUtils {

    /**
     * Joins the elements with the separator, skipping null elements, so that
     * {"replay", null} gives "replay".
     */
    public static String join(Object[] elements, String separator) {
        return join(Arrays.asList(elements), separator);
    }

    public static String join(Iterable<?> elements, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object elem : elements) {
            if (elem == null) {
                continue;
            }
            if (!first) {
                sb.append(separator);
            }
            sb.append(elem);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Splits text into its lines, accepting "\n", "\r\n" and "\r" as line ends. Null gives no
     * lines.
     */
    public static List<String> lines(String text) {
        if (text == null || text.isEmpty()) {
            return Arrays.asList();
        }
        return Arrays.asList(text.split("\r\n|\r|\n"));
    }

    /**
     * True if the text contains any one of the tokens.
     */
    public static boolean containsAny(String text, String[] tokens) {
        if (text == null) {
            return false;
        }
        for (String token : tokens) {
            if (text.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper-cases the first character, e.g. "app" gives "App".
     */
    public static String capitalizeHead(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
