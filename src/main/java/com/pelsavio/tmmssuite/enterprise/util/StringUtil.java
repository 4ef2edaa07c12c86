package com.pelsavio.tmmssuite.enterprise.util;

public class StringUtil {
    /**
     * True for null and for a string without characters.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
