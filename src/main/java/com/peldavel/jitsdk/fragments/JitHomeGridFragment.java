/*
 * Shows a two-column grid of scan and content actions, signs the user in when credentials arrive
 * in the fragment arguments, and then decides which actions are enabled. onCreateView reads the
 * arguments, wires the grid, buttons and WebView, and rebuilds the master list with every action
 * enabled. It then calls refreshAction when the network is up, or refreshButtons directly when it
 * is not. refreshAction runs one sign-in call on a background thread; on success it returns to the
 * UI thread to call refreshButtons, and on failure it pops the fragment. refreshButtons recomputes
 * each item's enabled flag, copies the items into listSorted with enabled ones first, and notifies
 * the adapter, which already holds listSorted.
 */
package com.peldavel.jitsdk.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitLogoutListener;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.adapter.HomeGridAdapter;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home Grid Fragment
 **/

public class JitHomeGridFragment extends Fragment {

    //logger
    private static final String TAG = JitHomeGridFragment.class.getSimpleName();

    //private properties
    private View rootView;
    private ImageButton backBtn;
    private ImageButton info2Btn;
    private HomeGridAdapter adapter;
    /**
     * Master list of the four grid actions in fixed order: qrcode, barcode, nfc, contents.
     * onCreateView rebuilds it, and refreshButtons changes it in place by rewriting each map's
     * "enabled" value.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    /**
     * The list bound to the adapter. It holds the same maps as list, reordered so enabled items
     * come before disabled ones. refreshButtons clears and refills this same object, so the
     * adapter sees the new order through the shared reference.
     */
    private ArrayList<HashMap<String, String>> listSorted = new ArrayList<HashMap<String, String>>();
    /**
     * Optional whitelist of action types taken from the "homeButtons" argument. When it is
     * non-empty and the device is online, only the types it contains are enabled.
     */
    private ArrayList<String> buttons = new ArrayList<String>();
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    //navigation
    private FragNavController mFragmentNavigation;

    //webtic properties
    private String webticUser;
    /**
     * Together with webticUser, these credential fields select the sign-in flow in refreshAction
     * according to which of them are non-null. Every flow also needs companyId.
     */
    private String webticPassword;
    private String webticGoogle;
    private String webticFacebook;
    /**
     * Identifier of a notification whose content is fetched once after the buttons refresh. It is
     * set to null after the fetch succeeds or fails, so the content opens only once.
     */
    private String userNotification;
    /**
     * Kept as the string read from the arguments. It is parsed with Integer.parseInt for each
     * sign-in call and is also placed in the query string of the WebView page.
     */
    private String companyId;
    /**
     * Passed unchanged to whichever sign-in call runs.
     */
    private Location coordinate;

    //views
    private LinearLayout buttonsView;
    private NetworkLoading networkLoading;
    private ConstraintLayout startView;
    private ConstraintLayout assenteView;
    private ConstraintLayout contentView;
    private Button logoutBtn;
    /**
     * Set to true at the end of the first onCreateView, so startView is forced visible only on the
     * first display. Because rootView is reused, later redisplays keep whatever visibility
     * startView had.
     */
    private boolean loaded = false;

    //tag
    private WebView webView;
    private CircularProgressIndicator webviewProgress;

