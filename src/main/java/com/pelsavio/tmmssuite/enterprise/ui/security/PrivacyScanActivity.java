/*
 * Runs the security scan screen: a status header built from ScanSetting and
 * ScanResultDatabaseHelper, a detail section with three result cards, and a scan button that
 * starts ScanningActivity once the license, conflict and network checks pass. The card counts come
 * from four result cursors plus SecurityUtil issue counts. bindResultViews opens the cursors in
 * onCreate, refreshThreatCounts closes and reopens them on each resume or expand, and onDestroy
 * closes the last set. The header arrow shares currentState and resultIconIds with the expand
 * toggle. In enterprise mode a sync bar shows the last policy sync time, and a broadcast receiver
 * keeps it and the sync icon current.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.ui.HistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WebThreatPolicyActivity;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.security.SecurityUtil;
import com.pelsavio.tmmssuite.setting.ScanSetting;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uses the base class for the support action bar, the menu inflater and the fragment manager that
 * shows the dialogs.
 */
public class PrivacyScanActivity extends SherlockFragmentActivity {
	private static final String LOG_TAG = LogTagUtil.getTag(PrivacyScanActivity.class);

	/**
	 * Holds the activity itself; most helpers are given its application context instead.
	 */
	private Context appContext;

	private RelativeLayout rootLayout; //root
	private LinearLayout currentScanLayout; // current
	private LinearLayout lastScanLayout; // last

	/**
	 * Assigned at the end of onCreate and read by refreshThreatCounts for the security scan type
	 * bitmask; startManualScan reads appSettings, and refreshLastScanStatus builds its own local
	 * instance.
	 */
	private ScanSetting settings = null;
	// current
	private ScrollView scrollView;
	private ImageView cloudImage;
	private ImageView scanStatusIcon;
	private TextView scanStatusDesc;
	private TextView lastScanTime;
	private Button scanButton;
	private ImageView lastScanResult;
	private ImageView lastScanResultBg;
	/**
	 * Created during construction on the main thread, so runnables posted by scrollToBottom run on
	 * the UI thread.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Index 0 is the collapsed (down) arrow and index 1 the expanded (up) arrow, matching
	 * collapsedState 0 and expandedState 1, so currentState indexes it directly;
	 * refreshLastScanStatus recolors both entries grey, yellow or red.
	 */
	private int[] resultIconIds = {R.drawable.btn_down_grey, R.drawable.btn_up_grey};

	// sync bar
	private RelativeLayout syncBar;
	private TextView lastSyncTime;
	private ImageView syncIcon;
	private Button syncButton;

	/**
	 * Set once in onCreate; onBackPressed and updateScanStatusIcon read it, while other methods
	 * query Utils.isEnterprise again.
	 */
	private boolean isEnterprise = false;
	
	private ScanSetting appSettings;
	
	// Last Scan
	private RelativeLayout applicationRiskResultLayout; // applicationRisk
																			// result
	private RelativeLayout behaviorAnomalyResultLayout; // behaviorAnomaly result
	private RelativeLayout networkProtectionResultLayout; 

	private ImageView applicationRiskResultExpand; // expand icon of application risk
	private ImageView behaviorAnomalyResultExpand; // expand icon of behavior anomaly
	private ImageView networkProtectionResultExpand;

	private ImageView applicationRiskResultIcon; // icon of application risk result
	private ImageView behaviorAnomalyResultIcon; // icon of behavior anomaly result
	private ImageView networkProtectionResultIcon;

	private View privacyLine; // bottom line of privacy
	private View vulnerabilityLine; // bottom line of vulnerability
	private View malwareLine; // bottom line of malware

	private TextView applicationRiskThreatNum; // number of application risk threats
	private TextView behaviorAnomalyThreatNum; // number of behavior anomaly threats
	private TextView networkProtectionThreatNum;

	private int lastScanType;
	private int lastScanSource;
	/**
	 * Each cursor is opened first in bindResultViews, replaced in refreshThreatCounts after the
	 * old one is closed, and closed in onDestroy; all four must be non-null whenever
	 * closeResultCursors runs.
	 */
	MarsResultDataHelper resultDataHelper;
	Cursor appRiskCursor;
	Cursor behaviorCursor;
	Cursor networkCursor;
	Cursor detectedVirusCursor;

