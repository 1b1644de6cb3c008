package com.intellij.openapi.util.text;

import java.util.Objects;

/**
 * Stand-in for the IDE host's (IntelliJ platform) string helpers: only the member that this code
 * calls.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean equals(String s1, String s2) {
        return Objects.equals(s1, s2);
    }
}
