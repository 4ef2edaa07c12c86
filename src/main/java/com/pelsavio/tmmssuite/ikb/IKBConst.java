/*
 * Builds the IKB address from the url_ikb string resource by filling its four format slots, in
 * order, with model, a fixed product code, the user agent and a language code.
 */
package com.pelsavio.tmmssuite.ikb;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class IKBConst {
    public static final String LOG_TAG = LogTagUtil.getTag(IKBConst.class);
	
    public static String buildIkbUrl(Context context, String model, String ua) {
		String locale = "";
		String localeName = context.getResources().getConfiguration().locale.toString();
		// Any locale string containing "ja", such as "ja_JP", selects Japanese. When the override
		// is not 1, an empty choice falls back to "en", so "fr_FR" yields "en".
		if (localeName.contains("ja"))
			locale = "ja";
		else
			locale = "";
		// an override value of 1 forces Japanese
		if(GlobalConfig.getLocaleOverride() == 1)
			locale = "ja";
		else{
        	if (locale.isEmpty()) {
            	locale = "en";
        	}		
		}

		String url = context.getString(R.string.url_ikb);
		if (url == null) {
			return "";
		}
		
		String text = String.format(url, model, "TMMS25", ua, locale);
		Log.d(LOG_TAG, "formatted url:" + text);
		return text;
    }
}
