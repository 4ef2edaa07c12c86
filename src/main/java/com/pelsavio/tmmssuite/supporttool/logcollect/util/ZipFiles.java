package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive of the given files, each under its own name. Files that don't exist (a log
 * that was never written) and repeated names are passed over.
 */
public class ZipFiles {
    public static void zip(List<File> sources, File zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            Set<String> names = new HashSet<String>();
            byte[] buffer = new byte[8192];
            for (File source : sources) {
                if (source == null || !source.isFile() || !names.add(source.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(source.getName()));
                InputStream in = new FileInputStream(source);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }
}
