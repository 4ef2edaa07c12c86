/*
 * Downloads files over HTTP inside AsyncTask subclasses: APKs to install or upgrade, and images
 * used for home-screen shortcuts and icons. start() calls execute, and doInBackground runs
 * download(), which fetches the URL through the shared HTTP client into memory or into a file and
 * checks the length against Content-Length. The base download() then calls the subclass's
 * onSuccess or onFailure hook and tells AppPushService that the task is complete, and
 * onPostExecute hands the 0/1 result to onResult. Progress appears in one notification per task,
 * keyed by taskId. Upgrade stages are stored per package in shared preferences, so
 * InstallTask.resume can reinstall, or mark as failed, downloads that an earlier process left
 * behind.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelsavio.tmmssuite.knox.KnoxAdapter;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.service.HttpJobExcuter;
import com.pelsavio.tmmssuite.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Each instance is a one-shot AsyncTask. Fields set by the constructor are read on the worker
 * thread by download and on the main thread by the progress and result callbacks.
 */
public abstract class AppInstaller extends AsyncTask implements Serializable {
    protected static String TAG = "AppInstaller";
    /**
     * Static, so every constructor overwrites it for all instances: the folder follows the storage
     * state at the most recent construction. It always ends with '/', so file names are appended
     * directly.
     */
    protected static String baseDir;
	public final String packageName;
    public final String displayName;
    protected Context context;
    protected AtomicBoolean cancelFlag;

	@Override
	protected Object doInBackground(Object[] params) {
		return download((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
	   onResult((Integer) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Long[]) values);
	}

    /**
     * Streams the APK to a file (useStream false), so data stays null and subclasses work with
     * file; the base onSuccess leaves the file in place.
     */
    public static class PackageDownloadTask extends AppInstaller  {
	
    	public PackageDownloadTask(Context context, String packageName, String url) {
    		this(context, packageName, null, url, null, 0L);
    	}
    	
	    public PackageDownloadTask(Context context, String packageName, String displayName, String url, AtomicBoolean cancelFlag, long timestamp) {
	    	super(context, packageName, displayName, cancelFlag, timestamp, url);
	    	
	    	if (url.startsWith("http")) {
		    	this.url = url;
		    	
		    	fileName = this.url.replaceAll(".+/","");
		    	String[] sPath =fileName.split("\\?");
		    	file = new File(baseDir + sPath[0]);
        	}
	    	else {
	        	// A relative path is resolved against the configured server and tagged with the
	        	// device ID. file keeps the value the super constructor built from the part of the
	        	// path before '?'.
	        	String base = AppInventoryConfig.getServerUrl(context, true) + "/officescan/PLS_TMMS_Mobile/appfiles/";    	   
	        	this.url = base + url + "?ID=" + DeviceInfo.getDeviceId(this.context);
	    	}
	    	useStream = false;
	    }

		@Override
		public void start() {
			startTime = System.currentTimeMillis();
	    	// The empty array only satisfies execute; download ignores its arguments.
	    	execute(new String[]{});
		}

		@Override
		protected boolean onFailure() {
			// Removes a partial or size-mismatched file. Returning true makes download return 0
			// even though the transfer failed.
			deleteFile();
			return true;
		}
    }

    public static class UpgradeDownloadTask extends PackageDownloadTask {
		
		/**
		 * Stages are persisted by ordinal, so reordering or inserting constants changes the
		 * meaning of values already stored and the checks in resume.
		 */
		public static enum UpgradeStage {
			UNKNOWN_STAGE,
			DOWNLOADING,
			DOWNLOAD_COMPLETE,
			DOWNLOAD_ERROR,
			INSTALL_CANCEL,
			INSTALL_CONFIRMED,
			INSTALL_COMPLETED
		}

		public UpgradeDownloadTask(Context context, String packageName, String url) {
	    	super(context, packageName, null, url, null, 0);
	    	// Among the subclasses shown, only this one turns on the start, progress, complete and
	    	// failed notifications.
	    	showProgress = true;
	    	
	    	SharedPreferences.Editor editor = getPreferences(context).edit();
	    	// Committed synchronously before the download starts, so a process that dies
	    	// mid-download leaves DOWNLOADING for InstallTask.resume to find.
	    	editor.putInt(stageKey(packageName), UpgradeStage.DOWNLOADING.ordinal());
	    	editor.commit();
		}
		
		public static String stageKey(String packageName) {
			// For example, "com.example.app" gives "com.example.app_app_upgrading_sp_key"; resume
			// relies on this fixed suffix to recover the package name.
			return String.format("%s_app_upgrading_sp_key", packageName);
		}
		
		public static SharedPreferences getPreferences(Context context) {
			return context.getSharedPreferences("com.pelsavio.tmmssuite.enterprise.ui.AppStoreWebView", Context.MODE_PRIVATE);
		}
		
		public static void clearPreferences(Context context) {
			SharedPreferences prefs = getPreferences(context);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	// Clears the stage of every package, plus any other key in this preferences file.
	    	editor.clear();
	    	editor.commit();
		}

		@Override
		protected boolean onSuccess() {
			SharedPreferences.Editor editor = getPreferences(context).edit();
			editor.putInt(stageKey(packageName), UpgradeStage.DOWNLOAD_COMPLETE.ordinal());
	    	editor.commit();
	    	
	    	// After 3 * 60 * 1000 = 180000 ms, a stage still at DOWNLOAD_COMPLETE becomes
	    	// INSTALL_CANCEL; any other value, or a missing key, is left as it is.
	    	new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					SharedPreferences preferences = getPreferences(context);
					SharedPreferences.Editor editor = preferences.edit();
					String key = stageKey(packageName);
					if (preferences.contains(key)) {
						if (preferences.getInt(key, -1) == UpgradeStage.DOWNLOAD_COMPLETE.ordinal()) {
							editor.putInt(key, UpgradeStage.INSTALL_CANCEL.ordinal());
						}
					}
					editor.commit();
				}} , 3 * 60 * 1000);
	    	
