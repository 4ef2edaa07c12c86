package com.pelsavio.tmmssuite.util;

/**
 * Folders under the app's files dir.
 */
public class FilePaths {
    /** The MITM-check certificates: every file in it is one X.509 certificate. */
    public static String CERT_DIR = "/cert";
}
