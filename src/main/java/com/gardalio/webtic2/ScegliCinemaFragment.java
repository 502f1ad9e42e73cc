/*
 * Shows the cinema-choice screen for the film held in the shared state manager: its poster, its
 * upper-cased title, an optional trailer button and three tabs for favourite cinemas, all cinemas
 * (a flat or a province-grouped list) and locating cinemas. onCreateView reads the current film
 * and cinema from the state manager, builds the tabs through initView, opens the second tab when
 * the favourites list is empty, and wires the trailer button to playMovie, which picks an in-app
 * player or a web view. When banners are enabled, the ad's load result sets the margins of the tab
 * content area, and onDestroy releases the ad. onViewCreated then restyles the hosting activity's
 * action bar.
 */
package com.gardalio.webtic2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.thefinestartist.finestwebview.FinestWebView;

public class ScegliCinemaFragment extends Fragment {

    /**
     * Tab host for the three cinema tabs; initView creates and fills it, so it is null until that
     * call.
     */
    public FragmentTabHost mTabHost;
    /**
     * Shared state taken from the application object; it supplies the current film, the current
     * cinema and the favourites.
     */
    private MyStateManager stateManager;
    private View rootView;
    private ActionBar actionBar;
    private AdView mAdView;
    /**
     * Trailer address or code from the current film; it stays null when the film has none, and the
     * click handler checks it before calling playMovie.
     */
    private String trailerUrl = null;

