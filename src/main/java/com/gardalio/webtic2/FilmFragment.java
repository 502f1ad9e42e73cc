/*
 * Shows a two-tab film screen, with FilmOggiFragment and FilmAZFragment hosted in the
 * realtabcontent frame, and keeps the screen in portrait. onCreateView inflates the layout, gets
 * the state manager and DataManager from the application, and registers the parent container as
 * the current fragment. It then builds the tabs through initView and, when banners are on, loads
 * an ad whose listener resizes the tab content around the tab bar and banner. onViewCreated styles
 * the status bar and action bar. onResume applies any pending sub-tab request stored in the state
 * manager, or switches to the second tab when a film is flagged to be shown.
 */
package com.gardalio.webtic2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FilmFragment extends Fragment {

    private View rootView;

    private ActionBar actionBar;

    /**
     * Created in initView and used afterwards by the tab listener, showAll and onResume, so
     * initView must run before any of them.
     */
    private FragmentTabHost mTabHost;
    /**
     * Tags identify the tab specs; the change listener maps TAG_1, TAG_2 and TAG_3 to tab indexes
     * 0, 1 and 2.
     */
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";

    /**
     * Assigned only when Constants.HaveBanner is set, so it stays null otherwise; onDestroy checks
     * for that.
     */
    private AdView mAdView;

    /**
     * Obtained from the application in onCreateView; onViewCreated and onResume depend on it being
     * set there first.
     */
    private MyStateManager stateManager;

    public DataManager dataManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_film, container, false);

        // With no menu from this fragment, invalidating makes the activity rebuild its options
        // menu without items from it.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both casts require the application object to be a DataManager, otherwise a
        // ClassCastException is thrown here.
        this.stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        this.dataManager = (DataManager)getActivity().getApplication();
        // The parent must be a BaseContainerFragment; child screens later call replaceFragment and
        // popFragment on whatever is stored here.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        // initView looks up the tab host inside rootView, so the inflate above must come first.
        initView();

        if(Constants.HaveBanner) {
            // Look up the AdView as a resource and load a request.
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                    try {
                        // Top margin is the MainActivity tab bar height plus one pixel and bottom
                        // margin is the banner height, so the content sits between them. For
                        // example, a 120 px tab bar and a 150 px ad give margins of 121 top and
                        // 150 bottom. Any exception, such as a detached fragment or a host that is
                        // not MainActivity, is ignored and the layout is left as it was.
                        int mTabsH = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
                        containerLayoutParams.setMargins(0, mTabsH + 1, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
                        container.setLayoutParams(containerLayoutParams);
                    } catch (Exception e) {}
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    super.onAdFailedToLoad(errorCode);
                    try {
                        int mTabsH = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
                        // No banner occupies the bottom after a failure, so only the tab-bar
                        // offset is applied and the bottom margin is zero.
                        containerLayoutParams.setMargins(0, mTabsH + 1, 0, 0);
                        container.setLayoutParams(containerLayoutParams);
                    } catch (Exception e) {}
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Window.setStatusBarColor exists only from API 21, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        // getSupportActionBar returns null when the activity has no action bar, in which case all
        // styling is skipped.
        if (actionBar != null) {

            ColorDrawable colorDrawable;

            actionBar.setDisplayHomeAsUpEnabled(false);

            // The custom layout replaces the title. Title display is turned off and custom display
            // turned on below, so only this layout shows.
            actionBar.setCustomView(R.layout.actionbar_logocinema);
            colorDrawable = new ColorDrawable(Color.parseColor("#e0e0e0"));
            actionBar.setBackgroundDrawable(colorDrawable);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent drawable stands in for the icon so no icon is drawn.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            if (Constants.HaveHome) {
                // Home
                ImageView actionBarHome = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarHome);
                stateManager.setActionBarDrawableColor(getActivity(), actionBarHome.getDrawable());
                actionBarHome.setVisibility(View.VISIBLE);
                actionBarHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showHome();
                    }
                });
            }
        }
    }

    private void initView()
    {
        // FragmentTabHost must be found by android.R.id.tabhost, and setup must run before addTab.
        // Setup binds tab fragments to the child fragment manager and places them in
        // R.id.realtabcontent.
        mTabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);
        // The listener is registered before addTab. The first addTab selects tab 0 and fires it,
        // so tab 0 starts out looking selected.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Each tab indicator holds a tabSelected and a tabUnselected layout. The chosen
                // tab shows the first and hides the second, and every other tab does the reverse.
                // The null checks skip indexes that have no tab view; with the two tabs added
                // below, index 2 returns null.
                if (tabId.equals(TAG_1))
                {
                    RelativeLayout tvSelected;
                    RelativeLayout tvUnselected;

                    RelativeLayout vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.VISIBLE);
                        tvUnselected.setVisibility(View.GONE);
                    }

                    vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.GONE);
                        tvUnselected.setVisibility(View.VISIBLE);
                    }

                    vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.GONE);
                        tvUnselected.setVisibility(View.VISIBLE);
                    }

                } else if (tabId == TAG_2 ) {
                    // Second tab: index 1 is shown selected, indexes 0 and 2 unselected.
                    RelativeLayout tvSelected;
                    RelativeLayout tvUnselected;

                    RelativeLayout vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.GONE);
                        tvUnselected.setVisibility(View.VISIBLE);
                    }

                    vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.VISIBLE);
                        tvUnselected.setVisibility(View.GONE);
                    }

                    vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.GONE);
                        tvUnselected.setVisibility(View.VISIBLE);
                    }

                } else if (tabId == TAG_3 ) {
                    // Third tab: index 2 is shown selected, indexes 0 and 1 unselected.
                    RelativeLayout tvSelected;
                    RelativeLayout tvUnselected;

                    RelativeLayout vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.GONE);
                        tvUnselected.setVisibility(View.VISIBLE);
                    }

                    vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.GONE);
                        tvUnselected.setVisibility(View.VISIBLE);
                    }

                    vsTab = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (vsTab != null)
                    {
                        tvSelected = (RelativeLayout)vsTab.findViewById(R.id.tabSelected);
                        tvUnselected = (RelativeLayout)vsTab.findViewById(R.id.tabUnselected);
                        tvSelected.setVisibility(View.VISIBLE);
                        tvUnselected.setVisibility(View.GONE);
                    }

                }
            }
        });

        // Titles are upper-cased, and line breaks are turned into spaces so each label is one
        // line; for example "a\nb" becomes "A B".
        mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.FilmDiOggi).toUpperCase().replace("\n"," "))), FilmOggiFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.FilmsAZ).toUpperCase().replace("\n"," "))), FilmAZFragment.class, null);
    }

    /**
     * Index 1 is the FilmAZFragment tab, the second one added in initView.
     */
    public void showAll()
    {
        mTabHost.setCurrentTab(1);
    }

    private View createTabIndicator(String title) {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // The tab widget is passed only for layout parameters and attachToRoot is false, because
        // TabHost adds the indicator to the widget itself.
        View v = (View)mInflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);

        TextView tv1 = (TextView)v.findViewById(R.id.text_view_tab_title1);
        tv1.setText(title);

        // The same title is written into both title views of the indicator.
        TextView tv2 = (TextView)v.findViewById(R.id.text_view_tab_title2);
        tv2.setText(title);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("FilmFragment", "onResume");

        // A sub-tab greater than -1 is a pending request from the state manager. After it is
        // applied, both home tab and sub-tab are reset to -1 so the request is used only once; for
        // example, a stored 1 selects the second tab and then becomes -1.
        if (Constants.HaveHome && stateManager.getHomeSubTab() > -1) {
            mTabHost.setCurrentTab(stateManager.getHomeSubTab());
            stateManager.setHomeTab(-1);
            stateManager.setHomeSubTab(-1);
        }

        // Static flags on MyStateManager: when either film flag is set and showFilmId is
        // non-empty, the second tab is selected.
        if ((MyStateManager.showFilm || MyStateManager.showSchedaFilm) && !MyStateManager.showFilmId.equals("")) {
            mTabHost.setCurrentTab(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The banner exists only when it was created in onCreateView, so it is destroyed here only
        // in that case.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

}
