/*
 * Shows three bundled HTML pages, for help, agreement and privacy, as swipeable tabs. initViews
 * builds one WebView per page, loads each from the app's assets folder and hands the list to
 * HelpPagerAdapter; setupWithViewPager then links the TabLayout to the pager so the selected tab
 * follows the shown page. The titles field is shared with the adapter, which reads each tab's
 * title from it by position, so its order must match the order of the views list.
 */
package com.jaldano.avl.ui.setting;

import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jaldano.avl.R;
import com.jaldano.avl.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {

    /**
     * Filled in initViews before the adapter can be asked for a title; index i labels page i.
     */
    private List<String> titles;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void initViews() {

        TabLayout tabLayout = (TabLayout) findViewById(R.id.help_tabLayout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        titles = new ArrayList<>();
        titles.add(getResources().getString(R.string.help_tab));
        titles.add(getResources().getString(R.string.agreement_tab));
        titles.add(getResources().getString(R.string.privacy_tab));
        // setupWithViewPager later rebuilds the tab list from the adapter, taking each label from
        // getPageTitle.
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        List<View> views = new ArrayList<>();
        WebView helpView = new WebView(this);
        // A transparent background lets the activity's own background show behind each page.
        helpView.setBackgroundColor(Color.TRANSPARENT);
        helpView.loadUrl("file:///android_asset/help.html");
        WebView agreementView = new WebView(this);
        agreementView.setBackgroundColor(Color.TRANSPARENT);
        agreementView.loadUrl("file:///android_asset/agreement.html");
        WebView privacyView = new WebView(this);
        privacyView.setBackgroundColor(Color.TRANSPARENT);
        privacyView.loadUrl("file:///android_asset/privacy.html");
        views.add(helpView);
        views.add(agreementView);
        views.add(privacyView);

        ViewPager viewPager = (ViewPager) findViewById(R.id.help_viewpager);
        HelpPagerAdapter adapter = new HelpPagerAdapter(views);
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void initListeners() {
        setBackBackground(R.drawable.scan_help_selector);
        setTitleRes(R.string.help);
    }

    /**
     * The page views live for the adapter's lifetime: instantiateItem attaches the stored view and
     * returns it as the page key, destroyItem detaches it, and so isViewFromObject is a plain
     * identity test.
     */
    private final class HelpPagerAdapter extends PagerAdapter {

        private final List<View> pages;

        private HelpPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }
    }

}
