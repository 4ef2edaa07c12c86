package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.antispam.service.ContactFilterService;

/**
 * Anti-spam helpers.
 */
public class AntiSpamUtil {

    /** Anti-spam is under the server's direct control once the policy has given a block list. */
    public static boolean isDirectControlEnabled(Context context) {
        return context.getSharedPreferences(ContactFilterService.POLICY_SHARED, 0)
                .contains(ContactFilterService.BLOCK_LIST_KEY);
    }
}
