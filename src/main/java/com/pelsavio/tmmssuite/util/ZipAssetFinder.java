/*
 * Tells whether a zip archive holds a file under its assets/ folder whose path, relative to that
 * folder, equals assetName. A null archive name, or any error while opening or reading the
 * archive, gives false. The archive is closed whenever it was opened.
 */
package com.pelsavio.tmmssuite.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipAssetFinder {
    public boolean containsAsset(String zipName, String assetName) {
        if (zipName != null) {
            ZipFile f = null;
            try {
                f = new ZipFile(zipName);
                for (Enumeration<? extends ZipEntry> e = f.entries(); e.hasMoreElements();) {
                    ZipEntry ze = e.nextElement();
                    String f_name = ze.getName();

                    if (f_name.startsWith("assets/")) {
                        f_name = f_name.substring("assets/".length());
                        // The match is exact and case-sensitive, and nested files need their
                        // subfolder, e.g. fonts/a.ttf for assets/fonts/a.ttf.
                        if (f_name.equals(assetName))
                            return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
