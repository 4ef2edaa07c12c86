/*
 * Fills the files folder with system logs, an uploaded APK and a virus record, then presses
 * collect on CollectLogActivity. It checks which log files are written, which end up in the zip
 * and what the result text shows. Replacing the AsyncTask executor with an inline runner makes the
 * background work run on the test thread; idling the main looper then delivers its result. A
 * second run checks a chosen log that is missing.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.mdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CollectLogActivityTest {

    /**
     * Creates any missing parent folders and writes the text in the platform default charset.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
        return file;
    }

    @Test
    public void collectsEveryLogAndZipsTheChosenOnes() throws Exception {
        CollectLogActivity activity = Robolectric.setupActivity(CollectLogActivity.class);
        File files = activity.getFilesDir();
        write(new File(files, "sys_log.txt"), "sys");
        write(new File(files, "sys_log.txt.1"), "older sys");
        File apk = write(new File(files, "upload_app/app.apk"), "apk");
        // The description holds a newline, which the virus log is expected to turn into ", ".
        DetectedVirusDateHelper.getInstance(activity).addRecord(DetectedVirusDateHelper.TYPE_INSTALLED, "com.bad",
                "malware_X\nBad", ScanThread.SOURCE_MANUAL);

        ListView list = (ListView) activity.findViewById(R.id.collect_log_list);
        list.setItemChecked(2, false); // running services not chosen
        // Runnable::run executes each task at once on the calling thread, so the click finishes
        // the collection before idle runs the posted completion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.collect_log_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // All six logs are written, including run_service_log.txt whose item was unchecked; only
        // the zip contents follow the checkboxes.
        for (String log : new String[] { "run_app_log.txt", "run_service_log.txt", "install_app_log.txt",
                "run_process_log.txt", "virus_log.txt", "device_info_log.txt" }) {
            assertTrue(log, new File(files, log).length() > 0);
        }
        String virusLog = new String(java.nio.file.Files.readAllBytes(new File(files, "virus_log.txt").toPath()));
        // The record is expected to be written as "package: name, description" under the Manual
        // Scan source.
        assertTrue(virusLog, virusLog.contains("Manual Scan") && virusLog.contains("com.bad: malware_X, Bad"));
        File zip = new File(files, CollectLogActivity.ZIP_NAME);
        // Entries are flat names, so the APK appears as app.apk without its upload_app folder.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("app.apk", "sys_log.txt", "sys_log.txt.1",
                "run_app_log.txt", "install_app_log.txt", "virus_log.txt", "device_info_log.txt",
                "run_process_log.txt")), entries(zip));
        // Uploaded APKs are deleted once they have been zipped.
        assertFalse("uploaded APKs are removed once zipped", apk.exists());
        assertTrue(((TextView) activity.findViewById(R.id.collect_log_result)).getText().toString()
                .contains(zip.getAbsolutePath()));

        // The system log was chosen but is missing: the archive is made without it.
        new File(files, "sys_log.txt").delete();
        new File(files, "sys_log.txt.1").delete();
        // Unchecks every item except position 0.
        for (int i = 1; i < list.getCount(); i++) {
            list.setItemChecked(i, false);
        }
        activity.findViewById(R.id.collect_log_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The archive keeps the same name and is rebuilt; the expected result is
        // run_process_log.txt alone.
        assertEquals(Collections.singleton("run_process_log.txt"), entries(zip));
    }

    /**
     * Collects entry names into a set, so the comparison ignores order.
     */
    private static Set<String> entries(File zip) throws IOException {
        Set<String> names = new HashSet<String>();
        ZipFile zipFile = new ZipFile(zip);
        for (java.util.zip.ZipEntry e : Collections.list(zipFile.entries())) {
            names.add(e.getName());
        }
        zipFile.close();
        return names;
    }
}
