/*
 * Acts as the pager's adapter and as the listener of both the TabHost and the ViewPager, keeping
 * them in step. A tab change moves the pager to the same index and restyles the titles; a page
 * change selects the matching tab. Tabs and pages are matched by position only, so addTab appends
 * a TabInfo and the tab in the same order. Each page's fragment is created by class name, with
 * that tab's arguments, when the pager asks for it.
 */
package com.pelsavio.tmmssuite.enterprise.ui.support;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelsavio.tmmssuite.mdm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a TabHost to a ViewPager: each tab is a page holding a fragment; choosing a tab turns the
 * pager and swiping the pager selects the tab. The selected tab's title (R.id.title of its
 * indicator) gets the focused text size and colour, the others the normal ones.
 */
public class FragmentTabHelper extends FragmentPagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private final Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    /**
     * Kept in step with the TabHost's tabs: pager position i is tab i.
     */
    private final List<TabInfo> tabs = new ArrayList<TabInfo>();

    /**
     * What getItem needs to build a page: the fragment class and its arguments.
     */
    private static final class TabInfo {
        private final Class<?> fragmentClass;
        private final Bundle args;

        TabInfo(Class<?> fragmentClass, Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /** The tab host's own content stays empty: the pager shows the pages. */
    private static class EmptyTabContent implements TabHost.TabContentFactory {
        private final Context context;

        EmptyTabContent(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            // A zero-size placeholder, since every TabSpec needs content even though the pager
            // shows the pages.
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public FragmentTabHelper(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
        this.tabHost = tabHost;
        this.viewPager = pager;
        // Registering here wires the host and pager as soon as the helper exists. Each accepts one
        // listener of these kinds, so setting another later would replace this one.
        tabHost.setOnTabChangedListener(this);
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        tabSpec.setContent(new EmptyTabContent(context));
        // The page list grows and the adapter is notified before the tab is added, because adding
        // the first tab can fire onTabChanged, which moves the pager to that index.
        tabs.add(new TabInfo(fragmentClass, args));
        notifyDataSetChanged();
        tabHost.addTab(tabSpec);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        // Fragment.instantiate builds the class through its no-argument constructor and attaches
        // the stored arguments.
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Uses the host's current index rather than tabId, since tabs and pages are matched by
        // position.
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getTabCount(); i++) {
            TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(R.id.title);
            // Indicators without an R.id.title view are left unstyled.
            if (title != null) {
                boolean focused = i == position;
                // The dimensions are read as pixels, so the unit is set to pixels to avoid scaling
                // them a second time.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(
                        focused ? R.dimen.tab_text_size_focus : R.dimen.tab_text_size));
                title.setTextColor(context.getResources().getColor(
                        focused ? R.color.tmms_tab_text_color_focus : R.color.tmms_tab_text_color));
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab must not move the focus out of the pager.
        TabWidget widget = tabHost.getTabWidget();
        // The previous setting is restored afterwards, so the block lasts only for the
        // setCurrentTab call.
        int focusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
        // When this changes the tab, onTabChanged runs: it sets the pager to the page already
        // shown and restyles the titles.
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(focusability);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
