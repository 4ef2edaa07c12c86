package com.pelsavio.tmmssuite.featurelocker;

/**
 * A device-admin action the feature locker could not carry out.
 */
public class FeatureLockerException extends Exception {
    public FeatureLockerException(String message, Throwable cause) {
        super(message, cause);
    }
}
