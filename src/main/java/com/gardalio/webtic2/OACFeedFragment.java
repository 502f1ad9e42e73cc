/*
 * Displays an HTML string from the "html" argument in a WebView that has JavaScript turned off and
 * blocks all link navigation. The screen sits under a white action bar with an up arrow and a
 * custom logo view. Without HTML it pops the back stack of its own fragment manager. When
 * Constants.HaveBanner is set, it loads a banner ad, pads the WebView's bottom by the ad height
 * once the ad loads and removes the padding on failure. The ad view is released in onDestroy.
 */
package com.gardalio.webtic2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class OACFeedFragment extends Fragment {
    /**
     * Filled from the arguments; null means there is nothing to show.
     */
    private String html;
    private ActionBar actionBar;
    private AdView mAdView;
    private MyStateManager stateManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_oacfeed, container, false);

        this.setHasOptionsMenu(false);
        this.getActivity().invalidateOptionsMenu();

        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getActivity().getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(this.getActivity().getResources().getColor(R.color.colorPrimary));
        }

        this.stateManager = ((DataManager) this.getActivity().getApplicationContext()).getStateManager();

        if (this.getArguments() != null) {
            this.html = this.getArguments().getString("html");
        }

        WebView browser=(WebView)view.findViewById(R.id.webview);

        if (html != null) {
            browser.getSettings().setJavaScriptEnabled(false);
            // loadDataWithBaseURL accepts the raw HTML without URL-encoding; with a null base URL,
            // relative links in the content resolve against no real origin.
            browser.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            browser.setWebViewClient(new WebViewClient() {

                // Returning true cancels every navigation request, so tapped links neither change
                // this view nor open anything else.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    return true;
                }

            });
        } else {
            // With no HTML the fragment leaves the back stack at once, though this view is still
            // inflated and returned.
            this.getFragmentManager().popBackStack();
        }

        if (Constants.HaveBanner) {
            // Load the banner ad.
            mAdView = (AdView) view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            final WebView finalBrowser = browser;
            mAdView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    //Adjust on ad loaded
                    finalBrowser.setPadding(0,0,0,mAdView.getAdSize().getHeightInPixels(getActivity()));
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    //Adjust on ad failed
                    finalBrowser.setPadding(0,0,0,0);
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // SET ACTIONBAR
        actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // Unlike the list screens, this detail view shows the up arrow in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setCustomView(R.layout.actionbar_logooac);

            actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
        }
    }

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdView is assigned only when HaveBanner is on, hence the null check before destroy.
        if (mAdView != null)
            mAdView.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