			// Runs on the AsyncTask worker thread, because download calls onSuccess from
			// doInBackground.
			AppUtils.installApk(context, file);
			return true;
		}
		
		@Override
		protected boolean onFailure() {
			SharedPreferences preferences = getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			String key = stageKey(packageName);
			if (preferences.contains(key)) {
				// Only DOWNLOADING becomes DOWNLOAD_ERROR; other stages, or a key already removed
				// by clearPreferences, are not written.
				if (preferences.getInt(key, -1) == UpgradeStage.DOWNLOADING.ordinal()) {
					editor.putInt(key, UpgradeStage.DOWNLOAD_ERROR.ordinal());
				}
			}
			editor.commit();
			return super.onFailure();
		}
    }
    
    /**
     * Picks up upgrades that the process left behind: a download cut off by the process's end is marked
     * DOWNLOAD_ERROR, and a finished download not yet installed goes to the installer again.
     */
    public static class InstallTask {
        public static void resume(Context context) {
            SharedPreferences prefs = UpgradeDownloadTask.getPreferences(context);
            // With an empty package name the key is just the suffix "_app_upgrading_sp_key", which
            // every stage key ends with.
            String suffix = UpgradeDownloadTask.stageKey("");
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String key = entry.getKey();
                if (!key.endsWith(suffix) || !(entry.getValue() instanceof Integer)) {
                    continue;
                }
                int stage = (Integer) entry.getValue();
                // For example, "com.example.app_app_upgrading_sp_key" minus the suffix gives
                // "com.example.app".
                String pkg = key.substring(0, key.length() - suffix.length());
                // Only a completed download is looked for on disk; every other stage yields null
                // here.
                File apk = stage == UpgradeDownloadTask.UpgradeStage.DOWNLOAD_COMPLETE.ordinal() ? findDownload(context, pkg) : null;
                if (apk != null) {
                    Log.d(TAG, "resume install of " + pkg);
                    AppUtils.installApk(context, apk);
                } else if (stage == UpgradeDownloadTask.UpgradeStage.DOWNLOADING.ordinal()
                        || stage == UpgradeDownloadTask.UpgradeStage.DOWNLOAD_COMPLETE.ordinal()) {
                    // A download cut off mid-way, or a completed one whose APK is no longer found,
                    // becomes DOWNLOAD_ERROR. DOWNLOAD_ERROR and the INSTALL_* stages are left
                    // unchanged.
                    editor.putInt(key, UpgradeDownloadTask.UpgradeStage.DOWNLOAD_ERROR.ordinal());
                }
            }
            // Edits are collected during the loop and committed once, after iterating over the
            // snapshot from getAll.
            editor.commit();
        }

        /** The downloaded APK of the package in one of the download folders, or null. */
        private static File findDownload(Context context, String packageName) {
            // These are the three folders the AppInstaller constructor can choose as baseDir,
            // searched in this order. getExternalFilesDir may return null, which the loop skips.
            File[] dirs = {context.getExternalFilesDir(null), new File(context.getFilesDir(), "app_push"),
                    new File(Environment.getExternalStorageDirectory(), "app_push")};
            for (File dir : dirs) {
                File[] files = dir == null ? null : dir.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    // getPackageArchiveInfo returns null for files it cannot parse as a package,
                    // so images and stray files are passed over; the first match wins.
                    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(files[i].getPath(), 0);
                    if (info != null && packageName.equals(info.packageName)) {
                        return files[i];
                    }
                }
            }
            return null;
        }
    }

    public static class KnoxInstallTask extends PackageDownloadTask {
		public KnoxInstallTask(Context context, String packageName, String url) {
			super(context, packageName, null, url, null, 0);
		}
		
		@Override
		protected boolean onSuccess() {
		    // Without a valid container nothing is installed, yet the task still counts as a
		    // success.
		    if(KnoxManager.isContainerValid(context)) {
			KnoxAdapter knoxHandler = KnoxManager.getKnoxHandler();
			Log.w(TAG, "installApplication begin " + packageName);
			if (!knoxHandler.installApplication(context, KnoxManager.getContainerId(context), file.toString(), packageName)) {
			    Log.w(TAG, "installApplication failed when downloaded: " + packageName);
			}
		    }
		    // Always true, so download returns 0 even when the install call reports failure; the
		    // APK file is not deleted.
		    return true;
		}
    }
    
    /**
     * Keeps the downloaded image in memory (useStream stays true) and creates a shortcut with it,
     * or without an icon on failure.
     */
    public static class ShortcutDownloadTask extends AppInstaller {
    	public final String shortcutLabel;
    	
		@Override
		protected Object doInBackground(Object[] params) {
			return super.download((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
		   super.onResult((Integer) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			super.updateProgress((Long[]) values);
		}

		public ShortcutDownloadTask(Context context, String packageName, String displayName, String shortcutLabel, String url, AtomicBoolean cancelFlag, long timestamp) {
			super(context, packageName, displayName, cancelFlag, timestamp, url);
	    	
	    	this.shortcutLabel = shortcutLabel;
	    	
	    	if (url.startsWith("http")) {
	    		// The device ID is appended only if the URL does not already carry "?ID=".
	    		if (!url.contains("?ID="))
    	    		this.url = url + "?ID=" + DeviceInfo.getDeviceId(this.context);
	    		else
	    			this.url = url;
        	}
	    	else{   	
	        	String base = AppInventoryConfig.getServerUrl(context, true) + "/officescan/PLS_TMMS_Mobile/images/";    	   
	        	this.url = base + url + "?ID=" + DeviceInfo.getDeviceId(this.context);
	    	}
		}
    	
		//shortcut label is the displayName for downloadTask
    	public ShortcutDownloadTask(Context context, String shortcutLabel, String displayName, String url) {
    		// Argument order traced: packageName gets displayName, the task's displayName field
    		// gets the shortcutLabel argument, and the shortcutLabel field gets the displayName
    		// argument.
    		this(context, displayName, shortcutLabel, displayName, url, null, 0L);
	    }

		@Override
		public void start() {
	    	execute(new String[]{});
		}

		@Override
		protected boolean onSuccess() {
			// decodeByteArray returns null for bytes it cannot decode; that null is logged and
			// passed on as is.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Log.d(TAG, "bitmap = " + bitmap);
			ShortCutControl.createShortcut(context, bitmap, displayName, shortcutLabel);
			// Nothing is written to file on this path, so the effect here is releasing data.
			deleteFile();
			return true;
		}		
		
		@Override
		protected boolean onFailure() {
			ShortCutControl.createShortcut(context, null, displayName, shortcutLabel);
			return true;
		}
    }
    
    public static class ImageDownloadTask extends AppInstaller {

    	public static interface IconCallback {
			boolean onIconReady(Drawable icon, String path);
		}
    	
    	private int slot;
    	
		@Override
		protected Object doInBackground(Object[] params) {
			return download((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
		   onResult((Integer) result);
		}
	
		@Override
		protected void onProgressUpdate(Object[] values) {
			super.updateProgress((Long[]) values);
		}

		private IconCallback callback;
		public ImageDownloadTask(Context context, int slot, String url, IconCallback callback) {
	    	// The URL serves as both packageName and file name, so two image tasks are equal
	    	// exactly when their URLs match.
	    	super(context, url, null, null, 0L, url);
	    	this.slot = slot;
	    	this.callback = callback;
	    	if (url.startsWith("http")) {
	    		this.url = url;
        	}
	    	else {
		    	String base = AppInventoryConfig.getServerUrl(context, true) + "/officescan/PLS_TMMS_Mobile/images/";
		    	
		    	this.url = base + url + "?ID=" + DeviceInfo.getDeviceId(this.context);
	    	}
		}

		@Override
		public void start() {
	    	execute(new String[]{});
		}

		@Override
		protected boolean onSuccess() {
			return true;
		}

		@Override
		protected boolean onFailure() {
			return false;
		}
		
		@Override
		protected Integer download(String... args) {
			// Replaces the base flow: no notifications, no onSuccess/onFailure hooks, and no
			// message to AppPushService. It returns 0 when the bytes arrived intact.
			return !downloadFromNetwork() ? 1 : 0;
		}
		
		@Override
		protected void onResult(Integer result) {
			// No callback is made on failure, or when the bytes do not decode to a bitmap.
			if (result.intValue() == 0 && data != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				Log.d(TAG, "bitmap = " + bitmap);
				if (bitmap != null) {
					BitmapDrawable downloadedIcon = new BitmapDrawable(bitmap);					
					// The slot number is passed as text, for example 3 becomes "3".
					callback.onIconReady(downloadedIcon, String.valueOf(slot));
				}
			}
		}
    }
    
	protected static final int BASE_NOTIFICATION_ID = 0x9999;
	protected NotificationManager notificationManager;   
	public final int taskId;
    /**
     * Progress in tenths of the file: 0 to 10, multiplied by 10 for display.
     */
    protected int lastPercent;
	protected Notification notification;
    protected long startTime;
	
	protected String url;
	
	protected long timestamp;
	/**
	 * Set from Content-Length; 0 means no length is known, which verifySize and updateProgress
	 * both treat as unknown.
	 */
	protected long fileSize;
	protected byte[] data;
	protected String fileName;
	protected File file;
	
	/**
	 * true reads the body into data (readToMemory); false streams it to file (saveToFile).
	 */
	protected boolean useStream = true;
	protected boolean showProgress = false;

	protected void notifyTaskComplete() {
		// The command is sent as an ordinal, together with taskId, so the service can identify
		// which task finished.
		Intent intent = new Intent(context, AppPushService.class);
		intent.putExtra("command", AppPushService.Command.TASK_COMPLETE.ordinal());
        intent.putExtra("taskId", taskId);
        context.startService(intent);
	}
	
	protected boolean onSuccess() {
		return true;
	}
	
	protected boolean onFailure() {
		return false;
	}
	
	protected void onResult(Integer ret) {};

	/**
	 * packageName must be assigned before createTaskId, which reads it.
	 */
	public AppInstaller(Context context, String packageName, String displayName, AtomicBoolean cancelFlag, long timestamp, String filename) {
		this.packageName = packageName;
		this.displayName = displayName;
		taskId = createTaskId();
		this.context = context;
		this.cancelFlag = cancelFlag;
		this.timestamp = timestamp;
		
        // Mounted external storage uses the app's own external folder from API 23 on, or app_push
        // on shared storage before that; otherwise it uses app_push in internal storage.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                baseDir = this.context.getExternalFilesDir(null).getAbsolutePath()+"/";
            }
            else {
        	baseDir = getExternalPath();
            }
        } else {
            baseDir = getInternalPath(context);            
        }
        this.fileName = filename;

        // Drops any query: "app.apk?ID=42" becomes baseDir + "app.apk". A null filename throws
        // here.
        String[] pkgPath = fileName.split("\\?");
        file = new File(baseDir + pkgPath[0]);
                
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public boolean equals(Object object) {
		// Equality uses packageName only, matching hashCode, so two tasks for the same package
		// count as duplicates in sets and maps.
		return ((AppInstaller) object).packageName.equals(this.packageName);
	}

	@Override
	public int hashCode() {
		return packageName.hashCode();
	}

	@Override
	public String toString() {
		return displayName + " : " + taskId;
	}

    public abstract void start();

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	protected void deleteFile() {
		if (file.exists()) 
			file.delete();
		data = null;
	}

	/**
	 * Runs on the worker thread. The hooks decide the result, so a failed download can still
	 * return 0 if onFailure returns true.
	 */
	protected Integer download(String... args) {
		if (showProgress)
			showStartNotification();
		boolean ret = true;
		if (downloadFromNetwork()) {
			if (showProgress)
			    showCompleteNotification();
			ret = onSuccess();
		}
		else {
			if (showProgress)
				showFailedNotification();
			ret = onFailure();
			
		}
		// Sent on both paths, after the hook has run.
		notifyTaskComplete();
		return ret ? 0 : 1;
	}
	
	/**
	 * Called on the main thread for each chunk published by readToMemory or saveToFile.
	 */
	protected void updateProgress(Long... values) {
		long local = values[0];
		// Without a Content-Length the size stays 0: the start notification is kept as it is.
		int currentPercent = fileSize > 0 ? (int) (local * 100 / fileSize / 10) : lastPercent;
		// The update for the whole file reaches the main thread after the complete notification,
		// which it would replace, so it is left out.
		if (currentPercent != lastPercent && local < fileSize) {
			// On API 24 to 25 and from API 26 a new notification is built each step. Below API 24
			// the custom view of the notification made by showStartNotification is updated, so
			// that call must come first; both happen only when showProgress is set.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel("appinstall_notification_channel", "App install notification", NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(notificationChannel);
				notification = new Notification.Builder(context, "appinstall_notification_channel")
					.setSmallIcon(R.drawable.icon_notification)
					.setWhen(System.currentTimeMillis())
					.setProgress(100, currentPercent * 10, false)
					.setOngoing(true)
					.build();
			} else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
				notification.contentView.setProgressBar(R.id.download_progress, 100, currentPercent * 10, false);
				notification.contentView.setTextViewText(R.id.download_percent, currentPercent * 10 + "%");						
			}
			else {
				notification= new Notification.Builder(context)
				        .setSmallIcon(R.drawable.icon_notification)
				        .setWhen(System.currentTimeMillis())
				        .setProgress(100, currentPercent * 10, false)
				        .setOngoing(true)
					.build();
			}
			// Reusing taskId replaces the same status-bar entry instead of adding a new one.
			notificationManager.notify(taskId, notification);
			lastPercent = currentPercent;
		}
	}

	protected boolean downloadFromNetwork() {
		boolean result = false;
		try {
            // spaces are not allowed in the request URI
            String requestUrl = url.replaceAll(" ", "%20");
			Log.d(TAG, String.format("download filename is %s, uri is %s", fileName, requestUrl));
			HttpGet getRequest = new HttpGet(requestUrl);
        	// Initialised lazily on first use; the client is shared through HttpJobExcuter.
        	if (HttpJobExcuter.httpClient == null) {
        		HttpJobExcuter.init(context);
        	}
            HttpResponse getResponse = HttpJobExcuter.httpClient.execute(getRequest);
        	if (getResponse == null) {
        		Log.e(TAG, "http response is null: "+requestUrl);
        		result = false;
        	}
        	else {        		
                StatusLine statusLine = getResponse.getStatusLine();
                // Without a status line the code stays 0 and fails the 200 check below.
                int statusCode = 0;
                if (statusLine != null) {
                    statusCode = statusLine.getStatusCode();
                    Log.d(TAG, String.format("get status code %d", statusCode));
                }
                
                if (statusCode != 200) {
                    Log.e(TAG, "wrong status code, return.");                	
                    // Aborting releases the connection without reading the unwanted body.
                    getRequest.abort();
                    result = false;
                }
                else {
                	Header[] content = getResponse.getHeaders("Content-Length");
            		if (content.length > 0) {
                    	// Example: "Content-Length: 52428" sets fileSize to 52428. Without the
                    	// header the earlier value is kept, which is 0 on a fresh task.
                    	fileSize = Integer.parseInt(content[0].getValue());
                    	Log.d(TAG, "remote file size: "+fileSize);
            		}
                       
        			HttpEntity entity = getResponse.getEntity();
        			
        			// With no entity, result stays false and the download counts as failed.
        			if (entity != null) {
                		InputStream is = entity.getContent();
                		String content_type = entity.getContentType().getValue();
                		
                		Log.d(TAG, "get content type is " + content_type);
                		if (useStream)
                			result = readToMemory(is);
                		else 
                			result = saveToFile(is);
                    }
                }
        	}
			
		} catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so its catch has to come first
            // to be reached.
            e.printStackTrace();
            Log.w(TAG,"ClientProtocolException");           
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG,"IOException");
            // app download failure
            result = false;
        }
        return result;
	}	
	
	protected boolean readToMemory(InputStream is) throws IOException {
       	byte[] buffer = new byte[1024];	
       	
       	ByteArrayBuffer baf = new ByteArrayBuffer(1024);
       	long totalLength = 0;
       	
        int read_count = 0;
        try {
            // Cancellation is checked before each read, so it stops between 1024-byte chunks; the
            // finally block closes the stream even when read throws.
            while (!isCancelled() && (read_count = is.read(buffer)) != -1) {
                baf.append(buffer, 0, read_count);
                totalLength += read_count;
                if (showProgress)
                    publishProgress(new Long[]{totalLength});
            }
        } finally {
            is.close();
        }
		// A cancelled read returns false and leaves data unchanged.
		if (isCancelled()) {
			Log.d(TAG, "User cancelled donwloading product, exit.");
			return false;
		}

		Log.d(TAG, "Local package size : " + totalLength);
		if (!verifySize(totalLength)) {
		    Log.d(TAG,"Package size unmatch, exit.");
		    return false;
		}
		// data is set only after the size check, so a short or cancelled download never exposes
		// partial bytes.
		data = baf.toByteArray();
		return true;
	}

	protected boolean saveToFile(InputStream is) throws IOException {
        File directory = new File(baseDir);
        if (!directory.exists()) {
            // mkdir creates only the last folder, so the parents of baseDir must already exist.
            directory.mkdir();
            chmodFile(directory);
        }	
    	byte[] buffer = new byte[1024];	
    	
        Log.d(TAG, "filelocate: " + file);  
        
        long totalLength = 0;
        int read_count = 0;
        FileOutputStream output = null;
        ByteArrayBuffer baf = new ByteArrayBuffer(1024);
        try {
            output = new FileOutputStream(file);
            while (!isCancelled() && (read_count = is.read(buffer)) != -1) {
                baf.append(buffer, 0, read_count);
                totalLength += read_count;
                if (showProgress)
                    publishProgress(new Long[]{totalLength});
                // The buffer is cleared every pass, so each write holds only the chunk just read;
                // for example, reads of 1024 then 300 bytes give two writes totalling 1324.
                output.write(baf.toByteArray());
                output.flush();
                baf.clear();
            }
        } finally {
            if (output != null)
                output.close();
            is.close();
        }
		// A cancelled or mismatched download leaves the partial file on disk; the caller's
		// onFailure decides whether to delete it.
		if (isCancelled()) {
			Log.d(TAG, "user cancelled donwloading, exit.");
			return false;
		}
		Log.d(TAG, "Local package size : " + totalLength);
		if (!verifySize(totalLength)) {
			Log.d(TAG,"file size unmatch, exit.");
			return false;
		}
		chmodFile(file);
		Log.d(TAG,"write file ok");
		return true;
	}

	// A size of 0 means the server sent no Content-Length, so there is nothing to compare with.
	protected boolean verifySize(long size) {
		// Example: a header of 5000 with 4999 bytes read fails; with no header any length passes.
		return fileSize == 0 || size == fileSize;
	}

	protected int createTaskId() {
		// Sums (c - 'a') over the lowercased package name plus a random int, then adds the base.
		// For example, "ab" followed by "5" gives 0 + 1 + ('5' - 'a' = -44) = -43, so taskId is
		// BASE_NOTIFICATION_ID - 43. Different tasks can produce the same id.
		String serial = packageName + String.valueOf((new Random()).nextInt());
		char[] data = serial.toLowerCase().toCharArray();
		int ti = 0;
		for (char c : data) {
			ti = c - 'a' + ti;
		}
		return ti + BASE_NOTIFICATION_ID;
	}
    
	protected void showStartNotification() {
    	// this is a dummy intent, nothing to be done
		Intent intent = new Intent();
		
		PendingIntent pendingIntent = PendingIntent.getService(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String tickerText = context.getString(R.string.app_push_start_download_ticket);
		
		// custom view showing the download progress
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.download_progress);
		
		remoteView.setTextViewText(R.id.download_title, truncateName(fileName));
		remoteView.setTextViewText(R.id.download_percent, "0%");
		// The bar stays indeterminate until the first updateProgress call sets a value.
		remoteView.setProgressBar(R.id.download_progress, 100, 0, true);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("appinstall_notification_channel", "App install notification", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
			notification = new Notification.Builder(context, "appinstall_notification_channel")
					.setTicker(tickerText)
					.setContentIntent(pendingIntent)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setWhen(System.currentTimeMillis())
					.build();
		}
		else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N){
			// Only below API 24 is the custom progress layout attached; the builder branches leave
			// remoteView unused.
			notification = new Notification(android.R.drawable.stat_sys_download, tickerText, System.currentTimeMillis());
			notification.contentView = remoteView;
			notification.contentIntent = pendingIntent;
		}
		else {
			notification= new Notification.Builder(context)
									.setTicker(tickerText)
									.setContentIntent(pendingIntent)
									.setSmallIcon(android.R.drawable.stat_sys_download)
									.setWhen(System.currentTimeMillis())
									.build();
		}
		
		// Assignment replaces any flags the builder set; the ongoing entry stays until the
		// complete or failed notification replaces it under the same taskId.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(taskId, notification);
	}	

	protected String truncateName(String name) {
		if (name.length() > 30) {
			// Longer names are cut to 29 characters; for example, a 35-character name keeps its
			// first 29.
			return name.substring(0, 29);
		}
		return name;
	}

	protected void showCompleteNotification() {
		// this is a dummy intent, nothing to be done
		Intent intent = new Intent();

		PendingIntent pendingIntent = PendingIntent.getActivity(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String tickerText = context.getString(R.string.app_push_download_complete_ticket);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("appinstall_notification_channel", "App install notification", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
			notification = new Notification.Builder(context, "appinstall_notification_channel")
					.setTicker(tickerText)
					.setContentTitle(tickerText)
					.setContentText(fileName)
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
											.setTicker(tickerText)
											.setContentTitle(tickerText)
											.setContentText(fileName)
											.setSmallIcon(android.R.drawable.stat_sys_download_done)
											.setContentIntent(pendingIntent)
											.setWhen(System.currentTimeMillis());
			notification = builder.build();
		}
		
		// Auto-cancel lets a tap dismiss it; posting under taskId replaces the ongoing progress
		// entry.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(taskId, notification);
	}

	protected void showFailedNotification() {
		// this is a dummy intent, nothing to be done
		Intent intent = new Intent();

		PendingIntent pendingIntent = PendingIntent.getService(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String tickerText = context.getString(R.string.app_push_download_failed_ticket);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("appinstall_notification_channel", "App install notification", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
			notification = new Notification.Builder(context, "appinstall_notification_channel")
					.setTicker(tickerText)
					.setContentTitle(tickerText)
					.setContentText(fileName)
					.setSmallIcon(android.R.drawable.stat_notify_error)
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
											.setTicker(tickerText)
											.setContentTitle(tickerText)
											.setContentText(fileName)
											.setSmallIcon(android.R.drawable.stat_notify_error)
											.setContentIntent(pendingIntent)
											.setWhen(System.currentTimeMillis());
			notification = builder.build();
		}
		
		// Same id as the start and progress notifications, so the failure message takes their
		// place.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(taskId, notification);
	}

	//call when sdcard is mounted
	protected String getExternalPath() {
		return Environment.getExternalStorageDirectory().toString() + "/app_push/";
	}
	
	//call when no sdcard mounted
	protected String getInternalPath(Context context) {
		return context.getFilesDir() + "/app_push/";
	}
	
	protected void chmodFile(File file) {
        Process process = null;
        try {
            process = Runtime.getRuntime()
                    .exec("chmod 775 " + file);
            int exitValue = process.waitFor();
            if (exitValue == 0) {
                Log.d(TAG, "chmod " + file + " success");
            } else {
                Log.d(TAG, "chmod " + file + " failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
