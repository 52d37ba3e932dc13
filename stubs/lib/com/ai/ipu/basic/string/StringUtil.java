package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's string helpers, which no package registry serves: only the member this
 * project calls.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
