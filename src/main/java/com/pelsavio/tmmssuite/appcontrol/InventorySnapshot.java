/*
 * Holds the saved inventory as one serializable map keyed by package name. The map passed in is
 * kept and returned as is, without a copy.
 */
package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The saved inventory file's content: package name to AppRecord.
 */
public class InventorySnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, AppRecord> records;

    public InventorySnapshot(HashMap<String, AppRecord> records) {
        this.records = records;
    }

    public HashMap<String, AppRecord> getRecords() {
        return records;
    }
}