    /**
     * Tab tags; the tab change listener compares against them, and they match tab indices 0, 1 and
     * 2 because initView adds the tabs in this order.
     */
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sceglicinema, container, false);

        // Drops this fragment's menu items and makes the activity rebuild its options menu without
        // them.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the host activity to portrait while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Window.setStatusBarColor only exists from API 21, so older devices keep their default
        // status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        // The cast needs the application class to be DataManager, or it throws ClassCastException.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        SimpleDraweeView locandina = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar locandinaProgress = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);
        // Defaults for the poster query: "0" for both ids and an empty hash when nothing better is
        // known.
        String imageCinemaId = "0";
        String imageEventoId = "0";
        String imageHashValue = "";
        // Without a usable HashTitoloFilm the poster is looked up by cinema id and film code;
        // otherwise only the hash is sent and both ids stay "0". For example, with no hash, cinema
        // "12" and film "345", the query carries idcinema=12 and idevento=345 with an empty hash.
        if (!(stateManager.getCurFilm().containsKey("HashTitoloFilm")) || stateManager.getCurFilm().get("HashTitoloFilm") == null || ((String) stateManager.getCurFilm().get("HashTitoloFilm")).equals("")) {
            if (stateManager.getCurCinema() != null) {
                imageCinemaId = stateManager.getCurCinema().get("id_cinema");
                imageEventoId = stateManager.getCurFilm().get("iCodFilm");
            } else {
                // With no current cinema, the film code is sent only in single-cinema builds;
                // otherwise both ids stay "0".
                if (Constants.SingleCinema) {
                    imageEventoId = stateManager.getCurFilm().get("iCodFilm");
                }
            }
        } else {
            imageHashValue = stateManager.getCurFilm().get("HashTitoloFilm");
        }
        // Builds the poster handler query from the three values chosen above; the draweeview
        // fetches the image itself.
        locandina.setImageURI("https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx?idcinema=" + imageCinemaId + "&idevento=" + imageEventoId + "&t=0&i=png-l&hash=" + imageHashValue);

        // Shows the poster view and hides its spinner right away, without waiting for the image to
        // arrive.
        locandina.setVisibility(View.VISIBLE);
        locandinaProgress.setVisibility(View.GONE);

        if (stateManager.getCurFilm().get("TitoloFilm") != null) {
            TextView filmTitle = (TextView) rootView.findViewById(R.id.titolo);
            filmTitle.setText((stateManager.getCurFilm().get("TitoloFilm")).toUpperCase());
        }

        // The tabs must exist before setCurrentTab below, which is why initView runs first.
        initView();

        // An empty favourites list moves the user to the cinema tab (index 1); a null list leaves
        // the default tab.
        if (stateManager.getPreferiti(getActivity()) != null) {
            if (stateManager.getPreferiti(getActivity()).size() == 0) {
                mTabHost.setCurrentTab(1);
            }
        }

        // The trailer button is shown only when the film's trailer code is present and not blank;
        // otherwise the button and its spinner keep the layout's default state.
        if (stateManager.getCurFilm()!=null && stateManager.getCurFilm().get("iCodTrailerYouTube")!=null&&!stateManager.getCurFilm().get("iCodTrailerYouTube").trim().equals("")){
            trailerUrl = stateManager.getCurFilm().get("iCodTrailerYouTube");

            ProgressBar trailerProgress = (ProgressBar) rootView.findViewById(R.id.trailerProgress);
            Button trailer = (Button) rootView.findViewById(R.id.trailer);

            trailerProgress.setVisibility(View.GONE);
            trailer.setVisibility(View.VISIBLE);

            trailer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trailerUrl!=null) {
                        playMovie();
                    }
                }
            });
        }

        // mAdView is set only in this branch, so it stays null when banners are off, and onDestroy
        // checks for that.
        if (Constants.HaveBanner) {
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        // Pushes the tab content below the host activity's tab bar (tab height
                        // plus one pixel) and lifts its bottom edge above the loaded banner. For
                        // example, a 48 px tab bar and a 150 px banner give margins of 49 on top
                        // and 150 at the bottom. Any exception leaves the layout unchanged.
                        int tabHeight = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout realtabcontentFrameLayout = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                        RelativeLayout.LayoutParams realtabcontentLayoutParams = (RelativeLayout.LayoutParams) realtabcontentFrameLayout.getLayoutParams();
                        realtabcontentLayoutParams.setMargins(0, tabHeight + 1, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
                        realtabcontentFrameLayout.setLayoutParams(realtabcontentLayoutParams);
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Same top margin as after a successful load, but the bottom margin is 0
                    // because no banner takes space.
                    try {
                        int tabHeight = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout realtabcontentFrameLayout = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                        RelativeLayout.LayoutParams realtabcontentLayoutParams = (RelativeLayout.LayoutParams) realtabcontentFrameLayout.getLayoutParams();
                        realtabcontentLayoutParams.setMargins(0, tabHeight + 1, 0, 0);
                        realtabcontentFrameLayout.setLayoutParams(realtabcontentLayoutParams);
                    } catch (Exception ex) {

                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The action bar exists only once the activity is attached, and it may be null if the
        // theme has none; the custom title view replaces the default title.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            // Light grey background, with a transparent icon set below so no logo shows next to
            // the up arrow.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            TextView textviewTitle = ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle));
            textviewTitle.setText(getString(R.string.ScegliCinema));
        }
    }

    /**
     * Creates the three tabs inside this fragment's own child fragment manager, with
     * R.id.realtabcontent as the container for the tab fragments.
     */
    private void initView() {
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // setup must run before any addTab call on a FragmentTabHost.
        mTabHost.getTabWidget().setDividerDrawable(null);

        // Each tab indicator holds a "selected" and an "unselected" layout. On a tab change the
        // listener shows the selected layout of the chosen tab and the unselected layout of the
        // other two, by position 0, 1 or 2. The null checks cover a position whose tab does not
        // exist yet.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(tabId.equals(TAG_1)){
                    RelativeLayout relativeLayout1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (relativeLayout1 != null) {
                        RelativeLayout relativeLayout1Selected = (RelativeLayout) relativeLayout1.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout1Unselected = (RelativeLayout) relativeLayout1.findViewById(R.id.tabUnselected);
                        relativeLayout1Selected.setVisibility(View.VISIBLE);
                        relativeLayout1Unselected.setVisibility(View.GONE);
                    }
                    RelativeLayout relativeLayout2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (relativeLayout2 != null) {
                        RelativeLayout relativeLayout2Selected = (RelativeLayout) relativeLayout2.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout2Unselected = (RelativeLayout) relativeLayout2.findViewById(R.id.tabUnselected);
                        relativeLayout2Selected.setVisibility(View.GONE);
                        relativeLayout2Unselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout relativeLayout3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (relativeLayout3 != null) {
                        RelativeLayout relativeLayout3Selected = (RelativeLayout) relativeLayout3.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout3Unselected = (RelativeLayout) relativeLayout3.findViewById(R.id.tabUnselected);
                        relativeLayout3Selected.setVisibility(View.GONE);
                        relativeLayout3Unselected.setVisibility(View.VISIBLE);
                    }
                } else if(tabId == TAG_2){
                    RelativeLayout relativeLayout1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (relativeLayout1 != null) {
                        RelativeLayout relativeLayout1Selected = (RelativeLayout) relativeLayout1.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout1Unselected = (RelativeLayout) relativeLayout1.findViewById(R.id.tabUnselected);
                        relativeLayout1Selected.setVisibility(View.GONE);
                        relativeLayout1Unselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout relativeLayout2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (relativeLayout2 != null) {
                        RelativeLayout relativeLayout2Selected = (RelativeLayout) relativeLayout2.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout2Unselected = (RelativeLayout) relativeLayout2.findViewById(R.id.tabUnselected);
                        relativeLayout2Selected.setVisibility(View.VISIBLE);
                        relativeLayout2Unselected.setVisibility(View.GONE);
                    }
                    RelativeLayout relativeLayout3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (relativeLayout3 != null) {
                        RelativeLayout relativeLayout3Selected = (RelativeLayout) relativeLayout3.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout3Unselected = (RelativeLayout) relativeLayout3.findViewById(R.id.tabUnselected);
                        relativeLayout3Selected.setVisibility(View.GONE);
                        relativeLayout3Unselected.setVisibility(View.VISIBLE);
                    }
                } else if(tabId == TAG_3){
                    RelativeLayout relativeLayout1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (relativeLayout1 != null) {
                        RelativeLayout relativeLayout1Selected = (RelativeLayout) relativeLayout1.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout1Unselected = (RelativeLayout) relativeLayout1.findViewById(R.id.tabUnselected);
                        relativeLayout1Selected.setVisibility(View.GONE);
                        relativeLayout1Unselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout relativeLayout2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (relativeLayout2 != null) {
                        RelativeLayout relativeLayout2Selected = (RelativeLayout) relativeLayout2.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout2Unselected = (RelativeLayout) relativeLayout2.findViewById(R.id.tabUnselected);
                        relativeLayout2Selected.setVisibility(View.GONE);
                        relativeLayout2Unselected.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout relativeLayout3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (relativeLayout3 != null) {
                        RelativeLayout relativeLayout3Selected = (RelativeLayout) relativeLayout3.findViewById(R.id.tabSelected);
                        RelativeLayout relativeLayout3Unselected = (RelativeLayout) relativeLayout3.findViewById(R.id.tabUnselected);
                        relativeLayout3Selected.setVisibility(View.VISIBLE);
                        relativeLayout3Unselected.setVisibility(View.GONE);
                    }
                }
            }
        });

        // One Bundle object is passed to all three tabs, and fromSceglicinema=true tells each tab
        // fragment it was opened from this screen.
        Bundle args = new Bundle();
        args.putBoolean("fromSceglicinema", true);
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())),
                CinemaPreferitiFragment.class, args);
        // The second tab holds the province-grouped list when Constants.HaveProvinces is set, and
        // the flat list otherwise; both use the same tag and arguments.
        if(Constants.HaveProvinces) {
            mTabHost.addTab(
                    mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
                    CinemaExpandableFragment.class, args);
        }
        else{
            mTabHost.addTab(
                    mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
                    CinemaListFragment.class, args);
        }
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())),
                CinemaLocalizzaFragment.class, args);
    }

    /**
     * Chooses how to play the trailer. An address ending in ".mp4" goes to TrailerActivity as a
     * direct URL. Otherwise, if DataManager can pull a YouTube id from it, TrailerActivity gets
     * that id with type "youtube". Anything else opens in the in-app web view browser. It needs
     * trailerUrl to be non-null.
     */
    private void playMovie() {
        if(trailerUrl.contains(".mp4") && trailerUrl.endsWith(".mp4")){
            Intent intent = new Intent(getActivity(), TrailerActivity.class);
            intent.putExtra("url", trailerUrl);
            getActivity().startActivity(intent);
        }
        else {
            // getYouTubeId runs twice, once as the check and once for the value, so both calls
            // must give the same result for the same input.
            if(DataManager.getYouTubeId(trailerUrl)!=null) {
                String youtubeId = DataManager.getYouTubeId(trailerUrl);
                Intent intent = new Intent(getActivity(), TrailerActivity.class);
                intent.putExtra("url", youtubeId);
                intent.putExtra("type", "youtube");
                getActivity().startActivity(intent);
            }
            else{
                new FinestWebView.Builder(getActivity()).show(trailerUrl);
            }
        }
    }

    /**
     * Inflates one tab indicator against the tab widget, without attaching it, so the layout
     * parameters fit the widget. Both title text views get the same label, so the text is the same
     * whichever of the indicator's layouts the listener shows.
     */
    private View createTabIndicator(String title) {
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        TextView textView = (TextView) tabView.findViewById(R.id.text_view_tab_title1);
        textView.setText(title);
        textView = (TextView) tabView.findViewById(R.id.text_view_tab_title2);
        textView.setText(title);
        return tabView;
    }

    /**
     * Delegates to the superclass and adds no behaviour of its own.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Destroys the banner, when one was created, so it stops when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Adds nothing to the saved state, so the tab choice and trailer address are rebuilt from the
     * state manager when the view is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

}
