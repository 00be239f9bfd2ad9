/*
 * Two static helpers that accept null CharSequence arguments.
 */
package com.drateno.build.utils;

/**
 * Null-safe string checks.
 */
public class TextUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        // Compares through toString, so a String and a StringBuilder with the same characters are
        // equal; one null and one non-null gives false.
        return a != null && b != null && a.toString().equals(b.toString());
    }
}
