/*
 * Builds the SDK's home screen: it signs the user in from credentials passed as arguments, then
 * shows scan, NFC, contents and logout actions according to login state, connectivity and device
 * features. onCreateView inflates the layout once, reads the arguments, wires the buttons, loads
 * an embedded web page for the company, and then calls refreshAction when online or refreshButtons
 * when offline. refreshAction runs one of three sign-in calls on a background thread and, on
 * success, calls refreshButtons on the UI thread. refreshButtons also uploads a pending push token
 * and opens a pending notification once, clearing each so later refreshes skip it. Navigation to
 * the other screens goes through the FragNavController taken from JitSDK in onCreate.
 */
package com.peldavel.jitsdk.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitLogoutListener;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

public class JitHomeFragment extends Fragment {
    private static final String TAG = JitHomeFragment.class.getSimpleName();
    /**
     * Kept after onDestroyView, so a later onCreateView reuses the inflated layout instead of
     * inflating it again; the views are looked up and their listeners set again each time.
     */
    private View rootView;
    private FragNavController mFragmentNavigation;
    private ConstraintLayout btnView;
    private ConstraintLayout assenteView;
    private ConstraintLayout contentView;
    private NetworkLoading networkLoading;
    private ImageButton backBtn;
    private Button qrcodeBtn;
    private Button barcodeBtn;
    private Button nfcBtn;
    private Button contentsBtn;
    private Button logoutBtn;
    /**
     * Filled from the arguments in onCreateView; which of these are non-null decides the sign-in
     * branch refreshAction takes.
     */
    private String companyId;
    private String webticUser;
    private String webticPassword;
    private String webticGoogle;
    private String webticFacebook;
    /**
     * Identifier of a notification to open after login; set to null once it has been fetched,
     * whether the fetch worked or not, so it is opened at most once.
     */
    private String userNotification;
    private Location coordinate;
    private WebView contentWebview;
    private CircularProgressIndicator webviewProgress;


