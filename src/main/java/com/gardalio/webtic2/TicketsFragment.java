package com.gardalio.webtic2;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

/**
 * Tickets tab: choose the cinema whose bookings to see (favourites / cinemas / locate, args fromTickets).
 * With the argument cinema (after a purchase or a reservation) it opens that cinema's bookings at once.
 */
public class TicketsFragment extends Fragment {

    public FragmentTabHost mTabHost;
    private MyStateManager stateManager;
    private View rootView;
    private ActionBar actionBar;
    private boolean cinemaOpened = false;

    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tickets, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
        }

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        initView();

        if (stateManager.getPreferiti(getActivity()) != null) {
            if (stateManager.getPreferiti(getActivity()).size() == 0) {
                mTabHost.setCurrentTab(1);
            }
        }

        if (!cinemaOpened && getArguments() != null && getArguments().getString("cinema") != null) {
            cinemaOpened = true;
            Bundle args = new Bundle();
            args.putString("cinema", getArguments().getString("cinema"));
            MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
            fragment.setArguments(args);
            stateManager.getCurFragment().replaceFragment(fragment, true);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            if (Constants.HaveHome) {
                ImageView home = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarHome);
                Drawable tempDrawable = home.getDrawable();
                stateManager.setDrawableColor(getActivity(), tempDrawable, getActivity().getResources().getColor(R.color.white));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showHome();
                    }
                });
            }
        }
    }

    private void initView() {
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
                    View tab = mTabHost.getTabWidget().getChildTabViewAt(i);
                    if (tab != null) {
                        boolean selected = i == mTabHost.getCurrentTab();
                        tab.findViewById(R.id.tabSelected).setVisibility(selected ? View.VISIBLE : View.GONE);
                        tab.findViewById(R.id.tabUnselected).setVisibility(selected ? View.GONE : View.VISIBLE);
                    }
                }
            }
        });

        Bundle args = new Bundle();
        args.putBoolean("fromTickets", true);
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())),
                CinemaPreferitiFragment.class, args);
        if (Constants.HaveProvinces) {
            mTabHost.addTab(
                    mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
                    CinemaExpandableFragment.class, args);
        } else {
            mTabHost.addTab(
                    mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
                    CinemaListFragment.class, args);
        }
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())),
                CinemaLocalizzaFragment.class, args);
    }

    private View createTabIndicator(String title) {
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        TextView textView = (TextView) tabView.findViewById(R.id.text_view_tab_title1);
        textView.setText(title);
        textView = (TextView) tabView.findViewById(R.id.text_view_tab_title2);
        textView.setText(title);
        return tabView;
    }
}
