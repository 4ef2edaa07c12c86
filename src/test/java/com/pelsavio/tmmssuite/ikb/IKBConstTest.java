package com.pelsavio.tmmssuite.ikb;

import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class IKBConstTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearOverride() {
        GlobalConfig.setLocaleOverride(0);
    }

    @Test
    public void otherLocalesGetEnglishUnlessJapaneseIsForced() {
        String url = IKBConst.buildIkbUrl(context, "Pixel", "ua1");
        assertTrue(url, url.contains("model=Pixel&product=TMMS25&ua=ua1&lang=en"));
        GlobalConfig.setLocaleOverride(1);
        assertTrue(IKBConst.buildIkbUrl(context, "Pixel", "ua1").endsWith("lang=ja"));
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseLocaleGetsJapanese() {
        assertTrue(IKBConst.buildIkbUrl(context, "Pixel", "ua1").endsWith("lang=ja"));
    }
}
