/*
 * Builds a three-tab cinema screen whose tabs are child fragments shown in the realtabcontent
 * frame: favourites, the cinema list (expandable or flat, chosen by a build flag) and a locate
 * tab. onCreateView inflates the layout, takes the shared state manager from the application,
 * registers the enclosing container as the current fragment, creates the tabs and, when banners
 * are enabled, requests an ad whose callbacks adjust the content frame's margins. onViewCreated
 * then colours the status bar and swaps the action bar for a custom logo bar with an optional home
 * button. onResume selects a tab from navigation state that other screens leave behind.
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

/**
 * Must be added as a child of a BaseContainerFragment, because onCreateView casts
 * getParentFragment() to that type; the banner callbacks and the home button cast the activity to
 * MainActivity.
 */
public class CinemaFragment extends Fragment {
    private ActionBar mActionBar;

    /**
     * Tab ids compared by the tab-change listener; tabs are added in the order tab1, tab2, tab3,
     * so they map to indexes 0, 1 and 2.
     */
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";

    /**
     * Created in initView; onCreateView and onResume switch tabs by index through it, so it must
     * exist before either of them does.
     */
    private FragmentTabHost mTabHost;

    private View rootView;
    /**
     * The Application instance cast to DataManager, obtained through getApplication().
     */
    public DataManager dataManager;
    /**
     * Shared state holder taken from the application; it holds the favourites, the current
     * container fragment and the pending home and cinema navigation values read in onResume.
     */
    private MyStateManager StateManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cinema, container, false);

        // No menu items come from this fragment; invalidating makes the activity rebuild its menu
        // without them.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // disabilito la rotazione

        // Both lookups assume the application class is DataManager; any other Application type
        // throws ClassCastException here.
        StateManager = ((com.gardalio.helper.DataManager) getActivity().getApplicationContext()).getStateManager();
        dataManager = (com.gardalio.helper.DataManager) getActivity().getApplication();

        // Child tabs navigate with getCurFragment().replaceFragment(), so the container must be
        // registered before the tabs are created.
        StateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        // Must run before the favourites check below, which uses mTabHost.
        initView();

        // A null favourites list keeps tab 0 selected; only a non-null list of size 0 moves to
        // index 1.
        if (StateManager.getPreferiti(getActivity())!= null && StateManager.getPreferiti(getActivity()).size() == 0)
            mTabHost.setCurrentTab(1); // se non ho preferiti passo automaticamente all'elenco cinema

        // google admob banner
        if (Constants.HaveBanner) {
            // Without the build flag the adView in the layout never gets a request and its
            // callbacks never run.
            final AdView mAdView = (com.google.android.gms.ads.AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (Constants.DEBUG) Log.d("CinemaFragment", "onAdLoaded");

                    try {
                        // Top margin is the main activity's tab widget height plus 1 px and bottom
                        // margin is the banner height, so the content sits between them; for
                        // example, a 56 px tab bar and a 150 px banner give top 57 and bottom 150.
                        int height = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout fl = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fl.getLayoutParams();
                        layoutParams.setMargins(0, height + 1, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
                        fl.setLayoutParams(layoutParams);
                    } catch (Exception ex) {
                        if (Constants.DEBUG) Log.e("CinemaFragment", ex.getLocalizedMessage());
                    }

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (Constants.DEBUG) Log.e("CinemaFragment", "onAdFailedToLoad: " + errorCode);

                    try {
                        // Same top margin as in onAdLoaded, but the bottom margin is 0 because no
                        // banner takes space.
                        int height = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout fl = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fl.getLayoutParams();
                        layoutParams.setMargins(0, height + 1, 0, 0);
                        fl.setLayoutParams(layoutParams);
                    } catch (Exception ex) {
                        if (Constants.DEBUG) Log.e("CinemaFragment", ex.getLocalizedMessage());
                    }
                }
            });
        }


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.w("CinemaFragment", "onViewCreated");

        // Status bar colouring needs API 21; older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        // The action bar is null when the activity has none, and then all styling, including the
        // home button, is skipped.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setCustomView(R.layout.actionbar_logocinema);
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            // A transparent icon keeps the bar's icon slot empty next to the custom logo.
            mActionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            if (Constants.HaveHome) {
                // HOME BUTTON
                final ImageView homeButton = (ImageView) mActionBar.getCustomView().findViewById(R.id.actionBarHome);
                StateManager.setActionBarDrawableColor(getActivity(), homeButton.getDrawable());
                homeButton.setVisibility(View.VISIBLE);
                homeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showHome();
                    }
                });
            }
        }

    }


    /**
     * Must run after rootView is inflated. Tabs use the child fragment manager, so their fragments
     * belong to this fragment and are placed in realtabcontent.
     */
    private void initView() {
        // Get TabHost Reference
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);

        // Setup TabHost
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // Removes the separators between tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);

        // hack per risolvere colore tab selezionato
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                if (tabId.equals(TAG_1)) {
                    RelativeLayout rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.VISIBLE);
                        rl2.setVisibility(View.GONE);
                    }
                    rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.GONE);
                        rl2.setVisibility(View.VISIBLE);
                    }
                    rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.GONE);
                        rl2.setVisibility(View.VISIBLE);
                    }
                } else if (tabId == TAG_2) {
                    RelativeLayout rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.GONE);
                        rl2.setVisibility(View.VISIBLE);
                    }
                    rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.VISIBLE);
                        rl2.setVisibility(View.GONE);
                    }
                    rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.GONE);
                        rl2.setVisibility(View.VISIBLE);
                    }
                } else if (tabId == TAG_3) {
                    RelativeLayout rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.GONE);
                        rl2.setVisibility(View.VISIBLE);
                    }
                    rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.GONE);
                        rl2.setVisibility(View.VISIBLE);
                    }
                    rl = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (rl != null) {
                        RelativeLayout rl1 = (RelativeLayout) rl.findViewById(R.id.tabSelected);
                        RelativeLayout rl2 = (RelativeLayout) rl.findViewById(R.id.tabUnselected);
                        rl1.setVisibility(View.VISIBLE);
                        rl2.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The order of addTab calls fixes the indexes used elsewhere: favourites 0, cinemas 1,
        // locate 2. Arguments are null, so each child fragment starts without a Bundle.
        mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())), CinemaPreferitiFragment.class, null);

        if (Constants.HaveProvinces) {
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaExpandableFragment.class, null);
        } else {
            // With no arguments CinemaListFragment loads cinemas by group, and a tap opens the
            // cinema detail.
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaListFragment.class, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())), CinemaLocalizzaFragment.class, null);
    }

    /**
     * The tab widget is passed only for layout params and the view is not attached; the title goes
     * into both text views so that it shows in either state.
     */
    private View createTabIndicator(String title) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);

        ((TextView) view.findViewById(R.id.text_view_tab_title1)).setText(title);
        ((TextView) view.findViewById(R.id.text_view_tab_title2)).setText(title);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Constants.HaveHome) {
            // A sub-tab index left by the home screen is applied once, and both home values are
            // then reset to -1 so that a later resume does not jump again; a value of 2, for
            // example, opens the locate tab.
            if (StateManager.getHomeSubTab() > -1) {
                mTabHost.setCurrentTab(StateManager.getHomeSubTab());
                StateManager.setHomeTab(-1);
                StateManager.setHomeSubTab(-1);
            }
        }

        // A pending cinema moves to index 1, where CinemaListFragment opens its detail after the
        // list loads and then clears these fields. This check runs after the home sub-tab, so it
        // wins when both are set.
        if (MyStateManager.showCinema && !MyStateManager.showCinemaId.equals("")) {
            mTabHost.setCurrentTab(1);
        }

    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
