/*
 * Reads compliance settings from a policy file through PolicyFileReader and copies them into a
 * ComplianceCheckSettings object. It also mirrors them into the private "CompliancePolicy"
 * preferences, where getComplianceSyncFlag later reads the stored sequence number. Until a load
 * stores one, that flag reads as its default.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.enterprise.compliancecheck.ComplianceCheckSettings;
import com.pelsavio.tmmssuite.enterprise.util.PolicyFileReader;

import java.io.IOException;
import java.io.InputStream;

public class CompliancePolicyLoader {
    
    /**
     * Reads compliance settings from the policy file, mirrors them into the "CompliancePolicy"
     * preferences and returns them. Null input returns null and leaves preferences untouched. On
     * IOException null is returned too, and no preference change is written.
     */
    public static ComplianceCheckSettings loadCompliancePolicy(InputStream file ,Context context) {
        
        if (file == null)
            return null;

        // Edits collect in this editor and reach the file only at the single commit after all keys
        // are read.
        final SharedPreferences settings =
         context.getSharedPreferences("CompliancePolicy", android.content.Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        ComplianceCheckSettings policy = new ComplianceCheckSettings();
        try {
            PolicyFileReader reader = new PolicyFileReader(file);
            
            // The sequence number is written only when present; a missing key keeps the previously
            // stored value.
            String complianceSyncFlag = reader.getValue("SyncFlag", "ComplianceCheckSequenceNumber");
            if(null != complianceSyncFlag) {
                editor.putString("COMPLIANCE_SYNC_FLAG", complianceSyncFlag);
            }
            
            String checkOsVersion = reader.getValue("Compliance_Check", "Check_OSVersion");
            if (null != checkOsVersion) {
                // Only the exact text "1" counts as true, so "true" or " 1" give false. A missing
                // key writes false to the preferences, while the policy field keeps its
                // ComplianceCheckSettings initial value.
                policy.checkOsVersion = checkOsVersion.equals("1") ? true : false;
                editor.putBoolean("CHECK_OS_VERSION", policy.checkOsVersion);
            }else{
                editor.putBoolean("CHECK_OS_VERSION", false);
            }
                        
            // Version bounds are copied as raw strings. When one is absent, the policy field is
            // null and the older preference value stays, unlike the three boolean keys, which are
            // reset to false.
            policy.androidVersionLower = reader.getValue("Compliance_Check", "Android_Version_Lower");
            if (null != policy.androidVersionLower) {
                editor.putString("ANDROID_VERSION_LOWER", policy.androidVersionLower);
            }

            policy.androidVersionUpper = reader.getValue("Compliance_Check", "Android_Version_Upper");
            if (null != policy.androidVersionUpper) {
                editor.putString("ANDROID_VERSION_UPPER", policy.androidVersionUpper);
            }

            String disableRootDevice = reader.getValue("Compliance_Check", "Disable_RootDevice");
            if (null != disableRootDevice) {
                policy.disableRootDevice = disableRootDevice.equals("1") ? true : false;
                editor.putBoolean("DISABLE_ROOT_DEVICE", policy.disableRootDevice);
            } else {
                editor.putBoolean("DISABLE_ROOT_DEVICE", false);
            }

            String enabledEncryption = reader.getValue("Compliance_Check", "Enable_Encryption");
            if (null != enabledEncryption) {
                policy.enableEncryption = enabledEncryption.equals("1") ? true : false;
                editor.putBoolean("ENABLE_ENCRYPTION", policy.enableEncryption);
            } else {
                editor.putBoolean("ENABLE_ENCRYPTION", false);
            }
            editor.commit();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return policy;
    }
    
    /**
     * Returns "0" when no policy file has supplied a sequence number yet.
     */
    public static String getComplianceSyncFlag(Context context) {

        final SharedPreferences settings =
            context.getSharedPreferences("CompliancePolicy", android.content.Context.MODE_PRIVATE);
        return settings.getString("COMPLIANCE_SYNC_FLAG", "0");
    }
}
