/*
 * Parses the stored license string once, in the constructor, into a licensed flag, a feature
 * count, two trial-status values and two expiry dates. Only the AV expiry date is exposed, through
 * getAvExpireDay. Expiry values arrive as seconds since the epoch and are turned into yyyy.MM.dd
 * text by formatDate.
 */
package com.pelsavio.tmmssuite.enterprise.license;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EnterpriseLicense {
    private static final String LOG_TAG = "tmmssuite.EnterpriseLicense";

    private boolean licensed = false;
    private String featureCount = "";
    private String avExpireDay = "";
    private String encryptionExpireDay = "";
    private String trailStatus = "";
    private String trailStatusEncy = "";
    private String[] licenseParts;
    private String dateFormat = "yyyy.MM.dd";

    /**
     * Constructor. Reads the stored license string and parses it.
     * In case the license is ok, details about the license will be readable.
     * @param context context
     */
    public EnterpriseLicense(Context context) {
    	// The stored string is split on a comma followed by one space. A string with fewer than
    	// ten parts returns here, leaving licensed false and every field empty.
    	licenseParts = RegisterSharedPreferencesHandler.getLicenseInfo(context).split(", ");
    	if(licenseParts.length < 10)
    	    return;
    	
    	// Only the exact leading parts "1", "5.0" and "1" mark the license valid; any other values
    	// keep the defaults. Parts at index 4 and 7 are never read.
    	if (licenseParts[0].equals("1") && licenseParts[1].equals("5.0") && licenseParts[2].equals("1")) {
    		licensed = true;
    		featureCount = licenseParts[3];
    		Log.d(LOG_TAG, "featureCount : " + featureCount);
    		
    		avExpireDay = formatDate(licenseParts[5]);
    		Log.d(LOG_TAG, "AVExpireDay : " + avExpireDay);
    		
    		trailStatus = licenseParts[6];
    		Log.d(LOG_TAG, "trailStatus : " + trailStatus); 
    		
    		encryptionExpireDay = formatDate(licenseParts[8]);
    		Log.d(LOG_TAG, "encryptionExpireDay : " + encryptionExpireDay); 
    		
    		trailStatusEncy = licenseParts[9];
    		Log.d(LOG_TAG, "trailStatusEncy : " + trailStatusEncy); 
    	}
    }

    public String getAvExpireDay() {
		return avExpireDay;
	}
    

	/**
	 * Treats the input as seconds since the epoch. For example, "86400" becomes 86,400,000 ms,
	 * which formats as 1970.01.02 when the default time zone is UTC. Non-numeric input makes
	 * Long.valueOf throw NumberFormatException, which escapes the constructor.
	 */
	private String formatDate(String expireDay) {
		long day = Long.valueOf(expireDay);
		long time = day * 1000;

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
     	TimeZone timeZoneMobile = Calendar.getInstance().getTimeZone();
         
        Date date = new Date(time);
        String  expiredDate = sdf.format(date);
        sdf.setTimeZone(timeZoneMobile);

		return expiredDate;
	}
}
