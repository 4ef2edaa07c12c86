/*
 * Gathers device diagnostics into private text files and packs chosen ones into a zip. collectLogs
 * asks AppPackage for running apps, services, installed apps and processes, reads scan records
 * from a content provider and takes DeviceInfoUtil's map, handing each set to a write method that
 * uses openFileOutput, so every report lands in the app's files directory. compressLogs later
 * rebuilds those same paths from getFilesDir(), so the file names on both sides must stay in step;
 * apart from sys_log.txt, the reports it packs exist only after an earlier collectLogs run. After
 * a successful zip, deleteApkFiles clears the APKs staged under upload_app.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LogRetriever {
	private final static String TAG = "LogRetriever";
	/**
	 * Supplies the files directory, the content resolver and the ActivityManager used by the
	 * methods below.
	 */
	private Context context;
	
	/**
	 * Scan type that writeVirusLog prints as "Manual Scan"; any other type reads as "Real Time
	 * Scan". It is public, static and non-final, so a change affects every instance.
	 */
	public static int manualScanType = 0x02;
	
	public LogRetriever(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Removes regular files in files/upload_app whose lower-cased name ends in "apk";
	 * subdirectories and other files stay, and nothing is searched recursively. A missing
	 * directory or a null listing ends the method quietly.
	 */
	public void deleteApkFiles() {
		String filesDir = context.getFilesDir().getAbsolutePath();
		if (filesDir != null) {
			File dir = new File(filesDir + "/upload_app/");
			if (dir.exists()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile()
								&& files[i].getName().toLowerCase().endsWith("apk")) {
							try{
								// File.delete reports failure by returning false, which is
								// ignored; the catch only sees runtime errors such as a
								// SecurityException.
								files[i].delete();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Regenerates the report files in a fixed sequence, synchronously on the calling thread. Each
	 * writer returns without touching its file when handed a null list, so an earlier file of that
	 * name survives.
	 */
	public void collectLogs() {
		List<AppPackage.AppInfo> runningAppInfos = AppPackage.getInstance().getRunningApps(context, false);
		writeRunningAppLog("run_app_log.txt", runningAppInfos);
		
		List<AppPackage.ServiceInfo> runningServices = AppPackage.getInstance().getRunningServices(context, false);
		writeServiceLog("run_service_log.txt", runningServices);
		
		List<AppPackage.AppInfo> installedApplications = AppPackage.getInstance().getInstalledApps(context, false);
		writeInstalledAppLog("install_app_log.txt", installedApplications);
		
		List<AppPackage.ProcessInfo> runningProcess = AppPackage.getInstance().getRunningProcesses(context, false);
		writeRunningProcessLog("run_process_log.txt", runningProcess);
		
		// Reads every row of the TMScanLog table behind the scan provider's authority; a null
		// cursor, as when no provider answers that authority, leaves entries empty so
		// virus_log.txt still gets its header.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://"
				+ GlobalConfig.getScanAuthority()
				+ "/"
				+ "TMScanLog"), null, null, null, null);
		
		List<VirusLogEntry> entries = new ArrayList<VirusLogEntry>();
		if(cursor != null){
			while (cursor.moveToNext()) {
				VirusLogEntry entry =  new VirusLogEntry();
				entry.setType(cursor.getInt(cursor
						.getColumnIndex("Type")));
				entry.setResult(cursor.getString(cursor
								.getColumnIndex("Result")));
				entry.setInstallType(cursor.getInt(cursor
						.getColumnIndex("InstallType")));
				// DateCreated holds epoch milliseconds, as Date(long) expects.
				entry.setDate(new Date(cursor.getLong(cursor
						.getColumnIndex("DateCreated"))));
				entries.add(entry);
			}
			cursor.close();
		}
		
		writeVirusLog("virus_log.txt",entries);

        HashMap<String, String> infoMap = DeviceInfoUtil.getDeviceInfo(context);
        
		writePropertiesFile("device_info_log.txt", infoMap);
	}
	
	/**
	 * Builds a fixed 20-character label: the text left-aligned in an 18-space field followed by ":
	 * ". For "PID" that gives "PID", 15 spaces, then ": ". Labels of 19 or 20 characters overwrite
	 * the colon and space, and longer ones throw ArrayIndexOutOfBoundsException, so labels must
	 * stay at 18 characters or fewer (the longest passed here is 17).
	 */
	private String padLabel(String str) {
		int initLen = 18;
		char[] padded = new char[initLen + 2]; // 2 for ": "
		for (int i = 0; i < initLen; i++)
			padded[i] = ' ';
		padded[initLen] = ':';
		padded[initLen + 1] = ' ';
		for (int i = 0; i < str.length(); i++)
			padded[i] = str.charAt(i);
		return new String(padded);
	}
	
	/**
	 * Builds zipFile from the staged upload_app files, the reports chosen by index in which, and a
	 * few always-included files. Index map: 0 sys_log.txt (plus sys_log.txt.1 if present), 1
	 * run_app_log.txt, 2 run_service_log.txt, 3 install_app_log.txt, 4 virus_log.txt, 5
	 * device_info_log.txt. For which = {1, 4} the list is the upload_app files, run_app_log.txt,
	 * virus_log.txt, then run_process_log.txt, plus library.prop when it exists.
	 */
	public void compressLogs(int[] which, File zipFile) {
		Log.d(TAG,"compress");
		
		if (zipFile.exists()) {
			zipFile.delete();
		}

		List<File> sourceFiles = new ArrayList<File>();

		int which_length = which.length;

		String filesDir = context.getFilesDir().getAbsolutePath();
		
		
		if (filesDir != null) {
			File dir = new File(filesDir + "/upload_app/");
			if (dir.exists()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						// Every regular file in upload_app is packed whatever its extension, while
						// only the apk ones are deleted afterwards.
						if (files[i].isFile()) {
							try{
								Log.e(TAG, "sourceFiles.add : " + files[i].getAbsolutePath());
								sourceFiles.add(new File(files[i]
										.getAbsolutePath()));
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		// only add log file
		String fileName = null;
		boolean addRotateLog = false;
		// Duplicate indexes add the same file twice. A value outside 0 to 5 keeps the previous
		// fileName and re-adds that file; as the first element it leaves fileName null, so new
		// File(null) throws a NullPointerException that the catch swallows.
		for (int i = 0; i < which_length; i++) {
			if (which[i] == 0) {
				fileName = filesDir + "/sys_log.txt";
				// The flag defers the rotated log until after the loop, so it is added once even
				// if 0 appears several times.
				addRotateLog = true;
			} else if (which[i] == 1) {
				fileName = filesDir + "/run_app_log.txt";
			} else if (which[i] == 2) {
				fileName = filesDir + "/run_service_log.txt";
			} else if (which[i] == 3) {
				fileName = filesDir + "/install_app_log.txt";
			} else if (which[i] == 4) {
				fileName = filesDir + "/virus_log.txt";
			} else if (which[i] == 5) {
				fileName = filesDir + "/device_info_log.txt";
			}
			try{
				Log.e(TAG, "sourceFiles.add : " + fileName);
				sourceFiles.add(new File(fileName));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if (addRotateLog) {
		    String rotateLog = filesDir + "/sys_log.txt.1";
		    File f = new File(rotateLog);
		    if (f.exists()) {
		    	sourceFiles.add(f);	
		    }
		}
		
		try {
			File f = new File("/mnt/sdcard/Android/data/jp.co.infocity.ebook/files/library.prop");
			if(f.exists()){
				Log.d(TAG, "/mnt/sdcard/Android/data/jp.co.infocity.ebook/files/library.prop" + " exists" );
				sourceFiles.add(f);
			} else{
				Log.e(TAG, "/mnt/sdcard/Android/data/jp.co.infocity.ebook/files/library.prop" + " not exists" );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The process report is always packed, whatever which selects.
		fileName = filesDir + "/run_process_log.txt";
		try{
			sourceFiles.add(new File(fileName));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		try {

			zipFile.createNewFile();
			ZipFiles.zip(sourceFiles, zipFile);

		} catch (IOException e) {
			e.printStackTrace();
			// No archive: the caller sees none, and the uploaded APKs are kept.
			zipFile.delete();
			return;
		}
		
		// Reached only when ZipFiles.zip returned normally; exceptions other than IOException
		// propagate before this point and also skip the delete.
		deleteApkFiles();
	}
	
	
	/**
	 * Writes one "key = value" line per entry in HashMap iteration order, which has no defined
	 * sequence. A null map writes nothing and leaves any earlier file; otherwise openFileOutput in
	 * MODE_PRIVATE truncates the old file, so a new run replaces it.
	 */
	public void writePropertiesFile(String fileName, HashMap<String, String> infoMap) {
		if (infoMap != null) {
			FileOutputStream out = null;

			File f = new File(fileName);

			if (f.exists()) {
				f.delete();
			}

			try {
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				for (Object key : infoMap.keySet()) {
					String value = infoMap.get(key);
					out
							.write((key.toString() + " = " + value + "\n")
									.getBytes());
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Writes a header, then one block per app framed by dashed separators: name, package, version
	 * name and code, APK size with a K suffix, path, system flag, then after a blank line the
	 * receivers, services, providers and permissions strings. An empty list yields only the
	 * header. An IOException stops writing mid-block, leaving a partial file, while the finally
	 * block still closes the stream.
	 */
	public void writeRunningAppLog(String fileName,
			List<AppPackage.AppInfo> runningAppInfos) {
		Log.d(TAG, "createRunLog");
		if (runningAppInfos != null) {
			FileOutputStream out = null;
			try {
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write("\n-= Running Applications Information=- \n\n"
						.getBytes());
				out
						.write("---------------------------------------------------------------------------------------------"
								.getBytes());
				for (AppPackage.AppInfo rai : runningAppInfos) {
					out.write("\n".getBytes());
					out.write(padLabel("Programe Name").getBytes());
					// Each getter result is converted with getBytes, so all of these fields must
					// be non-null here, unlike writeInstalledAppLog, which skips a missing package
					// path.
					out.write(rai.getProgramName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Package Name").getBytes());
					out.write(rai.getPackageName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Version Name").getBytes());
					out.write(rai.getVersionName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Version Code").getBytes());
					out.write(rai.getVersionCode().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("APK Size").getBytes());
					out.write(String.valueOf(rai.getApkSize()).getBytes());
					out.write("K\n".getBytes());
					out.write(padLabel("Package Path").getBytes());
					out.write(rai.getPackagePath().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("isSystem").getBytes());
					out.write(rai.getIsSystem().getBytes());
					out.write("\n\n".getBytes());
					out.write(padLabel("receivers").getBytes());
					out.write(rai.getReceivers().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("services").getBytes());
					out.write(rai.getServices().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("provides").getBytes());
					out.write(rai.getProviders().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("permissions").getBytes());
					out.write(rai.getPermissions().getBytes());
					out.write("\n".getBytes());
					out
							.write("---------------------------------------------------------------------------------------------"
									.getBytes());
					out.write("\n".getBytes());

				}

			} catch (IOException e) {
				Log.e(TAG, "write to run log file error");
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same framing as the app logs, but opens with a section giving the memory available
	 * system-wide at write time, followed by per-process blocks of name, PID, UID and memory size.
	 */
	public void writeRunningProcessLog(String fileName,
			List<AppPackage.ProcessInfo> processInfos) {

		Log.d(TAG, "createRunProcessLog");
		if (processInfos != null) {
			FileOutputStream out = null;
			try {
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				
		        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		        // getMemoryInfo fills mi in place; formatFileSize then turns its byte count into a
		        // localized size string with a unit.
		        am.getMemoryInfo(mi);
		        long availableMemSize = mi.availMem;
				String availableMemory = Formatter.formatFileSize(context, availableMemSize);
				
				out.write("\n-= Running Process Information=- \n\n"
						.getBytes());
				out
						.write("---------------------------------------------------------------------------------------------"
								.getBytes());
				out.write("\n".getBytes());
				out.write(padLabel("Available Memeory").getBytes());
				out.write(availableMemory.getBytes());
				out.write("\n".getBytes());
				out
				.write("---------------------------------------------------------------------------------------------"
						.getBytes());
				out.write("\n".getBytes());

				for (AppPackage.ProcessInfo pi : processInfos) {
					
					Log.d(TAG, "Process Name: " + pi.getProcessName());				
					
					out.write("\n".getBytes());
					out.write(padLabel("Process Name").getBytes());
					out.write(pi.getProcessName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("PID").getBytes());
					out.write(Integer.toString(pi.getPid()).getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("UID").getBytes());
					out.write(Integer.toString(pi.getUid()).getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Memory size (KB)").getBytes());
					out.write(Integer.toString(pi.getMemorySize()).getBytes());
					out.write("\n".getBytes());
					out.write("\n".getBytes());
					out
							.write("---------------------------------------------------------------------------------------------"
									.getBytes());
					out.write("\n".getBytes());
				}

			} catch (IOException e) {
				Log.e(TAG, "write to install log file error");
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Same block layout as writeRunningAppLog, except that the Package Path line is dropped when
	 * an app has no path, so such entries have one line fewer.
	 */
	public void writeInstalledAppLog(String fileName, List<AppPackage.AppInfo> appinfos) {
		Log.d(TAG, "createInstalledLog");
		if (appinfos != null) {
			FileOutputStream out = null;
			try {
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write("\n-= Installed Applications Information=- \n\n"
						.getBytes());
				out
						.write("---------------------------------------------------------------------------------------------"
								.getBytes());

				for (AppPackage.AppInfo rai : appinfos) {
					out.write("\n".getBytes());
					out.write(padLabel("Programe Name").getBytes());
					out.write(rai.getProgramName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Package Name").getBytes());
					out.write(rai.getPackageName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Version Name").getBytes());
					out.write(rai.getVersionName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Version Code").getBytes());
					out.write(rai.getVersionCode().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("APK Size").getBytes());
					out.write(String.valueOf(rai.getApkSize()).getBytes());
					out.write("K\n".getBytes());
					if(rai.getPackagePath()!=null){
						out.write(padLabel("Package Path").getBytes());
						out.write(rai.getPackagePath().getBytes());
						out.write("\n".getBytes());
					}
					out.write(padLabel("isSystem").getBytes());
					out.write(rai.getIsSystem().getBytes());
					out.write("\n\n".getBytes());
					out.write(padLabel("receivers").getBytes());
					out.write(rai.getReceivers().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("services").getBytes());
					out.write(rai.getServices().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("provides").getBytes());
					out.write(rai.getProviders().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("permissions").getBytes());
					out.write(rai.getPermissions().getBytes());
					out.write("\n".getBytes());
					out
							.write("---------------------------------------------------------------------------------------------"
									.getBytes());
					out.write("\n".getBytes());

				}

			} catch (IOException e) {
				Log.e(TAG, "write to install log file error");
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Per service: running period, memory used with a K suffix, service name, process name and
	 * package path. The two separator writes at the top have no newline between them, so they form
	 * one long dashed line.
	 */
	public void writeServiceLog(String fileName, List<AppPackage.ServiceInfo> services) {
		Log.d(TAG, "createServiceLog");
		if (services != null) {
			FileOutputStream out = null;
			try {
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write("\n-= Running Services Information=- \n\n"
						.getBytes());
				out
						.write("---------------------------------------------------------------------------------------------"
								.getBytes());
				out
						.write("---------------------------------------------------------------------------------------------"
								.getBytes());
				for (AppPackage.ServiceInfo s : services) {

					out.write("\n".getBytes());
					out.write(padLabel("Running Period").getBytes());
					out.write(s.getRunningPeriod().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Memory Used").getBytes());
					out.write(String.valueOf(s.getMemoryUsed()).getBytes());
					out.write("K\n".getBytes());
					out.write(padLabel("Service Name").getBytes());
					out.write(s.getServiceName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Process Name").getBytes());
					out.write(s.getProcessName().getBytes());
					out.write("\n".getBytes());
					out.write(padLabel("Package path").getBytes());
					out.write(s.getPackagePath().getBytes());
					out.write("\n".getBytes());
					out
							.write("---------------------------------------------------------------------------------------------"
									.getBytes());
					out.write("\n".getBytes());
				}

			} catch (IOException e) {
				Log.e(TAG, "write to run service log file error");
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	
	/**
	 * Labels each scan record: a type equal to manualScanType reads "Manual Scan" and any other
	 * value "Real Time Scan"; install type 1 reads "Install" and anything else "SDCard". With the
	 * default manualScanType, type 2 and install type 0 print Manual Scan and SDCard.
	 */
	public void writeVirusLog(String filename, List<VirusLogEntry> entries) {
		Log.d(TAG, "createVirusLog");
		if (entries != null) {
			FileOutputStream out = null;
			try {
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write("\n-= Virus information from TMMS=- \n\n".getBytes());
				out
						.write("---------------------------------------------------------------------------------------------"
								.getBytes());
				for (VirusLogEntry entry : entries) {
					out.write(padLabel("Scan Type").getBytes());
					if (entry
							.getType() == manualScanType) 
					{
						out
						.write("Manual Scan".getBytes());
					} else {
						out
						.write("Real Time Scan".getBytes());
					}
					
					out.write("\n".getBytes());
					
					out.write(padLabel("Install Type").getBytes());
					if (entry
							.getInstallType() == 1) 
					{
						out
						.write("Install".getBytes());
					} else {
						out
						.write("SDCard".getBytes());
					}
					
					out.write("\n".getBytes());

					out.write(padLabel("Created Date").getBytes());
					// The record time is formatted for the device's locale and time zone by
					// DateUtils, with the fixed flag set passed as the third argument.
					out.write(DateUtils.formatDateTime(context,
							entry.getDate().getTime(),
							527125)
							.getBytes());
					out.write("\n".getBytes());

					out.write(padLabel("Description").getBytes());
					out.write(entry.getResult().getBytes());
					out.write("\n".getBytes());

					out
							.write("---------------------------------------------------------------------------------------------"
									.getBytes());
					out.write("\n".getBytes());

				}

			} catch (IOException e) {
				Log.e(TAG, "write to install log file error");
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Holds one TMScanLog row as read in collectLogs: scan type, result text, install type and
	 * creation time. As a non-static inner class, each instance is created through, and tied to, a
	 * LogRetriever.
	 */
	public class VirusLogEntry {
		private int type;
		private String result;
		private int installType;
		/**
		 * Package-private unlike the other fields; it stays null until setDate runs, and
		 * writeVirusLog calls getTime on it.
		 */
		Date date;
		
		public int getType() {
			return type;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		public String getResult() {
			return result;
		}
		
		public void setResult(String result) {
			this.result = result;
		}

		public int getInstallType() {
			return installType;
		}
		
		public void setInstallType(int installType) {
			this.installType = installType;
		}
		
		public Date getDate() {
			return date;
		}
		
		public void setDate(Date date) {
			this.date = date;
		}
	}
}
