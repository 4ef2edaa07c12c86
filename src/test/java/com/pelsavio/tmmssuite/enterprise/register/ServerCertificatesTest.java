/*
 * Runs the certificate worker threads against a local MdmServer, which is started before and
 * stopped after each test, and checks what they leave in SSLUtil's stored state. Each thread is
 * started and then joined, so its listener has already written the result when the assertions read
 * it. The verify level is kept in a field that askLevel writes and the tests read. Install results
 * stay local to each install call.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelsavio.tmmssuite.cert.DownloadMitmCertThread;
import com.pelsavio.tmmssuite.util.FilePaths;
import com.pelsavio.tmmssuite.util.SSLUtil;

import java.io.File;
import java.io.FileInputStream;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6 against the MDM server stand-in: verify level, hostname check, root and MITM certificates. */
@RunWith(RobolectricTestRunner.class)
public class ServerCertificatesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MdmServer server;
    /**
     * One-element array so the anonymous listener can write into it; -2 is a value no test
     * expects, so a callback that never fires fails the assertion.
     */
    private final int[] level = {-2};

    @Before
    public void startServer() throws Exception {
        server = new MdmServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The join makes the call blocking: once it returns, level[0] holds the level and the URL has
     * been probed.
     */
    private void askLevel(String serverUrl) throws InterruptedException {
        Thread thread = new GetCertVerifyLevelThread(context, serverUrl, new GetCertVerifyLevelThread.CertVerifyListener() {
            @Override
            public void onCertVerifyResult(int certVerifyLevel, String url) {
                level[0] = certVerifyLevel;
            }
        });
        thread.start();
        thread.join();
    }

    private int install(String serverUrl) throws InterruptedException {
        // A fresh array on every call, so a missing callback shows as -2 and not as the previous
        // install's code.
        final int[] result = {-2};
        Thread thread = new InstallRootCertThread(context, serverUrl, new InstallRootCertThread.InstallListener() {
            @Override
            public void onInstallResult(int resultCode) {
                result[0] = resultCode;
            }
        });
        thread.start();
        thread.join();
        return result[0];
    }

    @Test
    public void levelHostnameAndRootCertificate() throws Exception {
        // Against the running server the expected level is 1 with install mode 1, the hostname
        // check passes, and install returns 0.
        askLevel(server.hostPort());
        assertEquals(1, level[0]);
        assertEquals(1, SSLUtil.getCertInstallMode(context));
        assertFalse(SSLUtil.isHostnameVerifyFailed(context));
        assertEquals(0, install(server.hostPort()));
        assertTrue(SSLUtil.isCertInstalled(context));

        // the certificate is issued for 127.0.0.1, not for the name localhost
        askLevel("localhost:" + server.port());
        // The same server reached by a name its certificate does not cover sets the
        // hostname-failure flag.
        assertTrue(SSLUtil.isHostnameVerifyFailed(context));
    }

    @Test
    public void unreachableServer() throws Exception {
        String url = server.hostPort();
        // A stopped server cannot be reached: the level comes back -1, install returns 1 and no
        // certificate is recorded.
        server.stop();
        askLevel(url);
        assertEquals(-1, level[0]);
        assertEquals(1, install(url));
        assertFalse(SSLUtil.isCertInstalled(context));
        // Restarted so that the @After stop acts on a running server.
        server.start();
    }

    @Test
    public void mitmCertificatesLandWhereMitmCheckLoadsThem() throws Exception {
        // This thread takes no listener, so joining it is the only way to know the download has
        // finished.
        Thread thread = new DownloadMitmCertThread(context, server.url());
        thread.start();
        thread.join();
        // Exactly one file is expected in CERT_DIR under the files folder, and it must parse as a
        // certificate whose subject contains CN=MITM check.
        File[] files = new File(context.getFilesDir() + FilePaths.CERT_DIR).listFiles();
        assertEquals(1, files.length);
        assertTrue(SSLUtil.readCertificate(new FileInputStream(files[0])).getSubjectX500Principal().getName()
                .contains("CN=MITM check"));
    }
}
