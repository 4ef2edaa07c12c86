package com.pelsavio.tmmssuite.enterprise.compliancecheck;

/**
 * The compliance rules of the policy: OS version range, rooted devices, encryption.
 * CompliancePolicyLoader fills it and mirrors it into the "CompliancePolicy" preferences.
 */
public class ComplianceCheckSettings {
    public boolean checkOsVersion;
    public String androidVersionLower;
    public String androidVersionUpper;
    public boolean disableRootDevice;
    public boolean enableEncryption;
}
