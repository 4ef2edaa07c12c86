package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;

/**
 * One app of the inventory file's earlier format (LegacyInventory).
 */
public class AppEntryRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public String appName;
    public String packageName;
    public String versionName;
    public String permissions;
    public String signature;
    public String category;
    public int status;
}
