/** Stand-in for UPM's Option (API type, only the members the plug-ins call). */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /** An option holding {@code value}. */
    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Option<>(value);
    }

    /** The empty option. */
    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    /** An option of {@code value}, empty for null. */
    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}
