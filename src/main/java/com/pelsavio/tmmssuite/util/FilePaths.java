package com.pelsavio.tmmssuite.util;

/**
 * Folders and files below the app's files dir; each begins with "/" and is appended to
 * getFilesDir().
 */
public class FilePaths {
    /** The MITM-check certificates: DownloadMitmCertThread writes them, MitmCheck loads each file. */
    public static String CERT_DIR = "/cert";

    /** The MDM server's root certificate, once InstallRootCertThread has installed it. */
    public static String ROOT_CERT_FILE = "/root_cert.der";

    /** The policy file NetworkCommunicationService fetched last. */
    public static String POLICY_FILE = "/policy.ini";
}
