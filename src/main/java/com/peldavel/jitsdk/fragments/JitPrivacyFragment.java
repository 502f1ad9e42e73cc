/*
 * Shows a consent form that must be completed before a sign-in request is sent, then reports the
 * outcome to a PrivacyListener and pops itself from the navigation stack. newInstance packs the
 * company id, credentials, tokens, location and listener into the argument Bundle, and
 * onCreateView reads them back, binds the views and wires the controls. The register button runs
 * regAction, which checks the terms checkbox and both radio pairs, builds the consent strings and
 * an optional birth date, and calls one JitSDK sign-in method on a background thread. The
 * callbacks of that call return to the UI thread to restore the button, notify the listener and
 * leave. The date picker writes its choice into mYear, mMonth and mDay through onDateSet, and
 * regAction later reads those same fields to build the date it sends.
 */
package com.peldavel.jitsdk.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.PrivacyListener;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.DatePickerDialogFragment;
import com.peldavel.jitsdk.helper.FragNavController;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;

import java.util.Calendar;

/**
 * Implements OnDateSetListener so the DatePickerDialogFragment created in onCreateView can hand
 * the chosen date straight back to this fragment.
 */
public class JitPrivacyFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Contract for a host able to push a new fragment onto its navigation; navigation in this
     * class goes through the FragNavController held in mFragmentNavigation.
     */
    public interface FragmentNavigation {
        public void pushFragment(Fragment fragment);
    }

    private static final String TAG = "JitPrivacyFragment";

    private View rootView;
    /**
     * Navigation controller taken from the JitSDK singleton in onCreate, and only when the SDK has
     * one. Every exit path pops this fragment through it, and logoAction is the one caller that
     * checks it for null first.
     */
    private FragNavController mFragmentNavigation;

    /**
     * Sign-in inputs restored from the arguments in onCreateView. Any that were null in
     * newInstance come back as null, and regAction picks the sign-in method from which of them are
     * present.
     */
    private Location coordinate;
    /**
     * Chooses between the webtic sign-in calls, which also send webticUser, and the plain Google
     * or Facebook calls.
     */
    private Boolean isWebtic;
    /**
     * Kept as text but parsed with Integer.parseInt for every sign-in call, so it must hold a
     * decimal integer such as "42".
     */
    private String companyId;
    private String facebookToken, googleToken, webticUser, webticPassword;

    /**
     * Receives OnFailure when the user leaves or a request fails, and OnSuccess with the result
     * object when sign-in succeeds. It may be null, so every call on it is guarded.
     */
    private PrivacyListener listener;

    private ConstraintLayout mainView;
    private ImageButton backBtn;
    private ScrollView scrollView;
    /**
     * Scrollable consent texts. Their touch listeners stop the outer ScrollView from taking
     * vertical drags, so each text can scroll on its own.
     */
    private TextView regTerms, regIndMer, regProm;
    /**
     * Hidden while a request is in flight. regAction treats GONE as already sending and ignores
     * further taps until a callback shows the button again.
     */
    private Button regBtn;
    private CircularProgressIndicator regProgress;
    /**
     * Each consent has an accept and a decline radio. Either one counts as an answer, and only the
     * accept radio decides the value that is sent.
     */
    private RadioButton checkIndMerOn, checkIndMerOff, checkPromOn, checkPromOff;
    /**
     * Must be ticked before any request is sent; it is the first check in regAction.
     */
    private CheckBox checkTerms;
    private RelativeLayout sessoView;
    private TextView sesso;
    /**
     * Code sent to the server for the chosen sex, taken from jitsessoValues at the index picked in
     * the dialog. It stays null if the user never chooses, and null is then passed to the sign-in
     * call.
     */
    private String sessoValue=null;
    private ImageButton regInfo;
    private TextView eta;
    private RelativeLayout etaView;
    /**
     * Last date given to the picker, with mMonth zero-based as in Calendar. They start at today's
     * date and are replaced in onDateSet.
     */
    private int mYear, mMonth, mDay;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the fragment with its inputs in the argument Bundle so they survive recreation by the
     * fragment manager. Null strings, location and listener are left out of the Bundle, so the
     * matching getString or getParcelable in onCreateView returns null. The listener is stored
     * with putSerializable, so the PrivacyListener instance passed in must be serializable.
     */
    public static JitPrivacyFragment newInstance(String companyId, final boolean isWebtic, final String webticUser, final String webticPassword, final String facebookToken,
                                                 final String googleToken, final Location coordinate, PrivacyListener listener) {
        JitPrivacyFragment flagment = new JitPrivacyFragment();
        Bundle args = new Bundle();
        args.putBoolean("isWebtic", isWebtic);
        args.putString("companyId", companyId);
        if (webticUser != null)
            args.putString("webticUser", webticUser);
        if (webticPassword != null)
            args.putString("webticPassword", webticPassword);
        if (facebookToken != null)
            args.putString("facebookToken", facebookToken);
        if (googleToken != null)
            args.putString("googleToken", googleToken);
        if (coordinate != null)
            args.putParcelable("coordinate", coordinate);
        if (listener != null)
            args.putSerializable("listener", listener);
        flagment.setArguments(args);
        return flagment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up once per fragment instance; if the SDK has no controller yet, the field stays
        // null.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null)
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes any options menu the host showed for the previous screen before this form is
        // drawn.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Forces the host activity into portrait orientation before the layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Constants.DEBUG) {
            Log.d(TAG, "onCreateView");
        }

        // The inflated view is kept across view recreations, so returning to this fragment reuses
        // the same widgets and keeps whatever the user had already ticked or picked.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        }

        ImageView logo = (ImageView) rootView.findViewById(R.id.privacy_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        // Arguments are read on every onCreateView, so the fields match what newInstance stored.
        // Without arguments the fields keep their previous values, which for a new fragment are
        // null.
        if (getArguments() != null) {
            if (Constants.DEBUG) Log.d(TAG, "ARGUMENTS: " + getArguments());
            companyId = getArguments().getString("companyId");
            isWebtic = getArguments().getBoolean("isWebtic");
            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");
            googleToken = getArguments().getString("googleToken");
            facebookToken = getArguments().getString("facebookToken");
            coordinate = getArguments().getParcelable("coordinate");
            // The cast needs the stored object to implement PrivacyListener. A missing key yields
            // null, and the listener calls are then skipped.
            listener = (PrivacyListener) getArguments().getSerializable("listener");
        }

        // Back behaves like the logo: the flow is reported as failed and the fragment is popped.
        backBtn = (ImageButton) rootView.findViewById(R.id.privacy_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        mainView = (ConstraintLayout) rootView.findViewById(R.id.privacy_constraintLayout);

        scrollView =  (ScrollView)rootView.findViewById(R.id.privacy_scrollView);

        regTerms = (TextView)rootView.findViewById(R.id.privacy_terms);
        regIndMer = (TextView)rootView.findViewById(R.id.privacy_indmer);
        regProm = (TextView)rootView.findViewById(R.id.privacy_prom);
        regProgress = (CircularProgressIndicator) rootView.findViewById(R.id.privacy_btn_progress);

        sessoView = (RelativeLayout)rootView.findViewById(R.id.privacy_sesso_view);
        sesso = (TextView)rootView.findViewById(R.id.privacy_sesso);

        etaView = (RelativeLayout)rootView.findViewById(R.id.privacy_eta_view);
        eta = (TextView)rootView.findViewById(R.id.privacy_eta);

        checkTerms = (CheckBox)rootView.findViewById(R.id.privacy_terms_check);
        checkIndMerOn = (RadioButton)rootView.findViewById(R.id.privacy_indmer_check_accept);
        checkIndMerOff = (RadioButton)rootView.findViewById(R.id.privacy_indmer_check_naccept);
        checkPromOn = (RadioButton)rootView.findViewById(R.id.privacy_prom_check_accept);
        checkPromOff = (RadioButton)rootView.findViewById(R.id.privacy_prom_check_naccept);

        regBtn = (Button) rootView.findViewById(R.id.privacy_btn);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regAction();
            }
        });

        regInfo = (ImageButton) rootView.findViewById(R.id.privacy_info);
        regInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the privacy details dialog on top of this form without leaving it.
                PopupPrivacyFragment dialog =  new PopupPrivacyFragment();
                dialog.show(getFragmentManager().beginTransaction(), "dialog");
            }
        });

        // Registers keyboard-hiding touch listeners on the scroll view and all its descendants.
        // The listeners set just below replace them on the scroll view and the three consent
        // texts, because a view holds only one touch listener.
        setupUI(scrollView);

        // ScrollingMovementMethod lets each TextView scroll its own text inside its fixed height.
        regTerms.setMovementMethod(new ScrollingMovementMethod());
        regIndMer.setMovementMethod(new ScrollingMovementMethod());
        regProm.setMovementMethod(new ScrollingMovementMethod());

        scrollView.setOnTouchListener (new View.OnTouchListener() {
            // A touch outside the texts hands interception back to their parents, so the page
            // scrolls normally again. Returning false lets the touch continue to the scroll view's
            // own handling.
            public boolean onTouch(View v, MotionEvent event) {
                regTerms.getParent().requestDisallowInterceptTouchEvent(false);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(false);
                regProm.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        regTerms.setOnTouchListener (new View.OnTouchListener() {
            // Touching the terms text asks its parent chain not to intercept, so a vertical drag
            // scrolls the text instead of the page. The other two are released in case an earlier
            // touch had locked them. Returning false still passes the event on, so the text view
            // itself scrolls.
            public boolean onTouch(View v, MotionEvent event) {
                regTerms.getParent().requestDisallowInterceptTouchEvent(true);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(false);
                regProm.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        regIndMer.setOnTouchListener (new View.OnTouchListener() {
            // Same pattern as the terms text, here locking scrolling to regIndMer.
            public boolean onTouch(View v, MotionEvent event) {
                regTerms.getParent().requestDisallowInterceptTouchEvent(false);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(true);
                regProm.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        regProm.setOnTouchListener (new View.OnTouchListener() {
            // Same pattern again, here for regProm.
            public boolean onTouch(View v, MotionEvent event) {
                regTerms.getParent().requestDisallowInterceptTouchEvent(false);
                regIndMer.getParent().requestDisallowInterceptTouchEvent(false);
                regProm.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        // Opens a list dialog of the labels in jitsesso. The chosen label is shown, and the
        // matching code is kept for the request.
        sessoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                builder.setTitle(getString(R.string.ScegliSesso))
                        .setItems(R.array.jitsesso, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item

                                final Resources res = getResources();
                                // Label and value arrays are indexed together, so jitsessoValues
                                // must list its entries in the same order and count as jitsesso.
                                // Otherwise the wrong code is sent or an
                                // ArrayIndexOutOfBoundsException is thrown.
                                String[] sessostr = res.getStringArray(R.array.jitsesso);
                                String[] sessoval = res.getStringArray(R.array.jitsessoValues);

                                sesso.setText(sessostr[which]);
                                sessoValue = sessoval[which];
                            }
                        })
                        .create();

                builder.show();
            }

        });

        // Seeds the picker with today's date. Calendar.MONTH is zero-based, so in March mMonth is
        // 2.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DATE);

        // Passes the stored date to DatePickerDialogFragment, so reopening the picker starts on
        // the last chosen day. The chosen date returns through onDateSet because this fragment is
        // given both as listener and as target.
        etaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "EtaVide CLICK");
                try {
                    Bundle args = new Bundle();
                    args.putInt("Year", mYear);
                    args.putInt("Month", mMonth);
                    args.putInt("Day", mDay);
                    DialogFragment newFragment = new DatePickerDialogFragment(JitPrivacyFragment.this);
                    newFragment.setArguments(args);
                    newFragment.setTargetFragment(JitPrivacyFragment.this, 0);
                    newFragment.show(getFragmentManager().beginTransaction(), "fragment_date_picker");
                } catch (Exception ex) {
                    // Any failure while opening the picker is only logged, and the form stays
                    // usable.
                    Log.e("ETAVIEW", ex.getLocalizedMessage());
                }
            }
        });
        // Reports a view of the "privacy" screen to the SDK's analytics each time the view is
        // created.
        JitSDK.getInstance(getActivity()).trackAnalytics("privacy");
        return rootView;
    }

    /**
     * Leaves the form without registering. The listener hears OnFailure first, then the fragment
     * is popped. Each step has its own try, so an exception thrown by the listener still lets the
     * pop run; a failed pop is only logged.
     */
    public void logoAction() {
        try  {
            if (listener != null)
                listener.OnFailure();
        }
        catch (Exception ex) {
        }

        try  {
            if (mFragmentNavigation != null ) {
                mFragmentNavigation.pop();
            }
        }
        catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Validates the form and starts at most one sign-in request. The Handler is created on the
     * calling thread, which for a click is the UI thread, so the delayed checks can read and
     * change the views directly.
     */
    public void regAction() {
        hideKeyb();
        // Validation runs after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A hidden button means a request is already running, so a quick second tap sends
                // nothing.
                if (regBtn.getVisibility() == View.GONE) {
                    //NOP
                } else if (checkTerms.isChecked() == false) {
                    // The overrides only call super, so pressing OK just dismisses the dialog.
                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                        @Override
                        public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);
                        }

                        @Override
                        public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };
                    builder.message(getString(R.string.ErrorRegTerms)).
                            title(getString(R.string.Error)).
                            negativeAction(getString(R.string.Ok));

                    com.rey.material.app.DialogFragment fragment = com.rey.material.app.DialogFragment.newInstance(builder);
                    fragment.show(getFragmentManager(), null);
                }
                else if ((checkIndMerOn.isChecked() == false) && (checkIndMerOff.isChecked() == false)) {
                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                        @Override
                        public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);
                        }

                        @Override
                        public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };
                    builder.message(getString(R.string.ErrorRegIndMerc)).
                            title(getString(R.string.Error)).
                            negativeAction(getString(R.string.Ok));

                    com.rey.material.app.DialogFragment fragment = com.rey.material.app.DialogFragment.newInstance(builder);
                    fragment.show(getFragmentManager(), null);
                }
                else if ((checkPromOn.isChecked() == false) && (checkPromOff.isChecked() == false)) {
                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                        @Override
                        public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);
                        }

                        @Override
                        public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };
                    builder.message(getString(R.string.ErrorRegProm)).
                            title(getString(R.string.Error)).
                            negativeAction(getString(R.string.Ok));

                    com.rey.material.app.DialogFragment fragment = com.rey.material.app.DialogFragment.newInstance(builder);
                    fragment.show(getFragmentManager(), null);
                }
                else {
                    // Consents go to the server as the strings "true" or "false", with "false"
                    // whenever the decline radio is the checked one.
                    String ind_m = "false", not = "false";
                    if (checkIndMerOn.isChecked() == true)
                        ind_m = "true";

                    if (checkPromOn.isChecked() == true)
                        not = "true";

                    // The birth date is sent only if the user picked one, since eta stays empty
                    // until onDateSet fills it; otherwise null is sent.
                    String et = null;
                    if (!eta.getText().toString().isEmpty()) {
                        String dey = "", men = "";
                        // Zero-pads month and day to build yyyy-MM-dd from the stored fields,
                        // converting the zero-based month. For example, year 1990, mMonth 2 and
                        // mDay 5 give "1990-03-05".
                        if ((mMonth + 1) < 10)
                            men = "0" + (mMonth + 1);
                        else
                            men = "" + (mMonth + 1);
                        if (mDay < 10)
                            dey = "0" + mDay;
                        else
                            dey = "" + mDay;
                        et = "" + mYear + "-" + men + "-" + dey;
                    }

                    // Final copies are needed because the anonymous Runnables and listeners below
                    // capture them. They also fix the values at submit time, even if the user
                    // changes the form while the request runs.
                    final String ind_merValue = ind_m;
                    final String notValue = not;
                    final String etaValue = et;
                    final String sessoValueUpper = sessoValue;


                    // Swapping the button for the spinner marks the request as in flight; the GONE
                    // check at the top of this Runnable relies on it.
                    regBtn.setVisibility(View.GONE);
                    regProgress.setVisibility(View.VISIBLE);

                    // Picks one sign-in method by precedence: Google token first, then Facebook
                    // token, then, for webtic only, a user together with a password. The webtic
                    // family also sends webticUser.
                    if (isWebtic) {
                        if (googleToken != null) {
                            // AsyncTask.execute runs the call on AsyncTask's shared serial
                            // executor, off the UI thread. companyId is parsed there, so a
                            // non-numeric id throws on that background thread.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, googleToken, Integer.parseInt(companyId), etaValue, sessoValueUpper, ind_merValue, notValue, coordinate, true, new ApiListener() {

                                        @Override
                                        public void OnSuccess(final ApiResponse result) {

                                            // The callback may arrive on any thread. UI work is
                                            // posted to the activity only while the fragment is
                                            // still attached; otherwise the result is dropped and
                                            // the listener is not told.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        // A successful call still counts as a failure when
                                                        // the response has no Result or a non-zero
                                                        // ErrorCode. In either case the fragment is popped
                                                        // after the listener is told.
                                                        if (result.Result == null || result.ErrorCode != 0) {
                                                            if (listener != null)
                                                                listener.OnFailure();
                                                            mFragmentNavigation.pop();
                                                        } else {
                                                            // Success is posted as a further UI task, so the
                                                            // button is restored before the listener gets the
                                                            // result and the fragment is popped.
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (listener != null)
                                                                            listener.OnSuccess(result.Result);
                                                                        mFragmentNavigation.pop();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void OnFailure(final ApiResponse response) {

                                            // A failed call restores the button, reports OnFailure
                                            // and pops, whatever the cause; the ApiResponse passed
                                            // in is not examined.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (listener != null)
                                                            listener.OnFailure();
                                                        mFragmentNavigation.pop();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else if (facebookToken != null) {
                            // Same flow as the Google branch, through SigninWebticFacebook, with
                            // the same callbacks, result checks and pop.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, facebookToken, Integer.parseInt(companyId), etaValue, sessoValueUpper, ind_merValue, notValue, coordinate, true, new ApiListener() {

                                        @Override
                                        public void OnSuccess(final ApiResponse result) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (result.Result == null || result.ErrorCode != 0) {
                                                            if (listener != null)
                                                                listener.OnFailure();
                                                            mFragmentNavigation.pop();
                                                        } else {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (listener != null)
                                                                            listener.OnSuccess(result.Result);
                                                                        mFragmentNavigation.pop();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void OnFailure(final ApiResponse response) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (listener != null)
                                                            listener.OnFailure();
                                                        mFragmentNavigation.pop();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else if ((webticUser != null) && (webticPassword != null)) {
                            // Password sign-in for webtic needs both user and password; the same
                            // callbacks follow.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId), etaValue, sessoValueUpper, ind_merValue, notValue, coordinate, true, new ApiListener() {

                                        @Override
                                        public void OnSuccess(final ApiResponse result) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (result.Result == null || result.ErrorCode != 0) {
                                                            if (listener != null)
                                                                listener.OnFailure();
                                                            mFragmentNavigation.pop();
                                                        } else {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (listener != null)
                                                                            listener.OnSuccess(result.Result);
                                                                        mFragmentNavigation.pop();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void OnFailure(final ApiResponse response) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (listener != null)
                                                            listener.OnFailure();
                                                        mFragmentNavigation.pop();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                    else {
                        // Non-webtic path: only a Google or a Facebook token can start a request
                        // here, and webticUser is not sent.
                        if  (googleToken != null) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Same handling as the webtic calls: the button is restored,
                                    // Result and ErrorCode are checked, the listener is told and
                                    // the fragment is popped.
                                    JitSDK.getInstance(getActivity()).SigninGoogle(googleToken, Integer.parseInt(companyId), etaValue, sessoValueUpper, ind_merValue, notValue, coordinate, true, new ApiListener() {

                                        @Override
                                        public void OnSuccess(final ApiResponse result) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (result.Result == null || result.ErrorCode != 0) {
                                                            if (listener != null)
                                                                listener.OnFailure();
                                                            mFragmentNavigation.pop();
                                                        } else {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (listener != null)
                                                                            listener.OnSuccess(result.Result);
                                                                        mFragmentNavigation.pop();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void OnFailure(final ApiResponse response) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (listener != null)
                                                            listener.OnFailure();
                                                        mFragmentNavigation.pop();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        else if (facebookToken != null) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Facebook variant of the non-webtic path, with the same
                                    // callbacks.
                                    JitSDK.getInstance(getActivity()).SigninFacebook(facebookToken, Integer.parseInt(companyId), etaValue, sessoValueUpper, ind_merValue, notValue, coordinate, true, new ApiListener() {

                                        @Override
                                        public void OnSuccess(final ApiResponse result) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (result.Result == null || result.ErrorCode != 0) {
                                                            if (listener != null)
                                                                listener.OnFailure();
                                                            mFragmentNavigation.pop();
                                                        } else {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (listener != null)
                                                                            listener.OnSuccess(result.Result);
                                                                        mFragmentNavigation.pop();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void OnFailure(final ApiResponse response) {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        regBtn.setVisibility(View.VISIBLE);
                                                        regProgress.setVisibility(View.GONE);

                                                        if (listener != null)
                                                            listener.OnFailure();
                                                        mFragmentNavigation.pop();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }

                }
            }
        }, 100);
    }

    /**
     * Shows an error dialog chosen by errorCode. Codes 2 through 6 inclusive pick the
     * ErrorRegAlready message and also pop the fragment when OK is pressed. Any other code, such
     * as 7.0 or 1.0, shows ErrorRegGeneral and keeps the user on the form. Exceptions while
     * building or showing the dialog are swallowed.
     */
    private void registerError(final Double errorCode) {
        String message2 = getString(R.string.ErrorRegGeneral);

        // Because errorCode is a Double, the range test also accepts fractions, so 2.5 is treated
        // like 2.
        if  ((errorCode >= 2) && (errorCode <= 6)) {
            message2 = getString(R.string.ErrorRegAlready);
        }

        try {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                @Override
                public void onPositiveActionClicked(com.rey.material.app.DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(com.rey.material.app.DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                    // The negative action is the only button, labelled Ok, so the pop decision is
                    // made here. The 2 to 6 test is repeated because only the message, not the
                    // choice, was kept.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if  ((errorCode >= 2) && (errorCode <= 6))
                                    mFragmentNavigation.pop();
                            }
                        });
                    }
                }
            };

            builder.message(message2).
                    title(getString(R.string.Error)).
                    negativeAction(getString(R.string.Ok));

            com.rey.material.app.DialogFragment fragment = com.rey.material.app.DialogFragment.newInstance(builder);
            fragment.show(getFragmentManager(), null);
        } catch(Exception ex) {
        }
    }

    /**
     * Walks the view tree depth first, giving every non-EditText view a touch listener that hides
     * the keyboard, so tapping outside a text field closes it. EditText views get no listener, so
     * touching one can still bring the keyboard up. Returning false leaves each touch to the
     * view's normal handling.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    //Chiusura tastiera
    private void hideKeyb() {
        // Acts only when some view holds focus and is attached to a window, because
        // hideSoftInputFromWindow needs that view's window token. Moving focus to mainView
        // afterwards takes focus off the edited field.
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            mainView.requestFocus();
        }
    }

    private void refreshAction() {

    }

    /**
     * Writes the stored date into eta as dd/MM/yyyy, with zero padding and the zero-based month
     * converted. For example, mYear 1990, mMonth 2 and mDay 5 show "05/03/1990". regAction later
     * checks eta for emptiness to decide whether to send the date.
     */
    private void updateData() {
        String dey = "", men="";
        if ((mMonth+1) < 10)
            men = "0"+(mMonth+1);
        else
            men = ""+(mMonth+1);
        if (mDay < 10)
            dey = "0"+mDay;
        else
            dey = ""+mDay;
        eta.setText(""+dey+"/"+men+"/"+mYear);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        updateData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
