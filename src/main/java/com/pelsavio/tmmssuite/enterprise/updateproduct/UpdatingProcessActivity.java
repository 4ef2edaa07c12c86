/*
 * Downloads an update APK over HTTP and hands it to the system package installer, showing a
 * cancellable dialog meanwhile. onCreate reads the URL and version from the launching intent and
 * shows the dialog. It then deletes any earlier APK and checks the network and free storage;
 * either failure finishes the activity and opens UpdateProductResult. UpdateProductTask fetches
 * the file off the main thread and streams it to a private file, which is copied into the app's
 * external files directory. onPostExecute then either records the version and size and starts the
 * installer, or reports failure. The volatile cancelled flag is set by the dialog's button on the
 * UI thread and polled by the background read loop.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;

public class UpdatingProcessActivity extends SherlockFragmentActivity {
    private static final String LOG_TAG = "tmmssuite.UpdatingProcessActivity";

    /**
     * One name serves both the private file written by openFileOutput and its external copy, so
     * getApkPath and copyApkToExternal point at matching files.
     */
    private static String apkFileName = "TmmsSuite.apk";
    String downloadUrl = null;
    String updateVersion = null;
    /**
     * Grows by each chunk read in saveApkStream and is stored via setDownloadedSize only after a
     * successful download.
     */
    int downloadedBytes = 0;
    String storePath = null;
    /**
     * Set only from the result of copyApkToExternal; while false, onPostExecute reports result
     * type 300.
     */
    private Boolean downloadDone = false;
    private volatile Boolean cancelled = false;

    /**
     * Result types used in this class are 100 (no network), 200 (under 5 MB free) and 300
     * (download not completed); callers finish this activity first.
     */
    private void openResultScreen(int resultType) {
        Intent i = new Intent(this, UpdateProductResult.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("Update_Product_Result_Type", resultType);
        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.lockPortrait(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SharedFileControl.initialize(getApplicationContext());
        // Must run before checkStorageAndDownload, which needs storePath and updateVersion filled
        // in here.
        initDownload();
        checkStorageAndDownload();
    }

    public static String getApkPath(Context context) {
        // Same path that copyApkToExternal writes and launchInstaller opens through storePath.
        String apkPath = context.getExternalFilesDir(null).getAbsolutePath();
        return apkPath + "/" + apkFileName;
    }

    private void initDownload() {
        Intent i = getIntent();
        downloadUrl = i.getStringExtra("Patch_Download_Url");
        updateVersion = i.getStringExtra("Patch_Update_Version");

        Log.d(LOG_TAG, "Download web path is " + downloadUrl);

        storePath = getApkPath(getApplicationContext());

        Log.d(LOG_TAG, "Store file path is " + storePath);

        try {
            // The dialog stays up for the whole download; detaching it finishes this activity. A
            // failure to show it is only printed, so the download still starts.
            MyAlertDialogFragment.newInstance(R.string.update).show(
                    getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkStorageAndDownload() {
        Log.d(LOG_TAG,"last version " + SharedFileControl.getLastVersion() + "  current version " +updateVersion);

        // Removes an APK left from an earlier run before downloading again; a failed delete is
        // only logged.
        File tmp = new File(storePath);
        if(tmp.exists()){
            if(tmp.delete()){
                Log.d(LOG_TAG, "Apk delete successfully.");
            } else {
                Log.d(LOG_TAG, "Apk delete failed.");
            }
        }

        if (!Utils.isNetworkConnected(getApplicationContext())) {
            Log.w(LOG_TAG, "Mobile network status is DISCONNECTED");
            finish();
            openResultScreen(100);

        } else {

            // Free space is measured on the data partition, where openFileOutput first writes the
            // download.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            Log.d(LOG_TAG,"blockSize = "+ blockSize);
            long availableBlocks = stat.getAvailableBlocks();


            Log.d(LOG_TAG,"availableBlocks = "+availableBlocks);
            // Example: 1,000 free blocks of 4096 bytes give 4,096,000 bytes, which integer
            // division turns into 3 MB, below 5, so result 200 is shown.
            long freeStorage = availableBlocks * blockSize;
            Log.d(LOG_TAG,"freeStorage = " +freeStorage/1024/1024);
            if (freeStorage / 1024 / 1024 < 5L) {
                Log.w(LOG_TAG,
                        "Not enough storage is available to update product.("
                                + freeStorage + ")");
                finish();
                openResultScreen(200);
            } else {
                new UpdateProductTask().execute();
            }
        }
    }

    private void launchInstaller() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context context = getApplicationContext();
                if (storePath != null) {
                    Uri contentUri = getApkUri(context, new File(storePath));
                    Intent installIntent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(contentUri, "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(installIntent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + storePath),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Uri getApkUri(Context context, File apkFile) {
        // The authority must match a FileProvider declared for the app, and the APK's directory
        // must be covered by its paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.pelsavio.tmmssuite.util.GenericFileProvider", apkFile);
    }

    /**
     * Dialog shown while the download runs; newInstance stores the given string resource id under
     * "title" in the fragment arguments.
     */
    public static class MyAlertDialogFragment extends SherlockDialogFragment {
        public static MyAlertDialogFragment newInstance(int title) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Removing the dialog fragment also finishes the host activity.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_updating, null);

            TextView progressText = (TextView) view
                    .findViewById(R.id.update_text);
            progressText.setText(R.string.updating_product_text);

            return new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setPositiveButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    ((UpdatingProcessActivity) getActivity()).cancelled = true;
                                    getActivity().finish();
                                }
                            }).create();
        }
    }

    /**
     * The Long result is always null; the outcome reaches onPostExecute only through the
     * downloadDone and cancelled fields.
     */
    private class UpdateProductTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            Log.d(LOG_TAG,
                    "UpdateProductTask doInBackground: " + downloadUrl);

            runDownload();
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(LOG_TAG, "UpdateProductTask onPostExecute");

            // cancelled is checked first, so a cancel that arrives after the copy finished still
            // skips the install.
            if (cancelled) {
                Log.d(LOG_TAG, "User cancelled.");
            } else if (downloadDone) {
                Log.d(LOG_TAG, "Lanuch new apk to install");
                // Version and byte count are saved only on success, before the activity finishes
                // and the installer starts.
                SharedFileControl.setLastVersion(updateVersion);
                SharedFileControl.setDownloadedSize(downloadedBytes);
                finish();
                launchInstaller();
            } else {
                finish();
                openResultScreen(300);
                Log.d(LOG_TAG, "Download failed, not lanuch it");
            }
        }
    }

    private void runDownload() {
        downloadApk(true);
    }

    /**
     * Returns true whenever a request was sent and its response handled, even if nothing was
     * saved. runDownload ignores the return value, and success is judged only by downloadDone.
     * requestLicense is passed to ComposeUri.compose.
     */
    private boolean downloadApk(boolean requestLicense) {
        try {
            Context context = getApplicationContext();
            String uri = ComposeUri.compose(context, downloadUrl, requestLicense);
            if(uri != null){
                Log.d(LOG_TAG,"download_uri is " + uri );
                HttpGet request = new HttpGet(uri);
                // Network failures surface as IOException or ClientProtocolException, which are
                // printed below, and the method returns false.
                HttpResponse response = new TMMSHttpClient(context).execute(request);
                handleResponse(response);
                return true;
            } else {
                Log.d(LOG_TAG,"download_uri is null");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void handleResponse(HttpResponse response) throws HttpResponseException, IOException {
        // A null response, a null entity or an unrecognised content type leaves downloadDone
        // false, which gives result 300.
        if (response != null) {
            StatusLine status = response.getStatusLine();
            if (status != null) {
                Log.d(LOG_TAG,
                        String.format("download product, get status code %d",
                                status.getStatusCode()));
            }

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                // Matched by prefix so that a content type carrying parameters such as a charset
                // still counts as an APK.
                String contentType = entity.getContentType().getValue();
                Log.d(LOG_TAG, "download product, get content type is "
                        + contentType);

                if (contentType.startsWith("application/octet-stream")
                        || contentType.startsWith("application/vnd.android.package-archive")) {
                    saveApkStream(inputStream);
                } else {
                    Log.d(LOG_TAG, "unknow content type");
                }
            }
        }
    }

    @SuppressLint("WorldReadableFiles")
    private void saveApkStream(InputStream inputStream) throws IOException {
        // The body is read and written in chunks of at most 1 KB.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        ByteArrayBuffer baf = new ByteArrayBuffer(bufferSize);
        int current = 0;
        // MODE_PRIVATE writes into getFilesDir(), the same path copyApkToExternal reads, and
        // truncates any existing file.
        FileOutputStream outputStream = openFileOutput(apkFileName, Context.MODE_PRIVATE);

        try {
            // The flag is checked before each read, so a cancel takes effect once the current read
            // returns.
            while (!cancelled) {
                current = inputStream.read(buffer);
                if (current == -1) {
                    break;
                }

                // Each chunk goes through baf, is written and flushed, and baf is then cleared, so
                // baf never holds more than one chunk.
                baf.append(buffer, 0, current);
                outputStream.write(baf.toByteArray());
                outputStream.flush();
                baf.clear();
                downloadedBytes += current;
            }
        } finally {
            outputStream.close();
            inputStream.close();
        }

        if (cancelled) {
            Log.d(LOG_TAG, "User cancelled donwloading product, exit.");
        } else {
            // Runs only after a complete, uncancelled read; downloadDone becomes true only if the
            // copy succeeds.
            downloadDone = copyApkToExternal(getApplicationContext());
        }
    }

    /**
     * Copies the private APK to the external path that getApkPath returns. Returns false if the
     * source file is absent or any exception occurs.
     */
    public static boolean copyApkToExternal(Context context) {
        String oldPath = context.getFilesDir().getAbsolutePath() + "/" + apkFileName;
        String newPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + apkFileName;

        try {
            File tmp = new File(oldPath);
            if(tmp.exists()){
                InputStream inputStream = new FileInputStream(oldPath);
                FileOutputStream outputStream = new FileOutputStream(newPath);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks; the finally block closes both streams even if a read or
                // write fails, and the exception then reaches the catch below.
                try {
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    inputStream.close();
                    outputStream.close();
                }
                Log.d(LOG_TAG, "copy file from " + oldPath + " to " + newPath + " success");
                return true;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "copy file from " + oldPath + " to " + newPath + " fail");
            e.printStackTrace();
        }
        return false;
    }
}
