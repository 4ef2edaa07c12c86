/*
 * Exercises the container lifecycle and the policy calls through KnoxPolicyHandler and the
 * KnoxAdapter that KnoxManager returns, checking the results with the Knox API classes on the test
 * classpath. KnoxManager keeps the container id per application, and -1 means there is no
 * container. Each test creates a container first and reads the id back from KnoxManager, because
 * every later policy or install call takes that saved id.
 */
package com.pelsavio.tmmssuite.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.enterprise.ApplicationPolicy;
import android.content.ComponentName;

import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KnoxTest {
    private Application app;
    private KnoxPolicyHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        handler = new KnoxPolicyHandler(app);
    }

    /**
     * Looks up the container manager for an id directly, so tests can inspect the policy state the
     * adapter changed without going through the adapter.
     */
    private static EnterpriseContainerManager container(int id) {
        return EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(id);
    }

    @Test
    public void knox2xContainerIsCreatedAndRemoved() {
        assertTrue(KnoxManager.isKnoxAvailable() && KnoxManager.isKnox2xOrAbove());
        assertTrue(KnoxManager.getKnoxHandler() instanceof Knox2X);

        assertTrue(handler.createContainer(8, 2));
        int id = KnoxManager.getContainerId(app);
        assertTrue(EnterpriseContainerManager.doesContainerExists(id));

        // Both the cleared saved id and the deleted container are asserted, so clearing only the
        // saved id would not pass.
        handler.removeContainer();
        assertEquals(-1, KnoxManager.getContainerId(app));
        assertFalse(EnterpriseContainerManager.doesContainerExists(id));

        // The adapter tells its callback of a removal the manager reports as done.
        assertTrue(handler.createContainer(8, 2));
        // The handler is passed as the callback, and the -1 check that follows is what shows the
        // callback ran.
        KnoxManager.getKnoxHandler().removeContainer(app, KnoxManager.getContainerId(app), handler);
        assertEquals(-1, KnoxManager.getContainerId(app));
    }

    @Test
    public void knox1xCreateAndRemoveAreReportedThroughKnoxCallback() {
        Knox1X knox1x = new Knox1X();
        // Here createContainer returns -1 even though a container is made, so the test reads the
        // id KnoxManager saved through the handler rather than the return value.
        assertEquals(-1, knox1x.createContainer(app, handler, 6, 1));
        int id = KnoxManager.getContainerId(app);
        assertTrue(KnoxManager.isContainerValid(app));

        knox1x.removeContainer(app, id, handler);
        assertEquals(-1, KnoxManager.getContainerId(app));
        // A container that is already gone still counts as removed.
        KnoxManager.saveContainerId(app, id);
        knox1x.removeContainer(app, id, handler);
        assertEquals(-1, KnoxManager.getContainerId(app));
    }

    @Test
    public void policiesAndInstallReachTheContainer() {
        handler.createContainer(4, 1);
        int id = KnoxManager.getContainerId(app);
        KnoxAdapter knox = KnoxManager.getKnoxHandler();
        ComponentName admin = new ComponentName(app, "Admin");

        // The new container has no password, which a six-character minimum makes insufficient.
        assertTrue(container(id).getPasswordPolicy().isActivePasswordSufficient());
        // The arguments after the container id are the policy settings. The six-character minimum
        // among them is what the next assertion depends on.
        knox.applyPasswordPolicy(admin, app, id, false, 6, 5, 2, 5, 3, 90, 2, 30);
        assertFalse(container(id).getPasswordPolicy().isActivePasswordSufficient());

        // This relative path resolves against the working directory, so the test must run from the
        // directory that holds stubs/.
        String apk = new File("stubs/server/files/appfiles/pushed.apk").getAbsolutePath();
        assertTrue(knox.installApplication(app, id, apk, "com.example.pushed"));
        assertTrue(knox.isApplicationInstalled(app, id, "com.example.pushed", "Pushed app"));
        ApplicationPolicy apps = container(id).getApplicationPolicy();
        // The last two strings are package lists. After this call the pushed package is the first
        // entry returned for state false.
        knox.applyApplicationPolicy(admin, app, id, true, "", "com.example.games", "com.example.pushed");
        assertEquals("com.example.pushed", apps.getApplicationStateList(false)[0]);
        // Dropped from the policy's list, the app is enabled again.
        knox.applyApplicationPolicy(admin, app, id, true, "", "", "");
        assertEquals(0, apps.getApplicationStateList(false).length);

        // A policy for a container that has gone resets the saved id.
        KnoxContainerManager.removeContainer(id);
        // Removing the container through KnoxContainerManager bypasses KnoxManager, so the saved
        // id still points at the removed container until this policy call detects that it is gone.
        knox.applyCameraAndShareListPolicy(app, id, true, true);
        assertEquals(-1, KnoxManager.getContainerId(app));
    }
}
