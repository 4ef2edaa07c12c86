/*
 * Robolectric tests of Utils and ForResultActivity. getSignatureHash joins a signer chain in order
 * with "," and joins unrelated signers, sorted, with ";". loadMarsPatterns reads the locale
 * pattern file before the default one and leaves null maps when there is no file.
 * ForResultActivity either shows a warning that finishes it or starts the system request it was
 * given for a result.
 */
package com.pelsavio.tmmssuite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;


import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antimalware.ui.VulnerabilityEntity;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Certificate cert(String name) throws Exception {
        InputStream in = UtilsTest.class.getResourceAsStream("/certs/" + name + ".pem");
        // Parses a PEM test certificate from the "/certs/" resource folder.
        return CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    private static String keyHash(Certificate cert) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded())) {
            // %02x gives two lowercase hex digits per byte, and negative bytes are printed
            // unsigned; for example 0x0a becomes "0a", so a SHA-1 digest becomes 40 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void signatureHashJoinsAChainAndSortsUnrelatedSigners() throws Exception {
        Certificate leaf = cert("leaf"), root = cert("root"), other = cert("other");
        Signature[] chain = {new Signature(leaf.getEncoded()), new Signature(root.getEncoded())};
        // Leaf and root form a chain, so their key hashes are joined with "," in the order given.
        assertEquals(keyHash(leaf) + "," + keyHash(root), Utils.getSignatureHash(chain));

        Signature[] unrelated = {new Signature(other.getEncoded()), new Signature(leaf.getEncoded())};
        String a = keyHash(other), b = keyHash(leaf);
        // The hashes depend on the certificate files, so the expected string is built with the
        // same ascending order the method must use.
        String expected = a.compareTo(b) < 0 ? a + ";" + b : b + ";" + a;
        assertEquals(expected, Utils.getSignatureHash(unrelated));

        // Three bytes are not a certificate, so the result is null; a null array also gives null.
        assertNull(Utils.getSignatureHash(new Signature[] {new Signature(new byte[] {1, 2, 3})}));
        assertNull(Utils.getSignatureHash(null));
    }

    @Test
    public void marsPatternsLoadFromTheLocaleFileBeforeTheDefault() throws Exception {
        // As the Application's onCreate sets it.
        GlobalConfig.setPatternPath(context.getFilesDir().getParent() + "/Library/pattern");
        File dir = new File(GlobalConfig.getMarsPatternPath());
        dir.mkdirs();
        // Both files use the same names and descriptions, so only the ids show which file was
        // loaded.
        write(new File(dir, "mars_vul_privacy_pattern.xml"), "0x77", "0x78");
        // The name ends with the Locale's toString form, for example en_US.
        write(new File(dir, "mars_vul_privacy_pattern_"
                + context.getResources().getConfiguration().locale + ".xml"), "1010", "0x1F");

        Utils.loadMarsPatterns(context);

        // One vulnerability, keyed "a", and a privacy entry keyed "1F" are what the locale file's
        // ids produce, so the locale file won over the default.
        assertEquals(1, VulnerabilityEntity.vulnerabilityMap.size());
        assertEquals("Open port", VulnerabilityEntity.vulnerabilityMap.get("a").name);
        assertEquals("Reads contacts", PrivacyEntity.privacyLeakMap.get("1F").description);

        for (File f : dir.listFiles()) {
            f.delete();
        }
        // With no pattern file at all, both maps end up null, not empty.
        Utils.loadMarsPatterns(context);
        assertNull(VulnerabilityEntity.vulnerabilityMap);
        assertNull(PrivacyEntity.privacyLeakMap);
    }

    private static void write(File file, String vulId, String privacyId) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pattern>\n<VERSION>1.2.3</VERSION>\n"
                + "<vul><id>" + vulId + "</id><name>Open port</name><description>Listens</description></vul>\n"
                + "<privacy><id>" + privacyId + "</id><name>Contacts</name><description>Reads contacts</description></privacy>\n"
                + "</pattern>\n");
        w.close();
    }

    @Test
    public void forResultActivityWarnsOfRepackingOrOpensTheSystemRequest() {
        ForResultActivity warning = Robolectric.buildActivity(ForResultActivity.class,
                new Intent().putExtra("is_cve", true)).setup().get();
        // Clicking the positive button of the repacking warning must finish the activity once the
        // looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(warning.isFinishing());

        // The keys are used as they stand; "EXTAR_INTENT" must match the key the activity reads.
        Intent request = new Intent().putExtra("EXTRA_REQ", 108)
                .putExtra("EXTAR_INTENT", new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        // setup() runs create, start and resume, after which the static isShowing reports true and
        // the settings intent has been started for result with code 108.
        ForResultActivity asking = Robolectric.buildActivity(ForResultActivity.class, request).setup().get();
        assertTrue(ForResultActivity.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(108, started.requestCode);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.intent.getAction());
    }
}
