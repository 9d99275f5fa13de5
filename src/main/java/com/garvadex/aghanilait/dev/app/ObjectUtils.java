package com.garvadex.aghanilait.dev.app;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Equality that allows nulls: two nulls are equal, a null and a value are not.
     */
    public static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
