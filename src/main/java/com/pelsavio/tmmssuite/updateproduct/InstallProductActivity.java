package com.pelsavio.tmmssuite.updateproduct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.update.UpdateTaskRunnable;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;

public class InstallProductActivity extends Activity
{
  private static final String LOG_TAG = LogTagUtil.getTag(InstallProductActivity.class);

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    SharedPreferences spf = getApplicationContext().getSharedPreferences("SCAN_AU_SHARED", 0);
    String scanStatus = spf.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
    Log.d(LOG_TAG, "Scan status is " + scanStatus);
    // A missing scan status defaults to "N/A", which does not equal "Running". The scan case is
    // tested first, so it takes priority over a running update.
    if (scanStatus.equals("Running"))
    {
      showConflictDialog(1);
      finish();
    }
    else if(UpdateTaskRunnable.isUpdateRunning())
    {
      showConflictDialog(2);
      finish();
    }
    else
    {
      try
      {
        String apkPath = getIntent().getStringExtra("apk_path");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          // Android 7.0+ needs a content URI from the FileProvider
          Context context = getApplicationContext();
          if (apkPath == null) return;
          Uri uri = getFileUri(context, new File(apkPath));
          Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive");
          // The read grant lets the installer open the content URI. NEW_TASK is required because
          // the start comes from the application context, not an Activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          context.startActivity(intent);
        } else {
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");

          Log.d(LOG_TAG, "File path: " + apkPath);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finish();
    }
  }

  /**
   * The authority string must match a FileProvider declared in the manifest. Any
   * IllegalArgumentException thrown here is caught in onCreate.
   */
  Uri getFileUri(Context context, File file) {
    return FileProvider.getUriForFile(context, "com.pelsavio.tmmssuite.util.GenericFileProvider", file);
  }

  private void showConflictDialog(int conflictType)
  {
    Intent intent = new Intent();
    // Default returns without starting anything. Case 1 sends conflict code 5 and returns. Case 2
    // is empty, so it leaves the switch and the lines below send code 6.
    switch (conflictType)
    {
      default:
        return;
      case 1:
        intent.setClassName(getApplicationContext().getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type", 5);
        startActivity(intent);
        return;
      case 2:
    }
    intent.setClassName(getApplicationContext().getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
    intent.putExtra("Au_Scan_Conflict_Type", 6);
    startActivity(intent);
  }
}