    /**
     * One-shot flag read from "fromYorcodeToContenuti". When it is true, refreshButtons pushes
     * JitMyContentsAppFragment once and then clears the flag.
     */
    private boolean toContenuti;
    /**
     * Read from "YorCodeDirectAppContents" and decides which screen the contents cell opens.
     * Unlike toContenuti, this key is not removed from the arguments, so it applies on every
     * redisplay.
     */
    private boolean directAppContents;
    private Button continueBtn;

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     *
     * @param tabIndex instance
     * @return new instance
     */
    public static JitHomeGridFragment newInstance(int tabIndex) {
        // Only the "instance" key is set here. Every other value that onCreateView reads
        // (companyId, credentials, homeButtons, userNotification) comes back null or false unless
        // a caller adds it to the arguments. With companyId null, refreshAction skips sign-in and
        // shows the grid directly.
        JitHomeGridFragment fragment = new JitHomeGridFragment();

        Bundle args = new Bundle();
        args.putInt("instance", tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation controller is read once from the SDK singleton. Every push made by this
        // fragment goes through it, so it stays null if the SDK has none when this fragment is
        // created.
        if(JitSDK.getInstance(getActivity()).getFragmentNavigation() != null)
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        // This sets the orientation of the whole host activity, not just this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(Constants.DEBUG) Log.d(TAG, "onCreateView");

        //get root view and manage redisplay
        if (rootView == null) {
            // The inflated view is cached in rootView. When the fragment comes back from the back
            // stack, the same view tree, with its listeners and adapter, is reused instead of
            // being inflated again.
            rootView = inflater.inflate(R.layout.fragment_homegrid, container, false);
        }


        //get arguments
        if (getArguments() != null) {
            if(Constants.DEBUG) Log.d(TAG, "ARGUMENTS: " + getArguments().keySet());

            companyId = getArguments().getString("companyId");
            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");
            webticGoogle = getArguments().getString("webticGoogle");
            webticFacebook = getArguments().getString("webticFacebook");
            userNotification = getArguments().getString("userNotification");
            // This may be null when the key is absent; refreshButtons checks for null before
            // reading it.
            buttons = getArguments().getStringArrayList("homeButtons");
            coordinate = getArguments().getParcelable("coordinate");
            toContenuti = getArguments().getBoolean("fromYorcodeToContenuti", false);
            directAppContents = getArguments().getBoolean("YorCodeDirectAppContents", false);

            // Removing the key makes the redirect one-shot: a later onCreateView on the same
            // fragment reads false here, so returning to this screen does not push the contents
            // screen again.
            getArguments().remove("fromYorcodeToContenuti");
        }

        startView = (ConstraintLayout)rootView.findViewById(R.id.home_startview);
        buttonsView = (LinearLayout)rootView.findViewById(R.id.home_buttons);
        assenteView = (ConstraintLayout)rootView.findViewById(R.id.home_assente);
        contentView = (ConstraintLayout)rootView.findViewById(R.id.home_content);
        networkLoading = (NetworkLoading)rootView.findViewById(R.id.home_loading);

        backBtn = rootView.findViewById(R.id.home_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The adapter, layout manager and item decoration are created only once per fragment
        // instance. Without this guard, a reused rootView would get a second decoration on the
        // same RecyclerView, doubling every offset.
        if(adapter == null) {
            // The adapter gets listSorted, which is still empty on first creation. It fills only
            // when refreshButtons runs.
            adapter = new HomeGridAdapter(getActivity(), listSorted);
            adapter.setGridActionClickListener(new HomeGridAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the RecyclerView, so it indexes listSorted in its
                    // enabled-first order, not the fixed order of list.
                    int itemPosition = recyclerView.getChildAdapterPosition(v);
                    HashMap<String, String> item = adapter.getItem(itemPosition);

                    if(item != null) {
                        // Disabled cells stay visible but ignore taps. For example, with buttons =
                        // [qrcode] while online, a tap on the nfc cell returns here.
                        if(item.containsKey("enabled") && item.get("enabled").equals("false"))
                            return;

                        if(item.containsKey("type")) {
                            String type = item.get("type");

                            try {
                                // The integer passed to the barcode fragments selects the mode: 0
                                // for the qrcode cell and 1 for the barcode cell. Any exception
                                // thrown while pushing is caught below and ignored, so the tap
                                // then has no effect.
                                if (type.equals("qrcode")) {

                                    String manufacturer = android.os.Build.MANUFACTURER;
                                    // Build.MANUFACTURER is lowercased before the substring check,
                                    // so the match ignores case. Matching devices get
                                    // JitBarcodeZxingFragment, and all others get
                                    // JitBarcodeFragment.
                                    if(manufacturer != null && manufacturer.toLowerCase().contains("huawei"))
                                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(0));
                                    else
                                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(0));

                                } else if (type.equals("barcode")) {

                                    String manufacturer = android.os.Build.MANUFACTURER;
                                    if(manufacturer != null && manufacturer.toLowerCase().contains("huawei"))
                                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(1));
                                    else
                                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(1));

                                } else if (type.equals("nfc")) {

                                    mFragmentNavigation.push(JitNfcFragment.newInstance(0));

                                } else if (type.equals("contents")) {

                                    // With directAppContents set, the app contents screen is
                                    // pushed with "toContenuti" = true in its bundle; otherwise
                                    // the contents grid opens with index 0.
                                    if(directAppContents){
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("toContenuti", true);
                                        Fragment appContentsFragment = new JitMyContentsAppFragment();
                                        appContentsFragment.setArguments(bundle);
                                        mFragmentNavigation.push(appContentsFragment);
                                    }
                                    else
                                        mFragmentNavigation.push(JitMyContentsGridFragment.newInstance(0));
                                }
                            }
                            catch(Exception e){
                            }

                        }
                    }
                }
            });

            // The grid uses two columns with vertical scrolling. The decoration below hard-codes
            // that column count of 2 in its modulo and first-row test.
            layoutManager = new GridLayoutManager(getActivity(), 2);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView = (RecyclerView)rootView.findViewById(R.id.home_recyclerview);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // A view that is being removed can report NO_POSITION (-1). That value takes
                    // the else branch and gets zero offsets on every side.
                    int position = parent.getChildAdapterPosition(view);
                    float margin = getActivity().getResources().getDimension(R.dimen.margin_verysmall);

                    // leftRight is the spacing unit, here called L. It is read from resources and
                    // converted through getPixelFromDp on every call, once per cell per layout
                    // pass.
                    int leftRight = (int) JitSDK.getInstance(getActivity()).getPixelFromDp(margin);
                    if(position >= 0) {

                        int column = position % 2;

                        // Column 0 gets left L and right L/2; column 1 gets left L - L/2 and right
                        // L. With L = 8 that gives 8/4 and 4/8, so each outer edge is 8 and the
                        // gap between the two columns is 4 + 4 = 8, matching the edges.
                        outRect.left = leftRight - (column * leftRight / 2);
                        outRect.right = (column + 1) * leftRight / 2;

                        // Only positions 0 and 1 form the first row, so only they get a top
                        // offset. Every cell gets a bottom offset, which gives an L-sized gap
                        // between rows.
                        if (position < 2) {
                            outRect.top = leftRight;
                        }
                        outRect.bottom = leftRight;
                    }
                    else {
                        outRect.left = 0;
                        outRect.right = 0;
                        outRect.top = 0;
                        outRect.bottom = 0;
                    }
                }
            });


        }

        // list is rebuilt from scratch on each onCreateView, with all four items marked enabled.
        // refreshButtons later overwrites each "enabled" value according to login state, network
        // state and the whitelist.
        list.clear();
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("title", getActivity().getResources().getString(R.string.HomeQRCode).toUpperCase());
        item.put("type", "qrcode");
        item.put("image", "home_qrcode");
        item.put("enabled", "true");
        list.add(item);

        item = new HashMap<String, String>();
        item.put("title", getActivity().getResources().getString(R.string.HomeBarcode).toUpperCase());
        item.put("type", "barcode");
        item.put("image", "home_barcode");
        item.put("enabled", "true");
        list.add(item);

        item = new HashMap<String, String>();
        item.put("title", getActivity().getResources().getString(R.string.HomeNfc).toUpperCase());
        item.put("type", "nfc");
        item.put("image", "home_nfc");
        item.put("enabled", "true");
        list.add(item);

        item = new HashMap<String, String>();
        item.put("title", getActivity().getResources().getString(R.string.HomeTag).toUpperCase());
        item.put("type", "contents");
        item.put("image", "home_contenuti");
        item.put("enabled", "true");
        list.add(item);


        // On a redisplay, listSorted still holds the maps from the previous refresh. It switches
        // to the maps of the rebuilt list only when refreshButtons clears and refills it.
        adapter.setList(listSorted);


        logoutBtn = (Button)rootView.findViewById(R.id.home_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAction();
            }
        });

        info2Btn = (ImageButton)rootView.findViewById(R.id.home_info2);
        info2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the start view again without touching the SDK flag that continueAction
                // sets.
                startAction();
            }
        });

        continueBtn = (Button)rootView.findViewById(R.id.home_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueAction();
            }
        });

        webView = (WebView)rootView.findViewById(R.id.home_webview);
        webviewProgress = (CircularProgressIndicator)rootView.findViewById(R.id.home_webview_progress);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the page that is loaded below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress indicator appears when each page starts loading and is hidden when
                // it finishes.
                if(webviewProgress != null)
                    webviewProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(webviewProgress != null)
                    webviewProgress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page itself starts, such as link
                // taps, so the WebView stays on the page given to loadUrl. loadUrl calls made from
                // this code do not pass through this method.
                return true;
            }
        });

        if(companyId != null) {
            // The page is requested only when companyId is known, and companyId is sent as a query
            // parameter.
            webView.loadUrl("https://content-host.example/wherearetag.html?companyid=" + companyId);
        }


        // Because loaded is set right after this, the start view is forced open only the first
        // time this fragment builds its view.
        if(!loaded)
            startView.setVisibility(View.VISIBLE);

        loaded = true;

        //check connetction
        if(JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
            // With a connection, sign-in runs first and refreshButtons follows on success.
            // Offline, refreshButtons runs directly and enables only the contents item.
            refreshAction();
        }
        else {
            refreshButtons();
        }

        // The "home" screen is tracked on every view creation, including redisplays from the back
        // stack.
        JitSDK.getInstance(getActivity()).trackAnalytics("home");

        return rootView;
    }

    /**
     * Shows the loading view, then picks one sign-in flow based on which credentials are set. The
     * order of checks is webticFacebook, then webticGoogle, then webticUser with webticPassword,
     * and each flow needs companyId. With none of these set, the grid is shown at once.
     */
    private void refreshAction() {
        contentView.setVisibility(View.GONE);
        networkLoading.setVisibility(View.VISIBLE);
        networkLoading.showLoading(getActivity().getString(R.string.Loading));

        if(webticFacebook != null && companyId != null) {

            // The sign-in call runs on AsyncTask's shared executor, so its callbacks may arrive
            // off the UI thread. Each callback uses runOnUiThread before it touches any views.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    // The four nulls and the trailing true are passed to the SDK as they are. The
                    // same argument layout is repeated in the two flows below.
                    JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, webticFacebook, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {

                        @Override
                        public void OnSuccess(ApiResponse result) {
                            // getActivity() returns null once the fragment is detached, and in
                            // that case the result is dropped.
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        contentView.setVisibility(View.VISIBLE);
                                        networkLoading.setVisibility(View.GONE);
                                        refreshButtons();
                                    }
                                });
                            }
                        }

                        @Override
                        public void OnFailure(ApiResponse result) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A failed sign-in closes this screen through the
                                        // activity's back handling; no error view is shown.
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        else if(webticGoogle != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    // Same flow as the branch above, with webticGoogle as the second credential.
                    JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, webticGoogle, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {

                        @Override
                        public void OnSuccess(ApiResponse result) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        contentView.setVisibility(View.VISIBLE);
                                        networkLoading.setVisibility(View.GONE);
                                        refreshButtons();
                                    }
                                });
                            }
                        }

                        @Override
                        public void OnFailure(ApiResponse result) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        else if(webticUser != null && webticPassword != null && companyId != null) {

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    // Same flow again, this time with the user name and password.
                    JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {

                        @Override
                        public void OnSuccess(ApiResponse result) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        contentView.setVisibility(View.VISIBLE);
                                        networkLoading.setVisibility(View.GONE);
                                        refreshButtons();
                                    }
                                });
                            }
                        }

                        @Override
                        public void OnFailure(ApiResponse result) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        else {
            // With no usable credentials, sign-in is skipped and the grid reflects the current
            // login state.
            contentView.setVisibility(View.VISIBLE);
            networkLoading.setVisibility(View.GONE);
            refreshButtons();
        }
    }

    /**
     * Method for refresh buttons in home
     */
    public void refreshButtons(){

        // All of the work is posted to the UI thread, because this method is called both from the
        // UI thread and from sign-in callbacks. It does nothing once the fragment is detached.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        // Everything in this block depends on the user being logged in. For a
                        // logged-out user, the buttons area is hidden and listSorted keeps its old
                        // contents.
                        if (JitSDK.getInstance(getActivity()).getIsLogged()) {

                            // A pending push token is sent with the user's JWT on a background
                            // thread. It is cleared only after the server accepts it, so a failed
                            // upload leaves it set for the next refresh.
                            if (JitSDK.getInstance(getActivity()).getFirebaseToken() != null) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        JitSDK.getInstance(getActivity()).UpdatePushToken(JitSDK.getInstance(getActivity()).getFirebaseToken(), JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
                                            @Override
                                            public void OnSuccess(ApiResponse result) {
                                                JitSDK.getInstance(getActivity()).setFirebaseToken(null);
                                            }

                                            @Override
                                            public void OnFailure(ApiResponse result) {
                                            }
                                        });
                                    }
                                });
                            }

                            buttonsView.setVisibility(View.VISIBLE);

                            if(userNotification != null) {
                                if(Constants.DEBUG && userNotification != null) Log.d(TAG, "USERNOTIFICATION: " + userNotification);

                                // The Handler is created inside the UI-thread runnable, so it
                                // posts to the main looper. The 300 ms delay postpones the
                                // notification fetch, which then moves to a background thread.
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    public void run() {
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                JitSDK.getInstance(getActivity()).GetNotificationsContent(userNotification, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                                                    @Override
                                                    public void OnSuccess(final ApiResponseDic result) {
                                                        if(getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {

                                                                    try {

                                                                        // A content screen is pushed only when the response
                                                                        // holds a non-null "Result" entry. In either case,
                                                                        // the notification id is cleared afterwards.
                                                                        if (result.Result != null && result.Result.get("Result") != null) {
                                                                            mFragmentNavigation.push(JitContentFragment.newInstance(result.Result, true, null, false, null));
                                                                        }

                                                                        userNotification = null;
                                                                        // Once the arguments are gone, a later onCreateView
                                                                        // skips its whole argument block, so the fields keep
                                                                        // their current values and userNotification stays
                                                                        // null.
                                                                        setArguments(null);
                                                                    }
                                                                    catch(Exception e){
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void OnFailure(ApiResponseDic result) {
                                                        // This runs on whatever thread the SDK uses for its
                                                        // callback, without going through runOnUiThread.
                                                        userNotification = null;
                                                        setArguments(null);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, 300);
                            }


                            if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                                assenteView.setVisibility(View.GONE);

                                // When a whitelist is present, only types it lists are enabled.
                                // For example, buttons = [qrcode, nfc] enables qrcode and nfc and
                                // disables barcode and contents, and the NFC hardware check below
                                // is not applied in this case.
                                if (buttons != null && buttons.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        HashMap<String, String> item = list.get(i);

                                        if (item.containsKey("type") && buttons.contains(item.get("type"))) {
                                            item.remove("enabled");
                                            item.put("enabled", "true");
                                        } else {
                                            item.remove("enabled");
                                            item.put("enabled", "false");
                                        }
                                    }
                                } else {
                                    // Without a whitelist, every item is enabled except nfc, which
                                    // is enabled only if the package manager reports the NFC
                                    // system feature.
                                    for (int i = 0; i < list.size(); i++) {
                                        HashMap<String, String> item = list.get(i);

                                        if (item.containsKey("type") && item.get("type").equals("nfc")) {

                                            if (getActivity().getPackageManager() != null && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                                                item.remove("enabled");
                                                item.put("enabled", "true");
                                            } else {
                                                item.remove("enabled");
                                                item.put("enabled", "false");
                                            }

                                        } else {
                                            item.remove("enabled");
                                            item.put("enabled", "true");
                                        }
                                    }
                                }


                                // The logout and info buttons are shown only while the device is
                                // online.
                                logoutBtn.setVisibility(View.VISIBLE);
                                info2Btn.setVisibility(View.VISIBLE);
                            } else {
                                // Offline, the absence view is shown, only the contents item stays
                                // enabled, and the logout and info buttons are hidden.
                                assenteView.setVisibility(View.VISIBLE);

                                for (int i = 0; i < list.size(); i++) {
                                    HashMap<String, String> item = list.get(i);

                                    if (item.containsKey("type") && item.get("type").equals("contents")) {
                                        item.remove("enabled");
                                        item.put("enabled", "true");
                                    } else {
                                        item.remove("enabled");
                                        item.put("enabled", "false");
                                    }
                                }

                                logoutBtn.setVisibility(View.GONE);
                                info2Btn.setVisibility(View.GONE);
                            }

                            // This is a stable two-pass partition: first the enabled items, then
                            // the disabled ones, each group in list order. For example, offline
                            // gives contents, qrcode, barcode, nfc.
                            listSorted.clear();
                            for(int i = 0; i < list.size(); i++) {
                                HashMap<String, String> item = list.get(i);

                                if(item.containsKey("enabled") && item.get("enabled").equals("true"))
                                    listSorted.add(item);
                            }

                            for(int i = 0; i < list.size(); i++) {
                                HashMap<String, String> item = list.get(i);

                                if(item.containsKey("enabled") && item.get("enabled").equals("false"))
                                    listSorted.add(item);
                            }

                            // listSorted was changed in place, so a full data-set change is
                            // reported to the adapter.
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            buttonsView.setVisibility(View.GONE);
                        }
                    }
                    catch(Exception e){
                    }


                    // This check sits outside the login-dependent try block, so the redirect also
                    // runs for a logged-out user on the first refresh after the view is built.
                    if (toContenuti) {
                        try {
                            mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(null));
                            // The flag is cleared only after a successful push. If pushing throws,
                            // the flag stays set and the next refresh tries again.
                            toContenuti = false;
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Action for logout
     */
    public void logoutAction() {

        // Asks for confirmation in a dialog; the login state changes only when the positive action
        // is chosen.
        try {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {

                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);

                    try {
                        // The preferences file is named after the app name with spaces removed, so
                        // "My App" becomes "MyApp". The stored user token key is deleted from that
                        // file.
                        String APP_NAME = getActivity().getString(R.string.app_name).replace(" ", "");
                        SharedPreferences sharedPref = getActivity().getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);

                        if (sharedPref.contains("JitSDK.userToken"))
                            sharedPref.edit().remove("JitSDK.userToken").apply();

                        // The in-memory login state and JWT are cleared, so any later
                        // refreshButtons treats the user as logged out.
                        JitSDK.getInstance(getActivity()).setIsLogged(false);
                        JitSDK.getInstance(getActivity()).setUserJwt(null);

                        JitLogoutListener listener = JitSDK.getInstance(getActivity()).GetLogoutListener();
                        // If the host app registered a logout listener, it is told about the
                        // logout before this screen closes.
                        if(listener != null)
                            listener.OnSuccess(true);

                        getActivity().onBackPressed();
                    }
                    catch(Exception e){
                    }
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };

            builder.message(getString(R.string.LogoutSure))
                   .title(getString(R.string.Confirm))
                   .positiveAction(getString(R.string.Ok))
                   .negativeAction(getString(R.string.Cancel));

            // Any exception thrown while building or showing the dialog is ignored, and the tap
            // then has no effect.
            DialogFragment.newInstance(builder).show(getFragmentManager(), null);
        }
        catch(Exception e){
        }
    }

    /**
     * Action for info text
     */
    public void startAction(){

        try {
            startView.setVisibility(View.VISIBLE);
        }
        catch(Exception e){
        }
    }

    /**
     * Action for close info text
     */
    public void continueAction(){

        try {
            // setIsFirst(false) is called before the view is hidden. The SDK flag changes even
            // when the overlay was reopened through info2Btn.
            JitSDK.getInstance(getActivity()).setIsFirst(false);
            startView.setVisibility(View.GONE);
        }
        catch(Exception e){
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }
}
