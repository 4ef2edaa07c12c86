/*
 * Runs a single Robolectric test from a plain main method to walk the app's start-up screens
 * against a local MdmServer. The test points registration and the pattern update source at that
 * server, marks the keyguard secure, and launches the splash screen. It then grants whatever
 * permissions the screen requests, advances the main looper, and follows up to four started
 * activities. Each screen reached is rendered to a PNG, numbered through a shared counter so the
 * files sort in the order the screens appeared.
 */
package com.pelsavio.tmmssuite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseSplashScreen;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;

import mdmserver.MdmServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start command: `mvn -B -q test-compile exec:java`. Starts the MDM server stand-in on 127.0.0.1,
 * opens the launch screen as the device would, grants what it asks as a user would, waits past its
 * routing and prints each screen reached, saving it to target/screenshots/.
 */
public class Launcher {
    /**
     * The process exits with 0 only when the test passes; the stack trace of each failure is
     * printed first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode lets views draw real pixels into the Bitmap that show renders.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        /**
         * Screenshot counter, incremented before use, so the first file is named "1-...".
         */
        private int shots;

        @Test
        public void start() throws Exception {
            MdmServer server = new MdmServer().start();
            System.out.println("MDM server stand-in at " + server.url());
            Application app = RuntimeEnvironment.getApplication();
            RegisterSharedPreferencesHandler.setServerUrl(app, server.hostPort());
            // Pattern updates then download malware_pattern.txt from the local server under
            // MdmServer.BASE instead of the default source.
            MarsSdkEngineManager.setUpdateSource(app, server.url() + MdmServer.BASE + "malware_pattern.txt");
            // The device has a screen lock, as the app requires of a managed device.
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            Activity screen = Robolectric.buildActivity(TmmsEnterpriseSplashScreen.class).setup().get();
            show(screen);
            // Robolectric records a permission request rather than showing a system dialog, so the
            // test grants the permissions and delivers the callback itself.
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            if (request != null) {
                System.out.println("granted " + Arrays.toString(request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // Takes one started intent off the queue and drops it, so the loop below does not
                // follow it.
                shadowOf(app).getNextStartedActivity();
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            // Three seconds of simulated time let posted and delayed start-up work run before the
            // started activities are read.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            // At most four further screens are followed; the loop stops early as soon as no
            // started activity remains.
            for (int i = 0; i < 4; i++) {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                // An implicit intent, such as one for a system settings screen, names no app class
                // to build, so only its action is printed.
                if (next.getComponent() == null) {
                    System.out.println("system screen: " + next.getAction());
                    continue;
                }
                // The activity is built with the started intent, so that intent's extras reach the
                // new screen.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                show(screen);
            }
            server.stop();
        }

        private void show(Activity activity) throws Exception {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is still showing is captured in place of its activity, and "-dialog"
            // is appended to the file name.
            boolean onDialog = dialog != null && dialog.isShowing();
            View root = (onDialog ? dialog.getWindow() : activity.getWindow()).getDecorView();
            String name = ++shots + "-" + activity.getClass().getSimpleName() + (onDialog ? "-dialog" : "");
            System.out.println("screen: " + name);
            // Width is fixed at 480 px; a dialog takes its natural height up to 800, while an
            // activity fills exactly 800.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, onDialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, root.getMeasuredHeight());
            // Math.max keeps the height at least 1, because createBitmap rejects a zero height.
            Bitmap bitmap = Bitmap.createBitmap(480, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screenshots");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
