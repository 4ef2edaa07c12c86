/*
 * Runs one pattern update in a short-lived activity and reports its result. onCreate uses the
 * static updating flag to block a second instance. It refuses to start while a threat or privacy
 * scan is alive or while the persisted KEY_AU_STATUS preference says Running, and it records a
 * network error at once when offline. Otherwise it marks the status Running and starts UpdateTask,
 * which calls the engine off the main thread. onPostExecute writes system and update logs unless
 * the update is server-driven, sets notifications, saves time and version after success, and may
 * broadcast a policy sync. It then clears the Running status and opens the result dialog. An
 * updating dialog offers cancel, and the back key also cancels.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antimalware.info.UpdateInfo;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antimalware.db.UpdateLogDb;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.service.MsgToAntiMalwareService;
import com.pelsavio.tmmssuite.setting.ScanSetting;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.syslog.SysLogHelper;
import com.pelsavio.tmmssuite.syslog.SysLogRW;
import com.pelsavio.tmmssuite.syslog.SysLogWriter;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.PrepareVSAPI;
import com.pelsavio.tmmssuite.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TmmsUpdateActivity extends SherlockFragmentActivity {

    private static final String LOG_TAG = LogTagUtil.getTag(TmmsUpdateActivity.class);
    /**
     * Process-wide guard against a second update activity. The instance that set it clears it in
     * onDestroy.
     */
    public static boolean updating = false;
    /**
     * True only in the instance that claimed the static flag, so an instance that was rejected at
     * start does not clear the flag for the one still running.
     */
    private boolean setUpdating = false;
    MsgToAntiMalwareService antiMalwareService;
    private SharedPreferences prefs = null;
    /**
     * Version before the update. It is replaced by the engine's version only after RESULT_UPDATED,
     * so for every other outcome the reported and saved version is the old one.
     */
    private String lastPatternVersion = null;
    private int lastResult = -1;
    public int retryCount = -1;
    public int progress = -1;
    /**
     * Engine result code written in doInBackground and read in onPostExecute. AsyncTask runs these
     * in that order, so the value is set before it is read.
     */
    public int updateResult = -1;
    public int errorCode = -1;
    private Date lastUpdateTime = null;
    ConnectivityManager connectivityManager = null;
    NetworkInfo networkInfo = null;
    TmmsAntiMalwareJni antiMalwareJni = null;
    PrepareVSAPI prepareVsApi = null;
    /**
     * Read from the UPDATE_DRIVEN_BY_SERVER extra; when true, the local system-log and update-log
     * entries are skipped.
     */
    private boolean serverDriven = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every instance binds in onCreate, including those that finish at once, so every instance
        // unbinds here; the static flag is reset only by the instance that set it.
        antiMalwareService.unbind();
        if (setUpdating) {
            updating = false;
        }
    }

    public enum UpdateOutcome {
        FINISHED, FAILURE, CANCEL
    }

    /**
     * Convert result code to result message.
     */
    private String getResultMessage(Context context, int errorCode) {
        String result;
        switch (errorCode) {
            case MarsSdkEngineManager.RESULT_FAILED:
                result = context.getText(R.string.update_failed).toString();
                break;
            case MarsSdkEngineManager.RESULT_UPDATED:
                result = context.getText(R.string.update_success).toString();
                break;
            case MarsSdkEngineManager.RESULT_NO_UPDATE_NEEDED:
                result = context.getText(R.string.update_no_need).toString();
                break;
            case MarsSdkEngineManager.RESULT_NETWORK_ERROR:
                result = context.getText(R.string.update_network_error).toString();
                break;
            case MarsSdkEngineManager.RESULT_CANCELLED:
                result = context.getText(R.string.update_cancel).toString();
                break;
            case MarsSdkEngineManager.RESULT_NO_STORAGE:
                result = context.getText(R.string.update_limited_storage).toString();
                break;
            // Any code not listed above, including the initial -1, maps to the failed message.
            default:
                result = context.getText(R.string.update_failed).toString();
        }
        return result;
    }

    private void loadServerDrivenFlag() {
        Intent intent = getIntent();
        serverDriven = intent.getBooleanExtra("UPDATE_DRIVEN_BY_SERVER", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.initActivity(this);
        super.onCreate(savedInstanceState);
        loadServerDrivenFlag();
        // Captured before any update so that the offline path and failed updates can still report
        // the current version; it is also handed to ProxyInformation.
        lastPatternVersion = MarsSdkEngineManager.getPatternVersion();
        Log.d(LOG_TAG, "Before update, lastMarsSdkPatternVer = " + lastPatternVersion);

        ProxyInformation.setLastPatternVersion(lastPatternVersion);

        antiMalwareService = new MsgToAntiMalwareService(getApplicationContext());
        antiMalwareService.bind();

        // Window features must be requested before any content is added, so this precedes the
        // dialog fragment shown below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d(LOG_TAG, "Beforeupdatenow updatenow = " + updating);
        // A second launch while one is active finishes at once, without touching the flag, the
        // preferences or the engine.
        if (updating) {
            finish();
        } else {
            updating = true;
            setUpdating = true;
            prefs = getSharedPreferences("SCAN_AU_SHARED", MODE_PRIVATE);
            // Scan and manual-update conflicts each open ConflictDialog with a type extra (1 for
            // scan, 4 for update) and then finish.
            if (isScanRunning()) {
                Log.w(LOG_TAG, "before ScanThread.getCurrentInstance");
                Log.w(LOG_TAG,
                        "Scan is running when we want to start update, quit this schedule");
                showScanConflictDialog();
                finish();
            } else if (isUpdateRunning()) {
                Log.w(LOG_TAG, "before showConflictDialogWithManuUpdate");
                showManualUpdateConflictDialog();
                finish();
            } else {
                Log.w(LOG_TAG,"before ConnectivityChecker");
                boolean connectivity = Utils.isNetworkConnected(getApplicationContext());
                lastUpdateTime = new Date();
                // Offline path: records a network-error result with update type 2 and logs a
                // failure unless server-driven. It then shows notification 3 and the result
                // dialog, and it never marks the status Running.
                if (!connectivity) {
                    Log.w(LOG_TAG, "Mobile network status is DISCONNECTED");
                    UpdateInfo.setNetworkStatus(false);
                    UpdateInfo.setPatternVersion(lastPatternVersion);
                    UpdateInfo.setResultMessage(getResultMessage(getApplicationContext(), MarsSdkEngineManager.RESULT_NETWORK_ERROR));
                    UpdateInfo.setUpdateTime(lastUpdateTime);
                    UpdateInfo.setUpdateType(2);
                    if (!serverDriven) {
                        writeSysLog(getApplicationContext(), UpdateOutcome.FAILURE);
                        UpdateLogDb.addLog(getApplicationContext(), 2, getResultMessage(
                                getApplicationContext(), MarsSdkEngineManager.RESULT_NETWORK_ERROR));
                    }
                    UpdateNotifier.showNotification(getApplicationContext(), 3);
                    showUpdateResult();
                    finish();

                } else {
                    Log.w(LOG_TAG,"before setNetworkStatus");
                    UpdateInfo.setNetworkStatus(true);
                    // Running is persisted before the task starts so that a later launch sees it
                    // through isUpdateRunning; onPostExecute changes it back.
                    setUpdateRunning();
                    Log.w(LOG_TAG,"before UpdateTask().execute");
                    new UpdateTask().execute();
                }
            }
            
            // The progress dialog is shown on every branch, including those that already called
            // finish; any exception from showing it is only printed.
            try {
                MyAlertDialogFragment.newInstance(R.string.update).show(
                        getSupportFragmentManager(), "dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class UpdateTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {
        	
        	Log.d(LOG_TAG, "enter UpdateTask doInBackground");
            
            UpdateNotifier.showNotification(getApplicationContext(), 2);
            
            updateResult = MarsSdkEngineManager.updatePatternAuto();

            Log.d(LOG_TAG, "marssdk pattern update complete, result code is "
                    + updateResult);
            Log.d(LOG_TAG, "the last mxsdk pattern version is "
                    + MarsSdkEngineManager.getPatternVersion());
            
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(LOG_TAG, "onPostExecute");
            
            lastUpdateTime = new Date();
            
            // Each result code picks a notification and a syslog outcome. RESULT_UPDATED refreshes
            // the version, shows notification 0 and saves the time. NO_UPDATE_NEEDED cancels the
            // notification and saves the time. CANCELLED cancels it and logs CANCEL. NETWORK_ERROR
            // shows 3, NO_STORAGE shows 4 and any other code shows 1, and all three log FAILURE.
            if (updateResult == MarsSdkEngineManager.RESULT_UPDATED) {
                Log.d(LOG_TAG, "Update successful!");
                
                lastPatternVersion = MarsSdkEngineManager.getPatternVersion();
                
                if (!serverDriven) {
                    writeSysLog(getApplicationContext(), UpdateOutcome.FINISHED);
                }
                
                UpdateNotifier.showNotification(getApplicationContext(), 0);
                
                saveLastUpdateTime();
            } else if (updateResult == MarsSdkEngineManager.RESULT_NO_UPDATE_NEEDED) {
                Log.d(LOG_TAG, "NO_UPDATE_NEEDED");
                
                UpdateNotifier.cancelNotification(getApplicationContext());
                
                if (!serverDriven) {
                    writeSysLog(getApplicationContext(), UpdateOutcome.FINISHED);
                }
                
                saveLastUpdateTime();
            } else if (updateResult == MarsSdkEngineManager.RESULT_CANCELLED) {
                UpdateNotifier.cancelNotification(getApplicationContext());
                
                if (!serverDriven) {
                    writeSysLog(getApplicationContext(), UpdateOutcome.CANCEL);
                }
            } else if (updateResult == MarsSdkEngineManager.RESULT_NETWORK_ERROR) {
                Log.d(LOG_TAG, "NETWORK_ERROR");
                if (!serverDriven) {
                    writeSysLog(getApplicationContext(), UpdateOutcome.FAILURE);
                }
                UpdateNotifier.showNotification(getApplicationContext(), 3);
            } else if (updateResult == MarsSdkEngineManager.RESULT_NO_STORAGE) {
                Log.d(LOG_TAG, "UPDATE_NOT_MEMORY");
                if (!serverDriven) {
                    writeSysLog(getApplicationContext(), UpdateOutcome.FAILURE);
                }
                UpdateNotifier.showNotification(getApplicationContext(), 4);
            } else {
                Log.d(LOG_TAG, "mxsdk update failed, error code:" + updateResult);
                if (!serverDriven) {
                    writeSysLog(getApplicationContext(), UpdateOutcome.FAILURE);
                }
                UpdateNotifier.showNotification(getApplicationContext(), 1);
            }

            if (!serverDriven) {
                UpdateLogDb.addLog(getApplicationContext(), 2,
                        getResultMessage(getApplicationContext(), updateResult));
            }

            // In mode 2, and only when the server is reachable, the result and a formatted
            // timestamp go to the shared file. A SYNC broadcast with SYNC_FROM 1 is then sent,
            // delivered only to receivers that hold the RECEIVER permission.
            if (GlobalConfig.getMode() == 2) {
                if (ProxyInformation.isServerAvailable()) {
                    SharedFileControl
                            .setLastUpdateResult(updateResult);
                    SharedFileControl.setLastUpdateTime(getCurrentTimestamp());
                    // Sync policy from server
                    Log.d(LOG_TAG, "Do sync policy after pattern updated. Sync by manual.");
                    Intent syncPolicy = new Intent();
                    syncPolicy.setAction("com.pelsavio.tmmssuite.SYNC");
                    syncPolicy.putExtra("SYNC_FROM", 1);
                    sendBroadcast(syncPolicy,
                            "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
                }
            }

            Log.d(LOG_TAG, "clearUpdateFlag");
            // Clearing Running before finishing lets the next update launch pass the
            // isUpdateRunning check.
            clearUpdateFlag();
            // UpdateInfo must be filled before showUpdateResult, which reads its message and
            // network status.
            UpdateInfo.setPatternVersion(lastPatternVersion);
            UpdateInfo.setUpdateTime(lastUpdateTime);
            UpdateInfo.setUpdateType(2);
            UpdateInfo.setResultMessage(getResultMessage(
                    getApplicationContext(), updateResult));
            Log.d(LOG_TAG, "updateResultActivity4Consumer");
            showUpdateResult();
            finish();

        }

        /**
         * Stores the time as epoch milliseconds in a string, so a Date at 1000 ms is saved as
         * "1000", together with the current lastPatternVersion; only called after UPDATED or
         * NO_UPDATE_NEEDED.
         */
        private void saveLastUpdateTime() {
            String timeString = String.valueOf(lastUpdateTime.getTime());
            ScanSetting scanSetting = new ScanSetting(getApplicationContext());
            scanSetting
                    .setLastUpdateTime(timeString);
            scanSetting
                    .setPatternVersion(lastPatternVersion);
        }
    }

    private void cancelUpdate() {
        // A false return is only logged; the running task's onPostExecute still handles whatever
        // code the engine returns.
        boolean ret = MarsSdkEngineManager.cancelPatternUpdate();
        if (!ret)
            Log.e(LOG_TAG, "cancelUpdate ERROR!");
    }

    private void showScanConflictDialog() {
        Intent conflictIntent = new Intent();
        conflictIntent.setClassName(getApplicationContext().getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        conflictIntent.putExtra("Au_Scan_Conflict_Type", 1);
        startActivity(conflictIntent);
    }

    private void showManualUpdateConflictDialog() {
        Intent conflictIntent = new Intent();
        conflictIntent.setClassName(getApplicationContext().getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        conflictIntent.putExtra("Au_Scan_Conflict_Type", 4);
        startActivity(conflictIntent);
    }

    /**
     * Maps FINISHED, FAILURE and CANCEL to codes 0, 1 and 2 of a MANUAL_UPDATE_RESULT entry;
     * nothing is written if no entry was built.
     */
    private void writeSysLog(Context context, UpdateOutcome outcome) {
        SysLogWriter writer = new SysLogRW(context);
        String actLog = null;
        switch (outcome) {
            case FINISHED:
                actLog = SysLogHelper.buildLog(
                        SysLogHelper.LogType.MANUAL_UPDATE_RESULT, 0, context);
                break;
            case FAILURE:
                actLog = SysLogHelper.buildLog(
                        SysLogHelper.LogType.MANUAL_UPDATE_RESULT, 1, context);
                break;
            case CANCEL:
                actLog = SysLogHelper.buildLog(
                        SysLogHelper.LogType.MANUAL_UPDATE_RESULT, 2, context);
                break;
            default:
                // unknown case
                break;
        }

        if (actLog != null) {
            writer.write(actLog);
        }
    }

    private void showUpdateResult() {
        Intent updateResultIntent = new Intent();
        // When errorCode equals RESULT_NO_STORAGE, the generic failed message is sent instead of
        // UpdateInfo's message.
        if (errorCode == MarsSdkEngineManager.RESULT_NO_STORAGE) {
            String noSpaceMessage = getResultMessage(
                    getApplicationContext(), MarsSdkEngineManager.RESULT_FAILED);
            updateResultIntent.putExtra("logresult", noSpaceMessage);
        } else {
            updateResultIntent.putExtra("logresult", UpdateInfo.resultMessage);
        }
        if (UpdateInfo.isNetworkAvailable()) {
            updateResultIntent.putExtra("network status", true);
        } else {
            updateResultIntent.putExtra("network status", false);
        }
        updateResultIntent
                .setClass(getApplicationContext(), UpdateResultDialog.class);
        startActivity(updateResultIntent);
    }

    /**
     * A Running status in preferences counts only when the current ScanThread is alive and is a
     * threat or privacy scan. A stale status with a dead thread is logged and ignored, so it does
     * not block the update.
     */
    private boolean isScanRunning() {
        boolean result = false;
        SharedPreferences prefs = getSharedPreferences("SCAN_AU_SHARED",
                MODE_PRIVATE);
        String manualStatus = prefs.getString("KEY_MANUAL_SCAN_STATUS",
                "N/A");

        String autoStatus = prefs.getString("KEY_REALTIME_SCAN_STATUS",
                "N/A");

        if (manualStatus.equals("Running")
                || autoStatus.equals("Running")) {
            ScanThread scanThread = ScanThread.getCurrentInstance();
            if (scanThread == null || scanThread.isAlive() == false) {
                Log.w(LOG_TAG, "Scan status is true but scan thread is dead.");
            } else {
                if (scanThread.isThreatScan()) {
                    result = true;
                } else if (scanThread.isPrivacyScan()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Changes Running to Quit; any other status, including a missing one read as "N/A", is left as
     * it is.
     */
    private void clearUpdateFlag() {
        prefs = getSharedPreferences("SCAN_AU_SHARED", MODE_PRIVATE);
        String status = prefs.getString("KEY_AU_STATUS",
                "N/A");
        Log.d(LOG_TAG, "Update status is " + status);
        if (status.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_AU_STATUS",
                    "Quit");
            editor.commit();
        }
    }

    private boolean isUpdateRunning() {
        boolean ret = false;
        prefs = getSharedPreferences("SCAN_AU_SHARED", MODE_PRIVATE);
        String status = prefs.getString("KEY_AU_STATUS",
                "N/A");
        if (status.equals("Running")) {
            ret = true;
        }

        return ret;
    }

    private void setUpdateRunning() {
        prefs = getSharedPreferences("SCAN_AU_SHARED", MODE_PRIVATE);
        String status = prefs.getString("KEY_AU_STATUS",
                "N/A");
        // Writes Running only when it is not already set, which avoids a needless commit.
        if (!status.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_AU_STATUS",
                    "Running");
            editor.commit();
        }
    }

    public static String getCurrentTimestamp() {
        // Locale.US keeps the digits and separators fixed whatever the device locale, giving for
        // example "2024-01-09 09:05:03" style text with zero-padded fields.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(new Date());
    }

	/**
	 * Updating dialog with a single button labelled cancel. The button asks the engine to cancel
	 * and finishes the hosting TmmsUpdateActivity, which it casts to.
	 */
	public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance(int title) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();

            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);

            return frag;
        }

        public void onDetach() {
            super.onDetach();
            // Detaching the dialog also finishes the hosting activity, so the screen does not
            // outlive its dialog.
            getActivity().finish();
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            View alertView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_updating, null);

            return new AlertDialog.Builder(getActivity())
                    .setView(alertView)
                    .setPositiveButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((TmmsUpdateActivity) getActivity())
                                            .cancelUpdate();
                                    getActivity().finish();
                                }
                            }).create();
        }
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back always finishes and consumes the key. The engine cancel is requested only while the
        // static flag is set, and that flag reflects whichever instance is running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(updating) {
                cancelUpdate();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
