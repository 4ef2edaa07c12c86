/*
 * Drives the enrolment screens and SMSRegService against a fresh MdmServer for each test, and
 * reads the outcome from the shadow application's started activities and services, toasts and
 * preferences. SMSRegService is run by calling onHandleIntent directly on the test thread. Screens
 * it opens and toasts may arrive through the main looper, so await idles that looper while it
 * polls. server.set changes what the server answers, for example the install mode, verify level or
 * enrol method, before the service asks.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByAdActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByEkActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.RegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.SSLUtil;

import java.util.concurrent.Callable;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J4 and J5: enrolment screens and SMSRegService against the MDM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MdmServer server;

    @Before
    public void startServer() throws Exception {
        // Cleared so getNextStartedService later returns only services that this test started.
        shadowOf(app).clearStartedServices();
        server = new MdmServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s, and idles the main looper on each round
     * so posted work can run. It returns the first value that is neither null nor Boolean.FALSE
     * and throws AssertionError on timeout.
     */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Checking Boolean.FALSE lets one helper serve both kinds of condition: a Boolean
            // keeps waiting while false, and an Intent returns as soon as it is non-null.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk through the
     * screens in the order they were opened.
     */
    private Intent nextActivity() throws Exception {
        return await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(app).getNextStartedActivity();
            }
        });
    }

    /** SMSRegService handles the form as the system would hand it over; returns the screen it opens. */
    private Intent smsRegistration(String host, String key) throws Exception {
        // The port is passed both on its own as a string and joined into host:port. The other text
        // fields are left empty and the enrolment key goes last.
        RegisterForm form = new RegisterForm("Android Device", host, "" + server.port(), host + ":" + server.port(),
                "", "", "", key);
        Intent intent = new Intent(app, SMSRegService.class).putExtra("registerForm", form);
        // setupService creates the service. Calling onHandleIntent directly runs the handling
        // synchronously instead of through a worker queue.
        Robolectric.setupService(SMSRegService.class).onHandleIntent(intent);
        return nextActivity();
    }

    private void assertScreen(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void keyAndMethod0GoToEulaAfterRootCertInstall() throws Exception {
        // With the server's default answers and a key, the service opens the EULA marked as coming
        // from the SMS sender and installs the root certificate first.
        Intent eula = smsRegistration("127.0.0.1", "KEY1");
        assertScreen(TmmsEulaWebView.class, eula);
        assertTrue(eula.getBooleanExtra("RegisterFromSmsSender", false));
        assertTrue(SSLUtil.isCertInstalled(app));
    }

    @Test
    public void noKeyAsksForIt_installMode0InstallsNothing() throws Exception {
        // With install mode 0 from the server and no key, the service asks for the key and
        // installs no certificate.
        server.set("cert_install_mode", "0");
        assertScreen(EnrollByEkActivity.class, smsRegistration("127.0.0.1", ""));
        assertFalse(SSLUtil.isCertInstalled(app));
    }

    @Test
    public void method1GoesToAd_level0InstallsNothing() throws Exception {
        // Enrol method 1 leads to the AD screen, and verify level 0 means no certificate is
        // installed.
        server.set("cert_verify_level", "0");
        server.set("enroll_method", "1");
        assertScreen(EnrollByAdActivity.class, smsRegistration("127.0.0.1", "KEY1"));
        assertFalse(SSLUtil.isCertInstalled(app));
    }

    @Test
    public void hostnameFailureShowsToast() throws Exception {
        RegisterForm form = new RegisterForm("Android Device", "localhost", "" + server.port(),
                "localhost:" + server.port(), "", "", "", "KEY1");
        Robolectric.setupService(SMSRegService.class)
                .onHandleIntent(new Intent(app, SMSRegService.class).putExtra("registerForm", form));
        final String expected = app.getString(R.string.hostname_verify_fail);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Checked only after the toast has appeared, so the failure path is known to have finished
        // without opening any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The view with that id must be an EditText, or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void enrolmentScreensEndAtTheRefusal() throws Exception {
        // Walks the whole path: server screen, service, key screen, EULA and registering screen,
        // ending with the server's refusal.
        EnrolmentActivity enrolment = Robolectric.buildActivity(EnrolmentActivity.class).setup().get();
        // Clicking with an empty server field only shows enroll_server_empty.
        enrolment.findViewById(R.id.enrollButton).performClick();
        assertEquals(app.getString(R.string.enroll_server_empty), ShadowToast.getTextOfLatestToast());
        type(enrolment, R.id.enrollServer, "127.0.0.1");
        type(enrolment, R.id.enrollPort, "" + server.port());
        enrolment.findViewById(R.id.enrollButton).performClick();
        // The click records a start of SMSRegService; the test passes that same intent to a
        // service instance it sets up itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertScreen(SMSRegService.class, service);
        Robolectric.setupService(SMSRegService.class).onHandleIntent(service);

        Intent ek = nextActivity();
        assertScreen(EnrollByEkActivity.class, ek);
        Activity ekScreen = Robolectric.buildActivity(EnrollByEkActivity.class, ek).setup().get();
        // An empty key is refused with a toast before anything is started.
        ekScreen.findViewById(R.id.ekNext).performClick();
        assertEquals(app.getString(R.string.enroll_key_empty), ShadowToast.getTextOfLatestToast());
        type(ekScreen, R.id.ekKey, "KEY1");
        ekScreen.findViewById(R.id.ekNext).performClick();

        Intent eula = nextActivity();
        // Accepting the EULA opens RegisteringActivity with the form, which still carries the
        // typed key.
        Robolectric.buildActivity(TmmsEulaWebView.class, eula).setup().get().findViewById(R.id.eulaAccept).performClick();
        Intent registering = nextActivity();
        assertEquals("KEY1", ((RegisterForm) registering.getSerializableExtra("registerForm")).getEnrollKey());
        final TextView status = (TextView) Robolectric.buildActivity(RegisteringActivity.class, registering).setup()
                .get().findViewById(R.id.registeringStatus);
        // The expected status is register_refused formatted with the server's refusal message.
        final String refused = app.getString(R.string.register_refused, "The server has no licence for this device.");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // contentEquals is used because getText returns a CharSequence, which may not be a
                // String.
                return refused.contentEquals(status.getText());
            }
        });
        // A refusal must leave the device unregistered and write no REGISTER_STATE entry to
        // ENTERPRISE_REGISTER_SHARED.
        assertFalse(RegisterSharedPreferencesHandler.isRegistered(app));
        assertFalse(app.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", 0).contains("REGISTER_STATE"));
    }

    @Test
    public void emptyCredentialsAndExitFlag() {
        // Only the user field is filled, so the empty second credential triggers enroll_ad_empty.
        Activity ad = Robolectric.buildActivity(EnrollByAdActivity.class).setup().get();
        type(ad, R.id.adUser, "alice");
        ad.findViewById(R.id.adNext).performClick();
        assertEquals(app.getString(R.string.enroll_ad_empty), ShadowToast.getTextOfLatestToast());
        // With exitMainFlag set, EnrolmentActivity finishes during setup.
        Intent back = new Intent(app, EnrolmentActivity.class).putExtra("exitMainFlag", true);
        assertTrue(Robolectric.buildActivity(EnrolmentActivity.class, back).setup().get().isFinishing());
    }
}
