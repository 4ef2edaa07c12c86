/*
 * Drives the download tasks of AppInstaller against a local MdmServer whose address is stored as
 * SERVER_URL. Each task runs on a background thread after start; the test blocks on get and then
 * idles the main looper, so posted notifications and activity starts take effect. Results are read
 * from three places: the per-package stage in the task preferences, the notification posted under
 * the task's id, and the intents queued on the shadow application. Each test gets its own server
 * from setUp, and tearDown stops it.
 */
package com.pelsavio.tmmssuite.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.support.v4.content.FileProvider;

import com.pelsavio.tmmssuite.appcontrol.AppInstaller.UpgradeDownloadTask;
import com.pelsavio.tmmssuite.appcontrol.AppInstaller.UpgradeDownloadTask.UpgradeStage;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.knox.KnoxPolicyHandler;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {
    private Application app;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This drops the services queued at start-up, so the next getNextStartedService returns
        // the one the store-page tap queues.
        shadowOf(app).clearStartedServices();
        // FileProvider keeps the folders of the first test that used it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // start returns the server itself, and url gives the address written to the policy
        // preferences.
        server = new MdmServer().start();
        app.getSharedPreferences("POLICY_SHARED", 0).edit().putString("SERVER_URL", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the task to its end, as AppPushService starts it. */
    private void run(AppInstaller task) throws Exception {
        // get waits at most 20 seconds, so a hung download fails the test instead of blocking it;
        // idling afterwards runs the work the task posted to the main thread.
        task.start();
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int stage(String pkg) {
        // The default of -1 marks a package with no stored stage, which is distinct from every
        // UpgradeStage ordinal, since those start at 0.
        return UpgradeDownloadTask.getPreferences(app).getInt(UpgradeDownloadTask.stageKey(pkg), -1);
    }

    private Notification notification(AppInstaller task) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A task posts its notification under its own taskId, so this returns null until the task
        // has posted one.
        return shadowOf(nm).getNotification(task.taskId);
    }

    @Test
    public void appTappedOnTheStorePageIsDownloadedWithNotificationsAndHandedToTheInstaller() throws Exception {
        WebView page = new WebView(app);
        AppStoreClient store = new AppStoreClient();
        // The store page itself loads in the WebView (false), while an appfiles link with a
        // package parameter is taken over (true) and queues AppPushService.
        assertFalse(store.shouldOverrideUrlLoading(page, server.url() + MdmServer.BASE + "app_store.html"));
        assertTrue(store.shouldOverrideUrlLoading(page, server.url() + MdmServer.BASE + "appfiles/pushed.apk?package=com.example.pushed"));
        // The service intent queued by that tap is run by hand; the download it starts then runs
        // on another thread.
        Service service = Robolectric.buildService(AppPushService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // The test polls up to 1000 times at 10 ms, about 10 seconds, until the task queues its
        // completion intent, because the download thread cannot be joined from here.
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("App downloaded", shadowOf(nm).getAllNotifications().get(0).tickerText);
        assertEquals(UpgradeStage.DOWNLOAD_COMPLETE.ordinal(), stage("com.example.pushed"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI, which is read back through the resolver; the test
        // server's pushed.apk is 555 bytes long.
        InputStream apk = app.getContentResolver().openInputStream(installer.getData());
        int size = 0;
        while (apk.read() != -1) {
            size++;
        }
        assertEquals(555, size);

        Intent complete = shadowOf(app).getNextStartedService();
        assertEquals(AppPushService.Command.TASK_COMPLETE.ordinal(), complete.getIntExtra("command", -1));
        // The TASK_COMPLETE command is fed back as start id 2; after its only task, the service
        // has stopped itself.
        service.onStartCommand(complete, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // After a restart: the finished download goes to the installer again, a cut-off one is marked failed.
        UpgradeDownloadTask.getPreferences(app).edit()
                .putInt(UpgradeDownloadTask.stageKey("com.example.cut"), UpgradeStage.DOWNLOADING.ordinal()).commit();
        // resume reads the stored stages: a DOWNLOADING stage left by an interrupted run becomes
        // DOWNLOAD_ERROR, and a DOWNLOAD_COMPLETE stage reopens the installer with the same URI.
        AppInstaller.InstallTask.resume(app);
        assertEquals(UpgradeStage.DOWNLOAD_ERROR.ordinal(), stage("com.example.cut"));
        assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void missingOrWrongSizedDownloadFailsAndIsDeleted() throws Exception {
        UpgradeDownloadTask missing = new UpgradeDownloadTask(app, "com.example.gone", "gone.apk");
        // An empty file sits where the download would land, and the server is expected to have no
        // gone.apk; the task must fail and delete the file rather than accept it as finished.
        missing.file.getParentFile().mkdirs();
        assertTrue(missing.file.createNewFile());
        run(missing);
        assertFalse(missing.file.exists());
        assertEquals(UpgradeStage.DOWNLOAD_ERROR.ordinal(), stage("com.example.gone"));
        // Two failures hold no connection: a later download still completes and opens the installer.
        run(new UpgradeDownloadTask(app, "com.example.gone2", "gone2.apk"));
        run(new UpgradeDownloadTask(app, "com.example.pushed", "pushed.apk"));
        assertEquals(UpgradeStage.DOWNLOAD_COMPLETE.ordinal(), stage("com.example.pushed"));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        // A server that announces 999 bytes and sends 5, once the start notification is seen.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final CountDownLatch seen = new CountDownLatch(1);
        new Thread() {
            @Override
            public void run() {
                // The server reads the request once, then waits on the latch, so the reply cannot
                // arrive before the test has seen the start notification.
                try (Socket s = socket.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[4096]);
                    seen.await();
                    // The headers announce 999 bytes, but the chunked body holds only 5, so the
                    // task must detect the short body and fail.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: 999\r\n"
                            + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n").getBytes("US-ASCII"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // A full URL is given instead of a file name, so this task fetches from the hand-made
        // server rather than from SERVER_URL.
        UpgradeDownloadTask shortTask = new UpgradeDownloadTask(app, "com.example.short",
                "http://127.0.0.1:" + socket.getLocalPort() + "/short.apk");
        shortTask.start();
        // The test polls up to 500 times at 10 ms, about 5 seconds, for the start notification.
        for (int i = 0; i < 500 && notification(shortTask) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("Downloading app", notification(shortTask).tickerText);
        // Releasing the latch lets the server thread send its short reply.
        seen.countDown();
        shortTask.get(20, TimeUnit.SECONDS);
        socket.close();
        assertFalse(shortTask.file.exists());
        // The failure text replaces the start text under the same notification id, and the partial
        // file is already gone.
        assertEquals("App download failed", notification(shortTask).tickerText);
    }

    /** A reply without Content-Length (chunked) shows no progress figure and completes. */
    @Test
    public void downloadWithoutContentLengthCompletes() throws Exception {
        run(new UpgradeDownloadTask(app, "com.example.pushed", server.url() + MdmServer.BASE + "appfiles/pushed.apk?chunked"));
        assertEquals(UpgradeStage.DOWNLOAD_COMPLETE.ordinal(), stage("com.example.pushed"));
    }

    @Test
    public void shortcutAndIconTasksUseTheDownloadedImage() throws Exception {
        // The image is downloaded first and then used for the pinned shortcut, which must carry
        // the given label.
        run(new AppInstaller.ShortcutDownloadTask(app, "Intranet", "https://intranet.example/", "pushed_icon.png"));
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals("Intranet", shortcuts.getPinnedShortcuts().get(0).getShortLabel());

        final Drawable[] icon = new Drawable[1];
        AppInstaller.ImageDownloadTask image = new AppInstaller.ImageDownloadTask(app, 3, "pushed_icon.png",
                new AppInstaller.ImageDownloadTask.IconCallback() {
                    @Override
                    public boolean onIconReady(Drawable drawable, String slot) {
                        // The drawable is kept only when the slot is "3", matching the 3 passed to
                        // the constructor, so a wrong slot leaves icon[0] null and fails the
                        // assertion.
                        icon[0] = "3".equals(slot) ? drawable : null;
                        return true;
                    }
                });
        run(image);
        assertNotNull(icon[0]);
    }

    @Test
    public void knoxTaskInstallsIntoTheContainer() throws Exception {
        // The container must exist first, because the install targets the container id that
        // KnoxManager.getContainerId returns.
        new KnoxPolicyHandler(app).createContainer(4, 1);
        run(new AppInstaller.KnoxInstallTask(app, "com.example.pushed", "pushed.apk"));
        assertTrue(EnterpriseKnoxManager.getInstance().getKnoxContainerManager(app, KnoxManager.getContainerId(app))
                .getApplicationPolicy().isApplicationInstalled("com.example.pushed"));
    }
}
