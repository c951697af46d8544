/*
 * Supplies random placeholder values for generated sample data: three fixed lists of seven names
 * for adapter views and two URLs for web views, each picked with equal chance.
 */
package com.telnenix.mirror.server.samplegen;

public class Samples {
    public static String[] CITIES = new String[] {
            "Vancouver",
            "Cairo",
            "New York",
            "San Francisco",
            "Seattle",
            "Hong Kong",
            "Tokyo"
    };

    public static String[] FRUITS = new String[] {
            "Apple",
            "Orange",
            "Pear",
            "Grapefruit",
            "Banana",
            "Lemon",
            "Carrot"
    };

    public static String[] DOGS = new String[] {
            "Dalmatian",
            "Great Dane",
            "Shi Tzu",
            "Corgi",
            "Labrador",
            "Doberman",
            "Chihuahua"
    };

    /**
     * Returns one of the three shared public arrays itself rather than a copy.
     */
    public static String[] forAdapterView() {
        return oneOf(CITIES, FRUITS, DOGS);
    }

    public static String forWebView() {
        return oneOf(
                "http://www.google.com",
                "http://studio.example"
        );
    }

    private static <T> T oneOf(T... args) {
        // Math.random() is below 1, so the scaled value truncates to an index from 0 to length -
        // 1; with three arguments, each has a one-in-three chance.
        return args[(int) (Math.random() * args.length)];
    }
}
