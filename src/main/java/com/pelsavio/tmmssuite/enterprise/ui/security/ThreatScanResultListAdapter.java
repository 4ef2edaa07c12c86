/*
 * Shows detected-threat records from a cursor as list rows, each with an icon, a title, a subtitle
 * and a delete button, and removes the threat behind a row when its button is pressed. newView
 * inflates a row and keeps a holder in the view tag. bindView reads scanResultType,
 * malwarePackageName and scanResultDetail, picks an icon by type, splits the detail text into a
 * title and a subtitle, and attaches a RemoveItemListener that carries the record id from column
 * 0. A click acts only when no scan thread is alive. An installed app is sent to the system
 * uninstall screen. A file is deleted from storage, then its record is deleted and the cursor is
 * requeried.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.antimalware.info.ScanResultInfo;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.tracker.Tracker;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;

public class ThreatScanResultListAdapter extends android.support.v4.widget.CursorAdapter {
	private static final String LOG_TAG = LogTagUtil.getTag(ThreatScanResultListAdapter.class);
	private Context context = null;
	private LayoutInflater inflater;
	/**
	 * Holder built by the most recent newView call. onClick compares the clicked view's id with
	 * this holder's delete button, and every row inflates the same layout, so the ids match for
	 * any row.
	 */
	private ViewHolder viewHolder;
	
	/**
	 * Keeps the construction context for package manager, string and tracker lookups; flags are
	 * passed on to CursorAdapter unchanged.
	 */
	public ThreatScanResultListAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		// A recycled row keeps the previous row's icon unless both are cleared.
		vh.appIcon.setImageDrawable(null);
		vh.appIcon.setBackgroundResource(0);
		
		int scanResultType = cursor.getInt(cursor.getColumnIndex("scanResultType"));
		String packageName = cursor.getString(cursor.getColumnIndex("malwarePackageName"));
		String detail = cursor.getString(cursor.getColumnIndex("scanResultDetail"));
		
		PackageManager pm = this.context.getPackageManager();
		// For installed threats the column holds a package name; if that package is no longer
		// installed, the lookup throws and the generic risk icon is shown instead.
		if(scanResultType == DetectedVirusDateHelper.TYPE_INSTALLED) {
			try {
				vh.appIcon.setImageDrawable(pm.getApplicationIcon(packageName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				vh.appIcon.setBackgroundResource(R.drawable.icon_risk);
			}
		}
		else if(scanResultType == DetectedVirusDateHelper.TYPE_FILE) {
			
			// For file threats the column holds an APK path. The archive is parsed for its
			// application info, and a file that cannot be parsed gets the SD card icon.
			PackageInfo packageInfo = pm.getPackageArchiveInfo( packageName, PackageManager.GET_ACTIVITIES);
			if(packageInfo != null) { 
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				// Both source dirs point at the archive path so that getApplicationIcon loads
				// resources from the APK file itself rather than from an installed location that
				// does not exist.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					appInfo.sourceDir = packageName;
					appInfo.publicSourceDir = packageName;
				}
				Drawable icon = pm.getApplicationIcon(appInfo);
				if (icon != null) {
					vh.appIcon.setImageDrawable(icon);
				} else {
					vh.appIcon.setBackgroundResource(R.drawable.icon_sd_card);
				}
			}
			else{
				vh.appIcon.setBackgroundResource(R.drawable.icon_sd_card);
			}
		}
		else {
			// Any other result type falls back to the risk icon.
			vh.appIcon.setBackgroundResource(R.drawable.icon_risk);			
		}
		
		// Detail is expected as two lines: a title with a category keyword, then the app name. For
		// example "malware: Foo\nBar" splits into "malware: Foo" and "Bar". The title becomes the
		// localized malware label plus ": Foo", and the subtitle becomes the localized
		// application-name label plus "Bar".
		String[] strs = detail.split("\\n");
		if(strs.length > 1) {
			// Each branch drops as many leading characters as its keyword has (3, 11 and 7), so
			// the keyword is expected at the start of the line. Keywords are tested in the order
			// pua, ransomeware, malware, and only the first match is applied.
			if (strs[0].contains("pua")) {
				String substr = strs[0].substring(3);
				strs[0] = context.getText(R.string.pua) + substr;
			} else if(strs[0].contains("ransomeware")){
				String substr = strs[0].substring(11);
				strs[0] = context.getText(R.string.ransomeware) + substr;
			} else if(strs[0].contains("malware")){
				String substr = strs[0].substring(7);
				strs[0] = context.getText(R.string.malware) + substr;
			}
			
			vh.titleView.setText(strs[0]);
			vh.subtitleView.setText(context.getText(R.string.application_name) + strs[1]);
		}
		else {
			// Single-line detail is shown as it is, with the raw package name or path as subtitle.
			vh.titleView.setText(detail);
			vh.subtitleView.setText(packageName);			
		}
		
		// A new listener is made on every bind because recycled rows must act on the record they
		// now show, not on the one bound earlier; column 0 of the cursor serves as the record id.
		RemoveItemListener removeListener = new RemoveItemListener(this, cursor.getInt(0));
		vh.deleteButton.setOnClickListener(removeListener);
		vh.deleteButton.setClickable(true);
		vh.deleteButton.setEnabled(true);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.scan_result_item, parent, false);
		viewHolder = new ViewHolder();
		viewHolder.appIcon = (ImageView) view.findViewById(R.id.appIcon);
		viewHolder.titleView = (TextView) view.findViewById(R.id.appTitle);
		viewHolder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
		viewHolder.deleteButton = (ImageView) view.findViewById(R.id.deleteButton);
		
		view.setTag(viewHolder);
		
		return view;
	}

	private class ViewHolder {
		ImageView appIcon;
		TextView titleView;
		TextView subtitleView;
		ImageView deleteButton;
	}
	
	class RemoveItemListener implements View.OnClickListener {
		private int recordId;
		private  ThreatScanResultListAdapter adapter = null;
		
		RemoveItemListener(ThreatScanResultListAdapter adapter,  final int recordId) {
			this.adapter = adapter;
			this.recordId = recordId;
		}
		
		@Override
		public void onClick(View v) {
			Tracker.trackEvent(context.getApplicationContext(),
					Tracker.EVENT_CATEGORY, "ManualScanActivity", "RemoveMalware", 1);
			
			int vid = v.getId();
			Log.d(LOG_TAG, "onClick vid = " + vid);

			ScanThread scanThread = ScanThread.getCurrentInstance();
			if (scanThread == null || scanThread.isAlive() == false) {
				if (vid == viewHolder.deleteButton.getId()) {
					removeItem(this.recordId);
					Log.d(LOG_TAG, "onClick vid = " + vid);
				}
			} else {
				// Scan is running, disable delete
				Toast.makeText(context, R.string.scanning_disable_delete, Toast.LENGTH_SHORT).show();
			}
		}
		
		private void deleteDetectedRecord() {
			DetectedVirusDateHelper helper = DetectedVirusDateHelper
					.getInstance(context);
			helper.deleteRecord(recordId);
		}

		/**
		 * A leading space in the stored path is stripped before use. Only an existing regular file
		 * is handled. On a failed delete the record and list stay unchanged; on success the record
		 * is removed and the cursor requeried so the row disappears.
		 */
		private void deleteFile(String filePath, int recordId) {
			String path = filePath;
			char first = filePath.charAt(0);
			if (first == ' ') {
				path = filePath.substring(1);
			}
			
			File file = new File(path);
			if (file.isFile()) {
				Log.d(LOG_TAG, file.getAbsolutePath());
				if(file.delete()) {
					Log.d(LOG_TAG, "Delete file success: " + filePath);
					deleteDetectedRecord();
					adapter.getCursor().requery();
					adapter.notifyDataSetChanged();
				}
				else {
					Log.e(LOG_TAG, "Fail to delete file: " + filePath);
				}
			}
		}
		
		/**
		 * The record is read again from the helper by id rather than from the cursor, and a
		 * missing record does nothing. For an installed app this only launches the uninstall
		 * screen with NEW_TASK, since the context may not be an activity; the record itself is not
		 * deleted here.
		 */
		private void removeItem(final int recordId) {
			ScanResultInfo ri = DetectedVirusDateHelper.getInstance(context)
					.getInfo(recordId);
			if (ri != null) {
				final int scanResultType = ri.getScanResultType();
				final String packageName = ri.getPackageName();
				
				Log.d(LOG_TAG, "in removeItem position = " + recordId + " scanResultType = " + scanResultType + " packageName = " + packageName);
				
				if (scanResultType == DetectedVirusDateHelper.TYPE_INSTALLED) {
					Uri packageURI = Uri.parse("package:" + packageName);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(uninstallIntent);
				} else if (scanResultType == DetectedVirusDateHelper.TYPE_FILE) {
					deleteFile(ri.getPackageName(), recordId);
				} else {
					Log.e(LOG_TAG, "In removeItem, UNKONW scan result malware location type("
							+ scanResultType + ").");
				}
			}
		}
	}
}
