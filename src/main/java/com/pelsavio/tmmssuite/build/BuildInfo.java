/*
 * Reports the build variant, which is the fixed string "release".
 */
package com.pelsavio.tmmssuite.build;

/**
 * What this build is.
 */
public class BuildInfo {
    private static final String BUILD_VARIANT = "release";

    public static String getBuildVariant() {
        return BUILD_VARIANT;
    }
}
