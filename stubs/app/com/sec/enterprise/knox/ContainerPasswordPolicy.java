/*
 * Stand-in for the Samsung Knox SDK (see README): the password policy of a container and its
 * current password, kept in memory. A new container has no password.
 */
package com.sec.enterprise.knox;

import android.content.ComponentName;

public class ContainerPasswordPolicy {
    private boolean passwordVisible = true;
    private int minimumLength;
    private int maximumFailedPasswords;
    private int minimumCharacterChange;
    private long maximumTimeToLock;
    private int history;
    private int quality;
    private int minimumComplexChars;
    private int expiresDays;
    private String password = "";
    private boolean changeRequested;

    public boolean setPasswordVisibilityEnabled(boolean enabled) {
        passwordVisible = enabled;
        return true;
    }

    public boolean setPasswordMinimumLength(ComponentName admin, int length) {
        minimumLength = length;
        return true;
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(ComponentName admin, int attempts) {
        maximumFailedPasswords = attempts;
        return true;
    }

    public boolean setMinimumCharacterChangeLength(int length) {
        minimumCharacterChange = length;
        return true;
    }

    public boolean setMaximumTimeToLock(ComponentName admin, long time) {
        maximumTimeToLock = time;
        return true;
    }

    public boolean setPasswordHistory(ComponentName admin, int length) {
        history = length;
        return true;
    }

    public boolean setPasswordQuality(ComponentName admin, int quality) {
        this.quality = quality;
        return true;
    }

    public boolean setMinPasswordComplexChars(ComponentName admin, int count) {
        minimumComplexChars = count;
        return true;
    }

    public boolean setPasswordExpires(ComponentName admin, int days) {
        expiresDays = days;
        return true;
    }

    /** Whether the current password meets the minimum length and complex-character count. */
    public boolean isActivePasswordSufficient() {
        int complex = 0;
        for (char c : password.toCharArray()) {
            if (!Character.isLetter(c)) {
                complex++;
            }
        }
        return password.length() >= minimumLength && complex >= minimumComplexChars;
    }

    /** Asks the container user to choose a new password at the next unlock. */
    public boolean enforcePwdChange() {
        changeRequested = true;
        return true;
    }

    /** Clears the password and asks for a new one. */
    public boolean resetPassword() {
        password = "";
        changeRequested = true;
        return true;
    }
}