	/**
	 * currentState alternates between these two values and indexes resultIconIds; the screen
	 * starts collapsed.
	 */
	private int expandedState = 1;
	private int collapsedState = 0;
	private int currentState = collapsedState;
	
	/**
	 * Codes passed to updateScanStatusIcon; a value outside 0 to 4 leaves the icon unchanged.
	 */
	private int neverScanStatus = 0;
	private int interruptedStatus = 1;
	private int dangersStatus = 2;
	private int risksStatus = 3;
	private int lookingGoodStatus = 4;
	
	private Handler scrollHandler=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindViews must run straight after setContentView, because configureActionBar and
		// applyRootBackground dereference syncBar, scrollView, rootLayout and cloudImage, which
		// bindViews assigns; it also opens the cursors that later refreshes close.
		setContentView(R.layout.activity_privacy_scan);
		
		appContext = this;
		
		getSupportActionBar().setCustomView(R.layout.main_actionbar_title);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.security_scan);
		
		bindViews();
		
		// UILock broadcasts refresh the sync time, and sync.result broadcasts recolor the sync
		// icon; the receiver stays registered until onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.tmmssuite.enterprise.UILock");
		filter.addAction("com.pelsavio.tmmssuite.enterprise.sync.result");
		registerReceiver(statusReceiver, filter);
		Utils.setupView(findViewById(R.id.rootLayout));
		
		configureActionBar();
		applyRootBackground();
		if (com.pelsavio.tmmssuite.util.Utils.isEnterprise(this)) {
			isEnterprise = true;
			
			Utils.initEnterpriseMode(this);
		}
		// Assigned last, although refreshThreatCounts reads it; this holds because that method
		// first runs from onResume, which comes after onCreate.
		settings = new ScanSetting(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.privacy_scan_setting_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed each time the menu is prepared: trusted apps is always hidden
		// even though onOptionsItemSelected still handles it, and history, proxy, about and web
		// threat policy show only in enterprise mode.
		MenuItem historyItem = menu.findItem(R.id.itemHistory);
		MenuItem proxyItem = menu.findItem(R.id.itemProxy);
		MenuItem aboutItem = menu.findItem(R.id.itemAbout);
		MenuItem webThreatPolicyItem = menu.findItem(R.id.item_wtp_policy);
		MenuItem updatePattern = menu.findItem(R.id.item_update_pattern);
		MenuItem trustedAppsItem = menu.findItem(R.id.item_trusted_apps);
		trustedAppsItem.setVisible(false);
		if (com.pelsavio.tmmssuite.util.Utils.isEnterprise(this)) {
			historyItem.setVisible(true);
			proxyItem.setVisible(true);
			aboutItem.setVisible(true);
			webThreatPolicyItem.setVisible(true);
		} else {
			historyItem.setVisible(false);
			proxyItem.setVisible(false);
			aboutItem.setVisible(false);
			webThreatPolicyItem.setVisible(false);	
		}
		// On models whose name contains "Nexus 9" the update pattern title gets trailing spaces.
		if (Build.MODEL.contains("Nexus 9")){
			updatePattern.setTitle(getString(R.string.updatePattern) + "         ");
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onResume() {
		// The security status is refreshed before the header, the card counts and the sync time
		// are redrawn, and the cursors are queried again each time the screen returns to the
		// foreground.
		SecurityUtil.refreshSecurityStatus(appContext);
		refreshLastScanStatus();
		refreshThreatCounts();
		refreshSyncTime();
		super.onResume();
	}
	
	private void applyRootBackground() {
		if (com.pelsavio.tmmssuite.util.Utils.isEnterprise(this)) {
			rootLayout.setBackgroundColor(Color.WHITE);
			cloudImage.setVisibility(View.VISIBLE);
		} else {
			rootLayout.setBackgroundColor(Color.parseColor("#eeeeee"));
			cloudImage.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		// The null check and reset keep unregisterReceiver from running twice for the same
		// receiver; the cursors closed here are the last set opened by refreshThreatCounts or
		// bindResultViews.
		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
		closeResultCursors();

		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch returns true, including unknown ids, so the superclass handler is never
		// consulted; the update pattern screen is started from the application context with
		// NEW_TASK and the UPDATE_DRIVEN_BY_SERVER extra set to true.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.item_setting:
			Intent intent = new Intent();
			intent.setClass(this, MalwareScanSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.item_update_pattern:
			Intent updatePatternIntent = new Intent();
			updatePatternIntent.setClass(getApplicationContext(), TmmsUpdateActivity.class);
			updatePatternIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			updatePatternIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			updatePatternIntent.putExtra("UPDATE_DRIVEN_BY_SERVER", true);
			startActivity(updatePatternIntent);
			break;
		case R.id.item_wtp_policy:
			Intent wtpPolicyIntent = new Intent();
			wtpPolicyIntent.setClass(getApplicationContext(), WebThreatPolicyActivity.class);
			startActivity(wtpPolicyIntent);
			break;
		case R.id.item_trusted_apps:
			Intent trustedAppIntent = new Intent();
			trustedAppIntent.setClass(this, TrustedAppListActivity.class);
			startActivity(trustedAppIntent);
			break;
		case R.id.itemHistory:
			Intent showHistoryIntent = new Intent(this, HistoryActivity.class);
			startActivity(showHistoryIntent);
			break;

		case R.id.itemProxy:
			try {
				// Exceptions from showing the proxy dialog are printed and swallowed rather than
				// passed up from the menu handler.
				new ProxySettingFragment().show(getSupportFragmentManager(), "dialog");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.itemAbout:

			Intent showAboutIntent = new Intent();
			showAboutIntent.setClass(this, TmmsAboutActivity.class);
			startActivity(showAboutIntent);
			break;
			
		default:
			break;
		}
		return true;
	}
	
	private void configureActionBar() {
		if (com.pelsavio.tmmssuite.util.Utils.isEnterprise(this)) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			syncBar.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
			// Converts 60 dp to pixels, and adding 0.5 before the int cast rounds to nearest:
			// density 1.5 gives 90.5, so 90 px; density 2.0 gives 120.5, so 120 px. This reserves
			// room at the bottom while the sync bar is shown.
			float marginInPx = 60 * getResources().getDisplayMetrics().density + 0.5f;
			layoutParams.bottomMargin = (int) marginInPx;
			scrollView.setLayoutParams(layoutParams);
			
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			syncBar.setVisibility(View.GONE);
			
			// With the sync bar hidden, the margin goes back to 0 so the scroll view reaches the
			// bottom edge.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
			layoutParams.bottomMargin = 0;
			scrollView.setLayoutParams(layoutParams);
		}
	}
	
	private void bindViews() {
	    // Built here and read by startManualScan to choose the scan type.
	    appSettings = new ScanSetting(getApplicationContext());
		// bind current views
	    scanButton = (Button) findViewById(R.id.scanButton);
	    scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order: an expired license shows a warning; a running update
				// (KEY_AU_STATUS) opens conflict type 2; a live scan thread opens type 7; no
				// connected network opens NetworkAlert4Cloud with request code 1, and
				// onActivityResult may start the scan later; only when all pass does the scan
				// start directly.
				if (LicenseStatus.isExpired(getApplicationContext())) {
					Log.d(LOG_TAG, "License expired, privacy scan is disabled");
					Bundle args = new Bundle();
					args.putInt("title", R.string.license_expired_warning);
					args.putInt("message", R.string.privacy_scan_disabled);
					showWarningDialog(args);

				} else 						{
					if (isAuScanRunning()) {
						Log.d(LOG_TAG, "Yes,ManualScanConflictWithAU.");
						showScanConflictDialog(2);
					} else if (
							isAnotherScanRunning()							) {
						showScanConflictDialog(7);
					} else {
						ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = cm.getActiveNetworkInfo();
						if (netInfo != null && netInfo.isConnectedOrConnecting()){
							startManualScan();
						} else{
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), NetworkAlert4Cloud.class);
							intent.putExtra("alert_type", 2);
							startActivityForResult(intent,1);
						}
					}
				}
			}
		});
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		currentScanLayout = (LinearLayout) findViewById(R.id.currentScanLayout);

		// bind sync bar views
		syncBar = (RelativeLayout) findViewById(R.id.syncBar);
		// Hidden early here; configureActionBar later sets its visibility again in both modes.
		if (!com.pelsavio.tmmssuite.util.Utils.isEnterprise(this)) {
			syncBar.setVisibility(View.GONE);
		}
		lastSyncTime = (TextView) findViewById(R.id.lastSyncTime);
		syncIcon = (ImageView) findViewById(R.id.syncIcon);
		syncButton = (Button) findViewById(R.id.syncButton);
		syncButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An expired license shows a warning instead of opening the update screen.
				if (LicenseStatus.isExpired(appContext)) {
					Bundle args = new Bundle();
					args.putInt("title", R.string.warning);
					args.putInt("message", R.string.update_disabled);
					showWarningDialog(args);
				} else {
					startActivity(new Intent(appContext, TmmsUpdateActivity.class));
				}
			}
		});

		// bind last
		lastScanLayout = (LinearLayout) findViewById(R.id.lastScanLayout);
		scrollView=(ScrollView) findViewById(R.id.scrollView);
		cloudImage = (ImageView) findViewById(R.id.cloudImage);
		scanStatusIcon = (ImageView) findViewById(R.id.scanStatusIcon);
		scanStatusDesc = (TextView) findViewById(R.id.scanStatusDesc);
		lastScanTime = (TextView) findViewById(R.id.lastScanTime);
		lastScanResult = (ImageView) findViewById(R.id.lastScanResult);
		lastScanResultBg = (ImageView) findViewById(R.id.lastScanResultBg);

		// The initial state shows the summary and hides the detail section, matching currentState
		// starting collapsed.
		lastScanLayout.setVisibility(View.GONE);
		currentScanLayout.setVisibility(View.VISIBLE);
		lastScanResult.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Section visibility and currentState are flipped in two separate blocks: the
				// first swaps the sections and re-queries counts only when opening the detail, and
				// the second flips the arrow and scrolls down when expanding.
				if (currentScanLayout.getVisibility() == View.VISIBLE) {
					currentScanLayout.setVisibility(View.GONE);
					lastScanLayout.setVisibility(View.VISIBLE);
					lastScanResultBg.setVisibility(View.VISIBLE);
					refreshThreatCounts();
				} else {
					lastScanLayout.setVisibility(View.GONE);
					lastScanResultBg.setVisibility(View.INVISIBLE);
					currentScanLayout.setVisibility(View.VISIBLE);
					
				}
				
				if (currentState == collapsedState) {
					currentState = expandedState;
					lastScanResult.setImageDrawable(getResources().getDrawable(resultIconIds[currentState]));
					scrollToBottom();
				} else {
					currentState = collapsedState;
					lastScanResult.setImageDrawable(getResources().getDrawable(resultIconIds[currentState]));
				}
			}
		});

		// bind last scan result views
		bindResultViews();
	}
	
	private void scrollToBottom(){
		// Posting defers fullScroll until after the current click or resume handling returns, so
		// it acts on the layout with the detail section just made visible.
		uiHandler.post(new Runnable() {
			@Override
			public void run(){
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	private void startManualScan(){
		// Clears any manual scan notification and marks ScanningActivity.manualScanStarted. The
		// scan type is 7 when the extended scan setting is on and 3 otherwise. Type and
		// SOURCE_MANUAL go through static setScanParameters before startActivity, since the intent
		// carries no extras. SINGLE_TOP reuses an instance already on top.
		ManualScanNotification.cancel(getApplicationContext());
		Log.d(LOG_TAG, "No, no conflict,startActivity:manualScanActivity.");
		ScanningActivity.manualScanStarted = true;
		int scanType;
		if (appSettings.isExtendedScan()){
			scanType = 7;
		} else {
			scanType = 3;
		}
		Intent activityIntent = new Intent();
		ScanningActivity.setScanParameters(scanType,ScanThread.SOURCE_MANUAL);
		activityIntent.setClass(getApplicationContext(), ScanningActivity.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(activityIntent);	
	}
	private void updateScanStatusIcon(int iconIndex) {
		// Each status maps to one of two drawables chosen by isEnterprise; an unknown index leaves
		// the current icon unchanged.
		if (iconIndex == neverScanStatus) {
			if (!isEnterprise) {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_never_scan_mdm));
			} else {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_never_scan_security_only));
			}
		} else if (iconIndex == this.interruptedStatus) {
			if (!isEnterprise) {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_interrupted_mdm));
			} else {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_interrupted_security_only));
			}
		} else if (iconIndex == this.dangersStatus) {
			if (!isEnterprise) {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_dangers_mdm));
			} else {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_dangers_security_only));
			}
		} else if (iconIndex == this.risksStatus) {
			if (!isEnterprise) {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_risks_mdm));
			} else {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_risks_security_only));
			}
		} else if (iconIndex == this.lookingGoodStatus) {
			if (!isEnterprise) {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_looking_good_mdm));
			} else {
				scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_looking_good_security_only));
			}
		}
	}
	
	private void refreshLastScanStatus() {
		// Chooses one of three headers: scan not completed (interrupted, grey arrows), completed
		// with a stored time of at least 2 characters (status from ScanResultDatabaseHelper), or
		// never scanned. Times are parsed as millisecond values and formatted with the pattern
		// from resources.
		ScanSetting settings = new ScanSetting(appContext.getApplicationContext());
		String lastScan = settings.getLastScanTime();
		SimpleDateFormat lastScanDateFormat = new SimpleDateFormat(getString(R.string.last_scan_date_format).trim());
		lastScanType = settings.getLastScanType();
		lastScanSource = settings.getLastScanSource();
		// Both views are made visible up front, and each branch hides what it does not need.
		lastScanResult.setVisibility(View.VISIBLE);
		lastScanTime.setVisibility(View.VISIBLE);
		Log.d(LOG_TAG, "last scan time is " + lastScan);
		
		if (!settings.isLastScanCompleted()) { // interrupted
			String lastScanTimeStr = lastScan;

			// A value of 2 characters or fewer is shown as stored instead of being passed to
			// Long.parseLong.
			if (lastScan.length() > 2) {
				lastScanTimeStr = lastScanDateFormat.format(new Date(Long.parseLong(lastScan)));
			}

			updateScanStatusIcon(interruptedStatus);
			scanStatusDesc.setText(getString(R.string.scan_interrupted));
			scanStatusDesc.setTextColor(getResources().getColor(R.color.scan_interrupt));
			lastScanTime.setText(getString(R.string.last_scan_time) + lastScanTimeStr);

			// Grey arrow pair for an interrupted scan; currentState picks which of the two is
			// shown.
			resultIconIds[0] = R.drawable.btn_down_grey;
			resultIconIds[1] = R.drawable.btn_up_grey;

			lastScanResult.setImageDrawable(getResources().getDrawable(resultIconIds[currentState]));
		} else if (!(lastScan == null || lastScan.length() < 2)) {
			Log.d(LOG_TAG, "last scan type is " + lastScanType);

			String lastScanTimeStr = lastScanDateFormat.format(new Date(Long.parseLong(lastScan)));
			ScanResultDatabaseHelper helper = ScanResultDatabaseHelper.getInstance(appContext.getApplicationContext());

			int securityStatus = helper.getSecurityStatus();
			// The arrow, its backdrop and the time are hidden here, but refreshThreatCounts, which
			// onResume runs next, shows the arrow again if any category still counts issues; a
			// status matching none of the three constants leaves the header as it was.
			if (securityStatus == ScanResultDatabaseHelper.STATUS_PROTECTED) {
				Log.d(LOG_TAG, "last scan security status is protected");
				updateScanStatusIcon(lookingGoodStatus);
				scanStatusDesc.setText(getString(R.string.looking_good));
				scanStatusDesc.setTextColor(getResources().getColor(R.color.protect));

				lastScanResult.setVisibility(View.INVISIBLE);
				lastScanResultBg.setVisibility(View.GONE);
				lastScanTime.setVisibility(View.INVISIBLE);
			} else if (securityStatus == ScanResultDatabaseHelper.STATUS_RISK) {
				Log.d(LOG_TAG, "last scan security status is risk");
				updateScanStatusIcon(risksStatus);
				scanStatusDesc.setText(getString(R.string.at_risk));
				scanStatusDesc.setTextColor(getResources().getColor(R.color.risk));
				lastScanTime.setVisibility(View.VISIBLE);
				lastScanTime.setText(getString(R.string.last_scan_time) + lastScanTimeStr);

				// The risk status uses yellow arrows and the dangerous status below uses red.
				resultIconIds[0] = R.drawable.btn_down_yellow;
				resultIconIds[1] = R.drawable.btn_up_yellow;

				lastScanResult.setImageDrawable(getResources().getDrawable(resultIconIds[currentState]));
			} else if (securityStatus == ScanResultDatabaseHelper.STATUS_DANGEROUS) {
				Log.d(LOG_TAG, "last scan security status is dangers");
				updateScanStatusIcon(dangersStatus);
				scanStatusDesc.setText(getString(R.string.dangerous));
				scanStatusDesc.setTextColor(getResources().getColor(R.color.dangers));
				lastScanTime.setVisibility(View.VISIBLE);
				lastScanTime.setText(getString(R.string.last_scan_time) + lastScanTimeStr);

				resultIconIds[0] = R.drawable.btn_down_red;
				resultIconIds[1] = R.drawable.btn_up_red;

				lastScanResult.setImageDrawable(getResources().getDrawable(resultIconIds[currentState]));
			}
		} else {
			// Never scanned: a prompt replaces the time text and the expand arrow is hidden.
			updateScanStatusIcon(neverScanStatus);
			scanStatusDesc.setText(getString(R.string.never_scan));
			lastScanTime.setText(getResources().getString(R.string.take_scan));
			lastScanTime.setVisibility(View.VISIBLE);
			scanStatusDesc.setTextColor(getResources().getColor(R.color.never_scan));

			lastScanResult.setVisibility(View.INVISIBLE);
		}
	}
	
