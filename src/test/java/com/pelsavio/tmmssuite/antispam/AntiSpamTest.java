/*
 * Exercises the anti-spam filter end to end under Robolectric. A block list is written to the
 * policy preferences, the filter service is started the way the app starts it, and then
 * ringing-call broadcasts and ordered SMS broadcasts are sent to it. Hung-up calls are counted
 * through a shadow of TelecomManager. The blocked entries are read back by following the
 * notification the service posts, through the launcher activity its tap opens, to the history
 * screen. The helpers rely on setUp having reset the counter and the started-service queue before
 * each test.
 */
package com.pelsavio.tmmssuite.antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelsavio.tmmssuite.antispam.service.ContactFilterService;
import com.pelsavio.tmmssuite.enterprise.ui.antispam.CallBlockHistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.antispam.SmsBlockHistoryActivity;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Registering the shadow here applies it to every test in the class, so any endCall reached during
 * a test adds one to EndCallCounter.ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AntiSpamTest.EndCallCounter.class)
public class AntiSpamTest {
    private Application app;

    /** Counts the calls ended: Robolectric's own TelecomManager shadow ignores endCall. */
    @Implements(TelecomManager.class)
    public static class EndCallCounter extends ShadowTelecomManager {
        /**
         * The counter is static because Robolectric creates the shadow instance itself and the
         * tests cannot reach it; setUp zeroes it so counts never carry over between tests.
         */
        static int ended;

        /**
         * This applies only when the simulated SDK is P or later, the level from which
         * TelecomManager offers endCall.
         */
        @Implementation(minSdk = Build.VERSION_CODES.P)
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EndCallCounter.ended = 0;
        // On P and later, ending a call through TelecomManager requires ANSWER_PHONE_CALLS, so the
        // permission is granted before any call is sent.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        // This drops the services queued during application start-up, so the next
        // getNextStartedService returns the one the test itself triggers.
        shadowOf(app).clearStartedServices();
        // The block list is a comma-separated string; its first entry has no punctuation, while
        // the first test dials the same digits as "+1 555-0100". commit writes synchronously, so
        // the list is stored before the service reads it.
        app.getSharedPreferences("POLICY_SHARED", 0).edit()
                .putString("ANTISPAM_BLOCK_LIST", "15550100,+31641600986").commit();
    }

    private void startFilter(Intent started) {
        // Checking the target first makes a test fail here, with a clear cause, if start-up queued
        // some other service.
        assertEquals(ContactFilterService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so create and startCommand run
        // onCreate and then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ContactFilterService.class, started).create().startCommand(0, 1);
    }

    private static Intent call(String number) {
        // Builds the broadcast the telephony stack sends when a call starts ringing, with the
        // caller number exactly as given.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private static Intent sms(String hex) {
        // Each byte comes from two hex digits, so a 76-digit string gives 38 bytes; for example,
        // "07" at the start becomes pdu[0] = 7.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The PDU is packaged as the platform delivers it: an Object array under "pdus", plus the
        // "3gpp" format used to parse it.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }

    private static ListAdapter history(Class<? extends CallBlockHistoryActivity> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so the list is filled before
        // its adapter is read.
        ListView list = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.block_history_list);
        return list.getAdapter();
    }

    /** Taps the only notification and follows TrackedLauncher to the screen it opens. */
    private ListAdapter openFromNotification(Class<? extends CallBlockHistoryActivity> screen) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The PendingIntent is not sent; its saved intent is replayed into TrackedLauncher, and
        // the activity that launcher starts next must be the expected history screen.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity launcher = Robolectric.buildActivity(TrackedLauncher.class, tap).setup().get();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return history(screen, opened);
    }

    @Test
    public void blockedCallIsRecordedNotifiedAndListed() {
        // The integer extra under "AntiSpamCommand" is what this path sends to TmmsSuiteService,
        // which is expected to start ContactFilterService next; startFilter then picks that
        // service up.
        Intent command = new Intent(app, TmmsSuiteService.class).putExtra("AntiSpamCommand", -1);
        Robolectric.buildService(TmmsSuiteService.class, command).create().startCommand(0, 1);
        startFilter(shadowOf(app).getNextStartedService());

        app.sendBroadcast(call("+1 555-0100"));
        // The receiver runs on the main looper, so idling it delivers the broadcast before the
        // counter is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EndCallCounter.ended);

        ListAdapter calls = openFromNotification(CallBlockHistoryActivity.class);
        assertEquals(1, calls.getCount());
        // Only the start of the row is checked, and it must match the number as dialled, not as
        // written in the block list.
        assertTrue(((String) calls.getItem(0)).startsWith("+1 555-0100"));
    }

    @Test
    public void blockedTextIsListedAndUnlistedCallIsNot() {
        // This test starts the filter through LicenseStatus.startScanServices, covering the second
        // start-up path.
        LicenseStatus.startScanServices(app);
        startFilter(shadowOf(app).getNextStartedService());

        // SMS-DELIVER from +31641600986, "How are you?"
        String hex = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
        // The one-element array lets the anonymous receiver update a count that the test reads;
        // the receiver sees only the messages the filter lets through.
        final int[] reachedLater = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedLater[0]++;
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        // An ordered broadcast is needed because only an ordered broadcast can be aborted, which
        // keeps a blocked text away from later receivers.
        app.sendOrderedBroadcast(sms(hex), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reachedLater[0]);
        // The same text from +31641600987, not on the list, reaches the later receiver.
        app.sendOrderedBroadcast(sms(hex.replace("89F6", "89F7")), null);
        // This caller is not on the block list, so the call must ring through with no endCall.
        app.sendBroadcast(call("5550199"));
        shadowOf(Looper.getMainLooper()).idle();
        // The single delivery is the unlisted copy of the text; the listed copy was stopped
        // earlier.
        assertEquals(1, reachedLater[0]);
        assertEquals(0, EndCallCounter.ended);

        ListAdapter texts = openFromNotification(SmsBlockHistoryActivity.class);
        assertEquals(1, texts.getCount());
        assertTrue(((String) texts.getItem(0)).startsWith("+31641600986"));
        // The call history, opened without an intent, stays empty because no call was blocked in
        // this test.
        assertEquals(0, history(CallBlockHistoryActivity.class, null).getCount());
    }
}
