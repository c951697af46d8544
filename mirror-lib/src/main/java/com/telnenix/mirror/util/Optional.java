package com.telnenix.mirror.util;

import java.util.NoSuchElementException;

/**
 * An immutable holder of a value that may be absent. The library keeps its own so that the device
 * side needs no Guava.
 */
public final class Optional<T> {

    private static final Optional<Object> ABSENT = new Optional<>(null);

    private final T mValue;

    private Optional(T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> absent() {
        return (Optional<T>) ABSENT;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("Optional.of(null)");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> fromNullable(T value) {
        return value == null ? Optional.<T>absent() : of(value);
    }

    public boolean isPresent() {
        return mValue != null;
    }

    public T get() {
        if (mValue == null) {
            throw new NoSuchElementException("Optional value is absent");
        }
        return mValue;
    }

    public T or(T defaultValue) {
        return mValue != null ? mValue : defaultValue;
    }

    public T orNull() {
        return mValue;
    }
}