    /**
     * Intro overlay, shown on first use or when the info button is tapped, and hidden by the
     * continue button.
     */
    private ConstraintLayout startView;
    private ImageButton showInfoBtn;
    private Button continueBtn;


    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static JitHomeFragment newInstance(int sectionNumber) {
        // Stores only the "instance" number; onCreateView reads other keys, so with just this
        // factory every credential field stays null and refreshAction takes its final branch.
        JitHomeFragment fragment = new JitHomeFragment();
        Bundle args = new Bundle();
        args.putInt("instance", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the SDK has no navigation controller, mFragmentNavigation stays null; each push in
        // the click listeners then throws inside its try block and the tap does nothing.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Runs on every view creation: the options menu is hidden and rebuilt, and the host
        // activity is locked to portrait while this screen is shown.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Constants.DEBUG) {
            Log.d(TAG, "onCreateView");
        }

        // Inflate only on the first call; when the view is recreated the retained layout, with its
        // current visibility states, is returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        }


        //get arguments
        if (getArguments() != null) {
            if (Constants.DEBUG) {
                Log.d(TAG, "ARGUMENTS: " + getArguments());
            }
            companyId = getArguments().getString("companyId");
            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");
            webticGoogle = getArguments().getString("webticGoogle");
            webticFacebook = getArguments().getString("webticFacebook");
            userNotification = getArguments().getString("userNotification");
            // May be null; it is passed unchanged to whichever sign-in call runs.
            coordinate = getArguments().getParcelable("coordinate");
        }

        startView = rootView.findViewById(R.id.home_startview);
        btnView = rootView.findViewById(R.id.home_buttons);
        assenteView = rootView.findViewById(R.id.home_assente);
        contentView = rootView.findViewById(R.id.home_content);
        networkLoading = rootView.findViewById(R.id.home_loading);
        backBtn = rootView.findViewById(R.id.home_back);
        qrcodeBtn = rootView.findViewById(R.id.home_qrcode);
        barcodeBtn = rootView.findViewById(R.id.home_barcode);
        nfcBtn = rootView.findViewById(R.id.home_nfc);
        contentsBtn = rootView.findViewById(R.id.home_contenuti);
        logoutBtn = rootView.findViewById(R.id.home_logout);
        showInfoBtn = rootView.findViewById(R.id.home_info2);
        continueBtn = rootView.findViewById(R.id.home_continue);

        //touch listeners
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // On devices whose manufacturer string matches a fixed vendor name the ZXing-based scanner
        // is pushed, on all others JitBarcodeFragment; argument 0 here and 1 on the barcode button
        // select the scan mode for the same screen.
        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The manufacturer is checked for null before it is lowercased, so a missing
                    // value falls through to the default scanner.
                    if (android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.toLowerCase().contains("huawei")) {
                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(0));
                    } else {
                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(0));
                    }
                } catch (Exception e) {
                }
            }
        });

        barcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.toLowerCase().contains("huawei")) {
                        mFragmentNavigation.push(JitBarcodeZxingFragment.newInstance(1));
                    } else {
                        mFragmentNavigation.push(JitBarcodeFragment.newInstance(1));
                    }
                } catch (Exception e) {
                }
            }
        });

        // No availability check here; refreshButtons hides this button unless the device has NFC
        // and a connection.
        nfcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                        mFragmentNavigation.push(JitNfcFragment.newInstance(0));
                } catch (Exception e) {
                }
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutAction();
            }
        });

        // Reopens the intro overlay without changing the first-use flag.
        showInfoBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                startAction();
            }
        });

        // Dismisses the overlay and records that the intro has been seen; see continueAction.
        continueBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                continueAction();
            }
        });

        contentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                        mFragmentNavigation.push(JitMyContentsFragment.newInstance(0));
                } catch (Exception e) {
                }
            }
        });


        contentWebview = rootView.findViewById(R.id.home_webview);
        webviewProgress = rootView.findViewById(R.id.home_webview_progress);
        // The embedded page needs JavaScript and DOM storage; a transparent background lets the
        // layout behind the WebView show through.
        WebSettings webSettings = contentWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        contentWebview.setBackgroundColor(Color.TRANSPARENT);
        contentWebview.setWebViewClient(new WebViewClient(){
            // Returning true tells the WebView not to load the requested URL, and nothing else
            // handles it, so links tapped in the page are dropped and the WebView stays on the
            // page loaded below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Null check guards the callback against a layout without the progress indicator;
                // it is shown at page start and hidden at page finish.
                if (webviewProgress != null) {
                    webviewProgress.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                if (webviewProgress != null) {
                    webviewProgress.setVisibility(View.GONE);
                }
            }
        });
        // The company id is appended to the query string as is, e.g. companyId "12" gives
        // companyid=12; with no company id nothing is loaded and the WebView stays empty.
        if (companyId != null) {
            contentWebview.loadUrl("https://tagservice.example/wherearetag.html?companyid=" + companyId);
        }


            // The SDK's first-use flag decides the overlay; continueAction sets it to false, so
            // later creations of this view start with the overlay hidden.
            if (JitSDK.getInstance(getActivity()).getIsFirst()) {
                startView.setVisibility(View.VISIBLE);
            }
            else {
                startView.setVisibility(View.GONE);
            }


        // Sign-in is attempted only with a connection; offline, refreshButtons shows the buttons
        // for the login state already stored in the SDK, with the offline notice.
        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
            refreshAction();
        } else {
            refreshButtons();
        }
        // Recorded on every view creation, including recreations that reuse rootView.
        JitSDK.getInstance(getActivity()).trackAnalytics("home");
        return rootView;
    }

    /**
     * Hides the content and shows the loading indicator, then signs in with the first matching set
     * of credentials: a Facebook token, then a Google token, then user and password, each only
     * when companyId is set. For example, arguments with webticUser, webticPassword and companyId
     * "12" but no tokens reach the third branch and call SigninWebtic with 12. companyId must be a
     * decimal integer string, because each branch parses it with Integer.parseInt on the
     * background thread.
     */
    private void refreshAction() {
        contentView.setVisibility(View.GONE);
        networkLoading.setVisibility(View.VISIBLE);
        networkLoading.showLoading(getActivity().getString(R.string.Loading));

        if (webticFacebook != null && companyId != null) {
            // The network call runs off the UI thread; its callbacks touch views only through
            // runOnUiThread, and only while getActivity() is non-null, so results arriving after
            // the fragment is detached are dropped.
            AsyncTask.execute(new Runnable() {
                public void run() {
                    // The four nulls, the coordinate and the true flag are the same in all three
                    // branches; only the credential pair and the method called differ.
                    JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, webticFacebook, Integer.parseInt(companyId),
                            null, null, null, null, coordinate, true, new ApiListener() {
                                @Override
                                public void OnSuccess(ApiResponse result) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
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
                                            @Override
                                            public void run() {
                                                getActivity().onBackPressed();
                                            }
                                        });
                                    }
                                }
                            });
                }
            });
        } else if (webticGoogle != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                public void run() {
                    JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, webticGoogle, Integer.parseInt(companyId),
                            null, null, null, null, coordinate, true, new ApiListener() {
                                @Override
                                public void OnSuccess(ApiResponse result) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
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
                                            @Override
                                            public void run() {
                                                getActivity().onBackPressed();
                                            }
                                        });
                                    }
                                }
                            });
                }
            });
        } else if (webticUser != null && webticPassword != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                public void run() {
                    JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId),
                            null, null, null, null, coordinate, true, new ApiListener() {
                                @Override
                                public void OnSuccess(ApiResponse result) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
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
                                            @Override
                                            public void run() {
                                                getActivity().onBackPressed();
                                            }
                                        });
                                    }
                                }
                            });
                }
            });
        } else {
            // Without usable credentials the content is shown at once and the buttons reflect
            // whatever login state the SDK already holds.
            contentView.setVisibility(View.VISIBLE);
            networkLoading.setVisibility(View.GONE);
            refreshButtons();
        }
    }

    /**
     * Public and safe to call from any thread, because all work is posted to the UI thread; it
     * does nothing once the fragment has no activity. Exceptions inside are caught and ignored, so
     * a failure leaves the views as they were. When the SDK reports no login, the whole button
     * area is hidden and nothing else happens.
     */
    public void refreshButtons() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (JitSDK.getInstance(getActivity()).getIsLogged()) {
                            // A non-null token means it has not been sent yet; success sets it to
                            // null so later refreshes skip the upload, while failure keeps it so
                            // the next refresh tries again.
                            if (JitSDK.getInstance(getActivity()).getFirebaseToken() != null) {
                                AsyncTask.execute(new Runnable() {
                                    public void run() {
                                        JitSDK.getInstance(getActivity()).UpdatePushToken(JitSDK.getInstance(getActivity()).getFirebaseToken(),
                                                JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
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
                            btnView.setVisibility(View.VISIBLE);

                            // NFC is offered only when the hardware feature is present and the
                            // device is connected.
                            if (getActivity().getPackageManager() != null && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
                                    && JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                                nfcBtn.setVisibility(View.VISIBLE);
                            } else {
                                nfcBtn.setVisibility(View.GONE);
                            }

                            if (userNotification != null) {
                                if (Constants.DEBUG && userNotification != null) {
                                    Log.d(TAG, "USERNOTIFICATION: " + userNotification);
                                }
                                // The Handler is created inside the UI-thread runnable, so it
                                // posts to the main looper; the fetch starts 300 ms later on a
                                // background thread.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        AsyncTask.execute(new Runnable() {
                                            public void run() {
                                                JitSDK.getInstance(getActivity()).GetNotificationsContent(userNotification, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                                                    @Override
                                                    public void OnSuccess(ApiResponseDic result) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        // A content screen is pushed only when the response
                                                                        // map holds a non-null "Result" entry; in every case
                                                                        // the notification id and the arguments are cleared
                                                                        // so recreating the view does not open it again.
                                                                        if (result.Result != null && result.Result.get("Result") != null) {
                                                                            mFragmentNavigation.push(JitContentFragment.newInstance(result.Result, true, null, false, null));
                                                                        }
                                                                        userNotification = null;
                                                                        setArguments(null);
                                                                    } catch (Exception e) {

                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void OnFailure(ApiResponseDic result) {
                                                        // Failure clears the same state, directly on the
                                                        // callback's thread, so a failed notification is not
                                                        // retried.
                                                        userNotification = null;
                                                        setArguments(null);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, 300L);
                            }

                            // Online, the offline notice is hidden and the scan, logout and info
                            // buttons shown; offline the opposite, so only the NFC and contents
                            // buttons can remain.
                            if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected()) {
                                assenteView.setVisibility(View.GONE);
                                qrcodeBtn.setVisibility(View.VISIBLE);
                                barcodeBtn.setVisibility(View.VISIBLE);
                                logoutBtn.setVisibility(View.VISIBLE);
                                showInfoBtn.setVisibility(View.VISIBLE);
                            } else {
                                assenteView.setVisibility(View.VISIBLE);
                                qrcodeBtn.setVisibility(View.GONE);
                                barcodeBtn.setVisibility(View.GONE);
                                logoutBtn.setVisibility(View.GONE);
                                showInfoBtn.setVisibility(View.GONE);
                            }
                        } else {
                            btnView.setVisibility(View.GONE);
                        }
                    } catch (Exception e){

                    }
                }
            });
        }
    }

    /**
     * Shows a confirmation dialog; Cancel only closes it. On OK the stored token is removed from
     * preferences named after the app name with spaces removed (e.g. "My App" uses the file
     * "MyApp"), the SDK's login flag and JWT are cleared, the logout listener is told true, and
     * the screen is left through back handling. Any exception while building or showing the
     * dialog, or during the OK steps, is ignored.
     */
    public void logoutAction() {
        try {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                    try {
                        String app_name = getActivity().getString(R.string.app_name).replace(" ", "");
                        SharedPreferences sp = getActivity().getSharedPreferences(app_name, Context.MODE_PRIVATE);
                        // Removing only when the key exists skips a needless write when no token
                        // was saved.
                        if (sp.contains("JitSDK.userToken")) {
                            sp.edit().remove("JitSDK.userToken").apply();
                        }
                        JitSDK.getInstance(getActivity()).setIsLogged(false);
                        JitSDK.getInstance(getActivity()).setUserJwt(null);
                        JitLogoutListener listener = JitSDK.getInstance(getActivity()).GetLogoutListener();
                        if (listener != null) {
                            // The host is notified before this screen is popped, while
                            // getActivity() is still available.
                            listener.OnSuccess(true);
                        }
                        getActivity().onBackPressed();
                    } catch (Exception e) {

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

            DialogFragment fragment = DialogFragment.newInstance(builder);

            // Shown through this fragment's own FragmentManager with no tag.
            fragment.show(getFragmentManager(), null);
        } catch (Exception e) {

        }
    }





    /**
     * Called from the info button; wrapped so a missing view is ignored.
     */
    public void startAction() {
        try {
            startView.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Clearing the first-use flag here is what makes onCreateView hide the overlay on later
     * visits.
     */
    public void continueAction() {
        try {
            JitSDK.getInstance(getActivity()).setIsFirst(false);
            startView.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * rootView is not released here, which is what lets onCreateView reuse it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }
}
