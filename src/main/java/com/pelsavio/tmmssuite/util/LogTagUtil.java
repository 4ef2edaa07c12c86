package com.pelsavio.tmmssuite.util;

/**
 * Log tags for the app's classes: "tmmssuite." followed by the class's simple name.
 */
public class LogTagUtil {
    public static String getTag(Class<?> cls) {
        return "tmmssuite." + cls.getSimpleName();
    }
}
