package com.pelsavio.tmmssuite.enterprise.util;

import android.content.Context;

import com.pelsavio.tmmssuite.setting.SharedFileControl;

/**
 * Prepares the enterprise part's shared state at start, before any screen or service reads it.
 */
public class EnterpriseHelper {
    public static void initialize(Context context) {
        SharedFileControl.initialize(context);
    }
}
