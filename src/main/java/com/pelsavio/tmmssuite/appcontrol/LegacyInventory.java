package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The inventory file's earlier format: package name to AppEntryRecord. AppInventory converts it.
 */
public class LegacyInventory implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, AppEntryRecord> entries;

    public LegacyInventory(HashMap<String, AppEntryRecord> entries) {
        this.entries = entries;
    }

    public HashMap<String, AppEntryRecord> getEntries() {
        return entries;
    }
}
