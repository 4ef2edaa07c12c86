package com.pelsavio.tmmssuite.util;

import org.a.c_2;
import org.a.d_2;

public class LogHolder {

    /**
     * Created once at class load and shared by all callers.
     */
    private static final c_2 logger = d_2.a("tmmsmdm");

    public static c_2 getLogger() { return logger; }
}
