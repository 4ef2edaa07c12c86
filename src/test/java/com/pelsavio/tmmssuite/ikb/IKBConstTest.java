/*
 * Checks the URL built by IKBConst.buildIkbUrl: the model, the fixed product value, the user agent
 * and then a lang parameter, which is en for the default test locale and ja when the configuration
 * qualifier is ja.
 */
package com.pelsavio.tmmssuite.ikb;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class IKBConstTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void otherLocalesGetEnglish() {
        // No qualifier is set here, so Robolectric's default locale applies and the language falls
        // back to en, after the fixed TMMS25 product value.
        String url = IKBConst.buildIkbUrl(context, "Pixel", "ua1");
        assertTrue(url, url.contains("model=Pixel&product=TMMS25&ua=ua1&lang=en"));
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseLocaleGetsJapanese() {
        assertTrue(IKBConst.buildIkbUrl(context, "Pixel", "ua1").endsWith("lang=ja"));
    }
}
