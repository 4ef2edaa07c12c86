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
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    SharedPreferences localSharedPreferences = getApplicationContext().getSharedPreferences("SCAN_AU_SHARED", 0);
    String str1 = localSharedPreferences.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
    Log.d(LOG_TAG, "Scan status is " + str1);
    if (str1.equals("Running"))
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
        new Intent();
        String str2 = getIntent().getStringExtra("apk_path");
        if (Build.VERSION.SDK_INT >= 24) {
          // Android 7.0+ needs a content URI from the FileProvider
          Context context = getApplicationContext();
          if (str2 == null) return;
          Uri uri = getFileUri(context, new File(str2));
          Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive");
          // FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION
          intent.addFlags(0x10000001);
          context.startActivity(intent);
        } else {
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setDataAndType(Uri.parse("file://" + str2), "application/vnd.android.package-archive");

          Log.d(LOG_TAG, "File path: " + str2);
          intent.addFlags(0x10000000);
          startActivity(intent);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      finish();
    }
  }

  Uri getFileUri(Context context, File file) {
    return FileProvider.getUriForFile(context, "com.pelsavio.tmmssuite.util.GenericFileProvider", file);
  }

  private void showConflictDialog(int paramInt)
  {
    Intent localIntent = new Intent();
    switch (paramInt)
    {
      default:
        return;
      case 1:
        localIntent.setClassName(getApplicationContext().getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        localIntent.putExtra("Au_Scan_Conflict_Type", 5);
        startActivity(localIntent);
        return;
      case 2:
    }
    localIntent.setClassName(getApplicationContext().getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
    localIntent.putExtra("Au_Scan_Conflict_Type", 6);
    startActivity(localIntent);
  }
}