/**
 * Binds the result cards and opens the first set of result cursors. refreshThreatCounts closes
 * them, queries again and replaces these references.
 */
private void bindResultViews() {
		
		// These cards get their click listeners in refreshThreatCounts, so they respond only after
		// the first onResume.
		applicationRiskResultLayout = (RelativeLayout) findViewById(R.id.applicationRiskResultLayout);
		behaviorAnomalyResultLayout = (RelativeLayout) findViewById(R.id.behaviorAnomalyResultLayout);
		networkProtectionResultLayout = (RelativeLayout) findViewById(R.id.networkProtectionResultLayout);
		
		privacyLine = findViewById(R.id.line_privacy);
		vulnerabilityLine = findViewById(R.id.line_vulnerability);
		malwareLine = findViewById(R.id.line_malware);

		applicationRiskResultIcon = (ImageView) findViewById(R.id.applicationRiskResultIcon);
		behaviorAnomalyResultIcon = (ImageView) findViewById(R.id.behaviorAnomalyResultIcon);
		networkProtectionResultIcon = (ImageView) findViewById(R.id.networkProtectionResultIcon);
		applicationRiskThreatNum = (TextView) findViewById(R.id.applicationRiskThreatNum);
		behaviorAnomalyThreatNum = (TextView) findViewById(R.id.behaviorAnomalyThreatNum);
		networkProtectionThreatNum = (TextView) findViewById(R.id.networkProtectionThreatNum);

		applicationRiskResultExpand = (ImageView) findViewById(R.id.applicationRiskResultExpand);
		behaviorAnomalyResultExpand = (ImageView) findViewById(R.id.behaviorAnomalyResultExpand);
		networkProtectionResultExpand = (ImageView) findViewById(R.id.networkProtectionResultExpand);

		resultDataHelper = MarsResultDataHelper.getInstance(appContext.getApplicationContext());
		appRiskCursor = resultDataHelper.queryAppRisks();
		behaviorCursor = resultDataHelper.queryBehaviorAnomalies();
		networkCursor = resultDataHelper.queryNetworkRisks();
		detectedVirusCursor = DetectedVirusDateHelper.getInstance(appContext.getApplicationContext()).getQueryCursor(true);
	}
	
	private void refreshThreatCounts() {
		// Closes the previous cursors first, so they must already exist; it then queries all four
		// sources again, and only their row counts are used.
		closeResultCursors();
		resultDataHelper = MarsResultDataHelper.getInstance(appContext.getApplicationContext());
		appRiskCursor = resultDataHelper.queryAppRisks();
		behaviorCursor = resultDataHelper.queryBehaviorAnomalies();
		networkCursor = resultDataHelper.queryNetworkRisks();
		detectedVirusCursor = DetectedVirusDateHelper.getInstance(appContext.getApplicationContext()).getQueryCursor(true);
		int appRiskSize = appRiskCursor.getCount();
		int behaviorSize = behaviorCursor.getCount();
		int networkSize = networkCursor.getCount();
		int virusSize = detectedVirusCursor.getCount();
		int applicationRiskNum = 0;
		// For example, type 5 has bits 1 and 4 set, so the card shows virusSize plus behaviorSize;
		// type 15 adds all four and type 0 gives 0. All four cursor counts feed the application
		// risk card, while the other two cards use the SecurityUtil counts below.
		int type = settings.getSecurityScanType();
		Log.d(LOG_TAG,"securityScanType is "+type);
		// each bit of the scan type enables one result category
		if ((type & 1) != 0){
			applicationRiskNum += virusSize;
		}
		if ((type & 2) != 0){
			applicationRiskNum += appRiskSize;
		}
		if ((type & 4) != 0){
			applicationRiskNum += behaviorSize;
		}
		if ((type & 8) != 0){
			applicationRiskNum += networkSize;
		}
		int behaviorAnomalyNum = SecurityUtil.getUsbDebugIssueCount(appContext);
		int networkProtectionNum = SecurityUtil.getNetworkProtectionIssueCount(appContext);
		
		// With no issues in any card, the detail section closes, the arrow hides and currentState
		// resets to collapsed, so the next opening starts from the down arrow.
		if (applicationRiskNum > 0 || behaviorAnomalyNum > 0 || networkProtectionNum > 0) {
			lastScanResult.setVisibility(View.VISIBLE);
		} else {
			lastScanLayout.setVisibility(View.GONE);
			lastScanResult.setVisibility(View.INVISIBLE);
			lastScanResultBg.setVisibility(View.GONE);
			currentState = collapsedState;
		}
		// If the detail section is still open it is scrolled into view; otherwise the summary is
		// made visible.
		if (lastScanLayout.getVisibility() == View.VISIBLE) {
			scrollToBottom();
		}else {
			currentScanLayout.setVisibility(View.VISIBLE);
		}	
		// Each card uses the same rule: a count of 0 or less shows the safe icon and hides the
		// number, and a positive count shows the number and the arrow.
		if (applicationRiskNum <= 0) {

			applicationRiskResultExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
			applicationRiskThreatNum.setVisibility(View.GONE);

		} else {
			applicationRiskThreatNum.setText(applicationRiskNum + "");
			applicationRiskThreatNum.setVisibility(View.VISIBLE);

			applicationRiskResultExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
	
		}
		if (behaviorAnomalyNum <= 0) {

			behaviorAnomalyResultExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));

		behaviorAnomalyThreatNum.setVisibility(View.GONE);
	} else {
		behaviorAnomalyThreatNum.setText(behaviorAnomalyNum + "");
		behaviorAnomalyThreatNum.setVisibility(View.VISIBLE);

		behaviorAnomalyResultExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));

	}
	if (networkProtectionNum > 0) {
		networkProtectionThreatNum.setText(networkProtectionNum + "");
		networkProtectionThreatNum.setVisibility(View.VISIBLE);

		networkProtectionResultExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
	} else {
		networkProtectionResultExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
		networkProtectionThreatNum.setVisibility(View.GONE);

	}

		// Counts are copied into finals for the listeners, which are replaced on every refresh, so
		// a click uses the latest count and opens a detail screen only when that count is
		// positive; the two SecurityRiskActivity cards differ only in the "Security Type" extra.
		final int appRiskThreats = applicationRiskNum;
		applicationRiskResultLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (appRiskThreats > 0) {
					Intent intent = new Intent(appContext, ApplicationRiskActivity.class);
					startActivity(intent);
				}
			}
		});

		final int behaviorThreats = behaviorAnomalyNum;
		behaviorAnomalyResultLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (behaviorThreats > 0) {
					Intent intent = new Intent(appContext, SecurityRiskActivity.class);
					intent.putExtra("Security Type", "Usb Debug");
					startActivity(intent);
				}
				
			}
		});

		final int networkThreats = networkProtectionNum;
		networkProtectionResultLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (networkThreats > 0) {
					Intent intent = new Intent(appContext, SecurityRiskActivity.class);
					intent.putExtra("Security Type", "Network Protection");
					startActivity(intent);
				}
			}
		});
		
	}
	
	private void closeResultCursors() {
		// Requires all four cursors to be assigned, which bindResultViews does in onCreate before
		// onResume or onDestroy can call this.
		appRiskCursor.close();
		behaviorCursor.close();
		networkCursor.close();
		detectedVirusCursor.close();
	}
	
	private void showWarningDialog(Bundle args) {
		try {
			// Exceptions while showing the dialog are printed and do not reach the calling click
			// handler.
			TmmsDialogFragment.newInstance(args).show(getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void showScanConflictDialog(int conflictType) {
		// Starts the conflict dialog by class name inside this package, passing 2 for an update
		// conflict or 7 for another scan as Au_Scan_Conflict_Type.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.setClassName(getApplicationContext().getPackageName(),
				"com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
		intent.putExtra("Au_Scan_Conflict_Type", conflictType);
		startActivity(intent);
	}
	
	private boolean isAuScanRunning() {
		// Reads the SCAN_AU_SHARED preferences: only the exact string "Running" counts, and a
		// missing key defaults to "N/A", which gives false.
		final SharedPreferences preferences = getSharedPreferences(
				"SCAN_AU_SHARED", Context.MODE_PRIVATE);

		String status = preferences.getString("KEY_AU_STATUS", "N/A");

		if (status.equals("Running")) {
			Log.w(LOG_TAG,
					"AU is running when we want to start manual scan, quit manual scan");
			return true;
		} else {
			Log.d(LOG_TAG, "AU status is " + status);
			return false;
		}
	}
	
	private boolean isAnotherScanRunning() {
		final SharedPreferences preferences = getSharedPreferences(
				"SCAN_AU_SHARED", Context.MODE_PRIVATE);

		String status = preferences.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
		String realtimeStatus = preferences.getString(
				"KEY_REALTIME_SCAN_STATUS", "N/A");

		// Either the manual or the real-time status being "Running" triggers the thread check;
		// when both are missing this returns false.
		if (status.equals("Running") || realtimeStatus.equals("Running")) {
			// the running scan thread is looked up; a stale status whose thread is dead is no conflict
			ScanThread scanThread = ScanThread.getCurrentInstance();
			return scanThread != null && scanThread.isAlive();
		}
		return false;
	}
	
	private void refreshSyncTime() {
		// Only enterprise mode updates the label: a stored "0" shows the not-updated text, and any
		// other value is parsed as milliseconds and formatted like the scan time.
		if (com.pelsavio.tmmssuite.util.Utils.isEnterprise(this)) {
			
			String lastSyncTimeString = PolicySharedPreference
					.getLastSyncTime(appContext);
			String tempLastSyncTime = getString(R.string.notupdate);
			if (!lastSyncTimeString.equalsIgnoreCase("0")) {
				SimpleDateFormat lastSyncTimeDateFormat = new SimpleDateFormat(
						getString(R.string.last_scan_date_format).trim());
				tempLastSyncTime = lastSyncTimeDateFormat.format(new Date(
						Long.parseLong(lastSyncTimeString)));
			}
			lastSyncTime.setText(tempLastSyncTime);
		}
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A sync.result broadcast without the syncPolicyResult extra defaults to true and
			// shows the healthy icon.
			String action = intent.getAction();
			if ("com.pelsavio.tmmssuite.enterprise.UILock".equals(action)) {
				refreshSyncTime();
			} else if ("com.pelsavio.tmmssuite.enterprise.sync.result".equals(action)) {
				boolean syncResult = intent.getBooleanExtra("syncPolicyResult", true);

				if (syncResult) {
					syncIcon.setImageResource(R.drawable.icon_sync_healthy);
				} else {
					syncIcon.setImageResource(R.drawable.icon_sync_error);
				}
			}
		}

	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(LOG_TAG, "onActivityResult requestCode = "+requestCode+"resultCode = "+resultCode);
		// Request code 1 comes from the network alert started by the scan button; result code 1
		// goes on to start the scan, and other codes and requests are ignored.
		switch(requestCode){
		case 1:
			if (resultCode == 1){
				startManualScan();	
			}
		}	
	}
	
	@Override
	public void onBackPressed() {
		// In enterprise mode EnrolmentActivity is brought forward with CLEAR_TOP and exitMainFlag
		// set; in both modes this screen finishes without calling super.onBackPressed.
		if (isEnterprise) {
			Intent intent = new Intent();
			intent.setClass(this, EnrolmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exitMainFlag", true);
			startActivity(intent);
		}
		finish();
	}
}
