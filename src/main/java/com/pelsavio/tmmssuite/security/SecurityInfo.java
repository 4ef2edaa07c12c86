package com.pelsavio.tmmssuite.security;

/**
 * Values of the security checks. ERROR is neither ON nor OFF, so a failed read is told apart.
 */
public class SecurityInfo {
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int ERROR = -1;
}
