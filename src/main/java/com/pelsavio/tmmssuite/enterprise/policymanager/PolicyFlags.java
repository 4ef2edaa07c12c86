/*
 * Mutable holder for device policy values, each exposed through a plain getter and setter. There
 * is no validation or synchronization; the setters store any value unchanged, including negative
 * counts or timeouts.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * A place to store device policy information.
 */
public class PolicyFlags {

    private boolean storageEncrypted = false;
    private boolean adminEnabled = false;
    /**
     * Starts at 0, while the lock timeout starts at 30.
     */
    private int maxFailedAttempts = 0;
    private boolean encryptionRequired = false;
    /**
     * Starts at 30 minutes, the only non-zero numeric default.
     */
    private int lockTimeoutMinutes = 30;
    private boolean cameraDisabled = false;
    /**
     * The only boolean that starts true; every other flag starts false.
     */
    private boolean sdCardEnabled = true; 
    
    public boolean isCameraDisabled() {
		return cameraDisabled;
	}
	public void setCameraDisabled(boolean cameraDisabled) {
		this.cameraDisabled = cameraDisabled;
	}
    
    public boolean isSdCardEnabled() {
        return sdCardEnabled;
    }
    public void setSdCardEnabled(boolean sdCardEnabled) {
        this.sdCardEnabled = sdCardEnabled;
    }
    public boolean isEncryptionRequired() {
        return encryptionRequired;
    }
    public void setEncryptionRequired(boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
    }
    public int getLockTimeoutMinutes() {
        return lockTimeoutMinutes;
    }
    public void setLockTimeoutMinutes(int lockTimeoutMinutes) {
        this.lockTimeoutMinutes = lockTimeoutMinutes;
    }
    public boolean isStorageEncrypted() {
        return storageEncrypted;
    }
    public void setStorageEncrypted(boolean storageEncrypted) {
        this.storageEncrypted = storageEncrypted;
    }
    public boolean isAdminEnabled() {
        return adminEnabled;
    }
    public void setAdminEnabled(boolean adminEnabled) {
        this.adminEnabled = adminEnabled;
    }
    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }
    public void setMaxFailedAttempts(int maxFailedAttempts) {
        this.maxFailedAttempts = maxFailedAttempts;
    }
    
    
}
