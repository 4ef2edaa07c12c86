package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server and enrolment key preset by the administrator in the file "simple_provisioning.properties"
 * at the top of the device's shared storage (read with the storage permission the launch screen
 * asks for), e.g.
 * <pre>
 * server_ip=mdm.example.com
 * server_port=443
 * enroll_key=K3Y
 * </pre>
 * Each getter returns null when the file or the value is missing.
 */
public class SimpleProvisioning {
    public static final String FILE_NAME = "simple_provisioning.properties";

    public static String getEnrollKey(Context context) {
        return read("enroll_key");
    }

    public static String getServerIp(Context context) {
        return read("server_ip");
    }

    public static String getServerPort(Context context) {
        return read("server_port");
    }

    private static String read(String key) {
        File file = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }
}
