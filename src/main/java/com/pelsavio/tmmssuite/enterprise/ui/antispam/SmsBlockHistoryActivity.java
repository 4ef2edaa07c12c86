package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import com.pelsavio.tmmssuite.antispam.db.BlockHistoryDatabase;

/**
 * Lists the blocked text messages, newest first.
 */
public class SmsBlockHistoryActivity extends CallBlockHistoryActivity {

    @Override
    protected int getRecordType() {
        return BlockHistoryDatabase.TYPE_SMS;
    }
}
