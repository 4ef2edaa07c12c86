package com.pelsavio.tmmssuite;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost and TabSpec run (named in robolectric.properties): Robolectric's own TabHost shadow
 * keeps the tab indicators out of the TabWidget, where the main tab looks them up.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
