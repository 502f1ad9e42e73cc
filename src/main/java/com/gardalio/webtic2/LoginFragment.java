/*
 * Presents a sign-in screen that authenticates a user by email and password, by Facebook or by
 * Google, and then routes to a destination picked by boolean arguments. onCreateView binds the
 * views, restores saved credentials, wires each login button and may skip straight to a Jit
 * activity. sendLogin validates input and calls APICheckLogin, whose result leads to loginOk,
 * emailActivationRequest or an error dialog. Each successful path writes credentials into the
 * shared MyStateManager and then runs the same routing chain. Network callbacks post UI work
 * through runOnUiThread, usually after checking that getActivity is still non-null.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.ObscuredSharedPreferences;
import com.gardalio.helper.api.APIActivationEmail;
import com.gardalio.helper.api.APICheckLogin;
import com.gardalio.helper.api.APIFacebookLogin;
import com.gardalio.helper.api.APIGoogleLogin;
import com.gardalio.helper.api.APIPassRecovery;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.dradalor.airbi.ABEngine;
import com.dradalor.airbi.AccountManagementListener;
import com.dradalor.airbi.descriptors.UserAccount;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.JitHomeActivity;
import com.peldavel.jitsdk.JitMyContentsAppActivity;
import com.peldavel.jitsdk.JitPrivacyActivity;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.helper.ApiResponse;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation to other screens goes through the container returned by stateManager.getCurFragment()
 * rather than this fragment's own FragmentManager; the privacy popup is the one exception and uses
 * getFragmentManager directly.
 */
public class LoginFragment extends Fragment {

    /**
     * Receives the outcome of the Facebook sign-in that MainActivity.loginFacebook runs.
     * onFBLoginOk hands over the LoginResult carrying the access token and onFBLoginError a status
     * string; the only implementation is the anonymous one built inside the Facebook button
     * listener.
     */
    public interface FBLoginCallback {
        void onFBLoginOk(LoginResult loginResult);
        void onFBLoginError(String status);
    }

    /**
     * Receives the GoogleSignInResult from MainActivity.loginGoogle. The single method carries
     * both success and failure, so an implementer must test isSuccess before reading the signed-in
     * account, as the Google button listener does.
     */
    public interface GoogleLoginCallback {
        void onGoogleLoginResult(GoogleSignInResult loginResult);
    }

    /**
     * Application-wide state obtained from the DataManager application object in onCreateView.
     * Every login path writes username, password, social tokens and the logged flag here, and
     * routing reads the current container fragment, pending notification data and coordinates from
     * it.
     */
    private MyStateManager stateManager;

    private View rootView;
    private ActionBar actionBar;
    private TextView title;
    private boolean loaded = false;

    /**
     * Credential input fields. Their trimmed text is what sendLogin validates, what loginOk stores
     * and what passwordRecovery and emailActivationRequest send; onCreateView pre-fills them from
     * prefs when the savePass flag is set.
     */
    private TextView user = null;
    private TextView pass = null;
    /**
     * Checkbox whose state decides in loginOk whether username and password are written to prefs
     * or removed. Its initial state comes from the stored savePass flag, which defaults to checked
     * when absent.
     */
    private CheckBox savepass = null;
    /**
     * Wrapper around the private SharedPrefs2 preferences file, created anew in each onCreateView.
     * Only the restore step in onCreateView and loginOk touch it, so the Facebook and Google paths
     * never store or clear saved credentials.
     */
    private SharedPreferences prefs = null;

    private FBLoginCallback fbLoginCallback;

    /**
     * One progress dialog shared by the Facebook and Google buttons. A new dialog is built only
     * when none is showing, so a second tap while one is visible keeps the existing one; the
     * result callbacks dismiss it after checking it is non-null and showing.
     */
    private ProgressDialog pDialog;

    /** Arguments */
    private boolean fromOrari = false;
    /**
     * Read from the fragment arguments in onCreateView, where a missing key reads as false. The
     * flags pick the header text and the destination after login; in each if-else chain the first
     * true flag wins, and the chains test them in different orders, so setting more than one can
     * give a header and a destination from different flags.
     */
    private boolean fromWebtic = false;
    private boolean fromTickets = false;
    private boolean fromYorcode = false;
    /**
     * Consulted only on the Yorcode paths: when true the user goes to JitMyContentsAppActivity
     * with a toContenuti extra, otherwise to JitHomeActivity.
     */
    private boolean fromYorcodeToContenuti = false;

    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching to the container because the fragment manager attaches the
        // returned view itself.
        rootView = inflater.inflate(
                R.layout.fragment_login,
                container,
                false);
        // Disables this fragment's own menu and has the activity rebuild its options menu so the
        // change shows. The orientation lock is set on the activity, so it remains in force after
        // this fragment is gone unless another screen changes it.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Installs the hide-keyboard touch listener on the scroll view and on each non-EditText
        // descendant present at this moment; views added later get no listener.
        setupUI(rootView.findViewById(R.id.scrollview));

        // The cast requires the application object to be a DataManager; any other Application
        // class makes this line throw ClassCastException.
        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();

        // Built before the restore block further down, which reads savePass, username and password
        // through it.
        prefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences("SharedPrefs2", Context.MODE_PRIVATE));

        // Without arguments every flag stays false: the layout's header text is kept,
        // setCurFragment is not called here, and no login path navigates anywhere after success.
        if(getArguments() != null) {
            // Debug-only log of the whole argument bundle, shown only when Constants.DEBUG is set.
            if(Constants.DEBUG) Log.d("LoginFragment", "ARGUMENTS: " + getArguments());
            fromOrari = getArguments().getBoolean("fromOrari");
            fromWebtic = getArguments().getBoolean("fromWebtic");
            fromTickets = getArguments().getBoolean("fromTickets");
            fromYorcode = getArguments().getBoolean("fromYorcode");
            fromYorcodeToContenuti = getArguments().getBoolean("fromYorcodeToContenuti");
        }

        // Header text chosen by flag in the order Orari, Webtic, Tickets, Yorcode. Only Webtic,
        // Tickets and Yorcode register the parent as current container; fromOrari changes the text
        // only, so its later getCurFragment calls use whatever container the state manager already
        // holds. The casts require the parent fragment to be a BaseContainerFragment.
        TextView beginView = (TextView) rootView.findViewById(R.id.begin);

        if(fromOrari) {
            beginView.setText(getString(R.string.AccediAccount));
        } else if(fromWebtic) {
            stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
            beginView.setText(getString(R.string.AccediAccount3));
        } else if(fromTickets) {
            stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
            beginView.setText(getString(R.string.AccediAccount2));
        } else if(fromYorcode) {
            stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
            beginView.setText(getString(R.string.AccediAccount4));
        }

        // Turns the header text, from the layout or from one of the strings above, into simple
        // HTML: each WEBtic and My Code occurrence is wrapped in bold tags and each newline
        // becomes a br tag, because Html.fromHtml treats a raw newline as plain whitespace. For
        // example "Use WEBtic\nnow" renders with WEBtic bold and now on a second line.
        String higlightAbout = beginView.getText().toString();
        higlightAbout = higlightAbout.replace("WEBtic", "<b>WEBtic</b>").replace("My Code", "<b>My Code</b>");
        higlightAbout = higlightAbout.replace("\n", "<br>");
        beginView.setText(Html.fromHtml(higlightAbout));

        user = (TextView) rootView.findViewById(R.id.login_username);
        pass = (TextView) rootView.findViewById(R.id.login_password);

        // The Go action in the username field only moves focus to the password field. Other
        // actions return false so the default editor handling still runs; a hardware Enter key
        // arrives with a different action id and is not handled here.
        user.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    pass.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Go in the password field submits exactly as the login button does, running validation
        // first.
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    sendLogin();
                    return true;
                }
                return false;
            }
        });

        // Read in loginOk at success time, not when the button is pressed, so toggling it while
        // the request runs still counts.
        savepass = (CheckBox) rootView.findViewById(R.id.savePsw);

        Button buttonLogin = (Button) rootView.findViewById(R.id.login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogin();
            }
        });

        TextView passmissView = (TextView) rootView.findViewById(R.id.passmiss);
        // Bolds the CLICCA QUI part of the layout text; a tap anywhere on the view starts
        // passwordRecovery with the username currently typed.
        passmissView.setText(Html.fromHtml(passmissView.getText().toString().replace("CLICCA QUI", "<b>CLICCA QUI</b>")));
        passmissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordRecovery();
            }
        });

        // Registration is reached through the same container as the post-login screens; see
        // register.
        Button buttonRegister = (Button) rootView.findViewById(R.id.registrati);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // Restores saved credentials. savePass defaults to true when never written, so a first
        // start shows the box checked with both fields empty because the stored strings default to
        // empty. Any exception from the preferences wrapper is swallowed and the fields stay as
        // inflated.
        try {
            savepass.setChecked(prefs.getBoolean("savePass", true));
            if(savepass.isChecked()) {
                user.setText(prefs.getString("username", ""));
                pass.setText(prefs.getString("password", ""));
            }
        } catch(Exception e) {
        }

        // The privacy popup is shown as a dialog fragment tagged dialog, added through this
        // fragment's FragmentManager rather than through the state manager's container.
        Button privacyBtn = (Button) rootView.findViewById(R.id.privacyBtn);
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupFragment newFragment = new PopupFragment();
                newFragment.show(LoginFragment.this.getFragmentManager().beginTransaction(), "dialog");
            }
        });

        // When Constants.HaveFBLogin is false, both the Facebook button and the line4 layout are
        // hidden and no listener is attached.
        final Button fb = (Button) rootView.findViewById(R.id.login_facebook);
        RelativeLayout infoLayout = (RelativeLayout) rootView.findViewById(R.id.line4);
        if(Constants.HaveFBLogin) {
            infoLayout.setVisibility(View.VISIBLE);
            fb.setVisibility(View.VISIBLE);
            // Facebook flow: show progress, let MainActivity run the SDK login, send the token to
            // APIFacebookLogin on a background thread, then fetch the Graph profile for its email;
            // only when all of that succeeds is the user marked logged in and routed.
            fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyb();
                    // The dialog is not cancelable, so it stays on screen until one of the
                    // callbacks below dismisses it.
                    if (pDialog == null || !pDialog.isShowing()) {
                        pDialog = new ProgressDialog(getActivity());
                        pDialog.setMessage(getActivity().getString(R.string.Sending));
                        pDialog.setIndeterminate(true);
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                    ((MainActivity)getActivity()).loginFacebook(new FBLoginCallback() {
                        @Override
                        public void onFBLoginOk(LoginResult loginResult) {

                            // accessToken is captured by the Graph callback below, so the same
                            // token object used for the backend call is used for the profile
                            // request.
                            AccessToken accessToken = loginResult.getAccessToken();
                            final String authToken = accessToken.getToken();

                            // A null token skips the backend and only closes the dialog. A
                            // non-null token is stored in the state manager before the call, so
                            // the Yorcode shortcut in onCreateView can later pass it as
                            // webticFacebook even if the backend call fails.
                            if(authToken != null) {
                                stateManager.setFacebookToken(authToken);
                                // APIFacebookLogin is constructed and started on an AsyncTask
                                // executor thread, so its callbacks and everything they start
                                // cannot be assumed to be on the main thread; UI work below is
                                // posted back explicitly.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        new APIFacebookLogin(getActivity(), new APIFacebookLogin.APIFacebookLoginCallback() {
                                            @Override
                                            public void onAPIFacebookLoginOk(final HashMap<String, String> values) {

                                                // The backend reply alone does not log the user in:
                                                // the Graph me-request supplies the email used as
                                                // username. The request object is created here but
                                                // only sent after its fields parameter is set below.
                                                GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                                        new GraphRequest.GraphJSONObjectCallback() {
                                                            @Override
                                                            public void onCompleted(final JSONObject object, GraphResponse response) {
                                                                // getActivity is null once the fragment has
                                                                // detached; the check avoids a NullPointerException
                                                                // on runOnUiThread.
                                                                if(getActivity() != null) {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Three conditions must hold to log in: the Graph
                                                                            // object has an email key, the backend values
                                                                            // contain a password key, and stato equals the
                                                                            // string "1". Otherwise nothing is stored, no
                                                                            // message appears and the only visible effect is the
                                                                            // dialog closing below. A JSONException while
                                                                            // reading the email leaves it empty.
                                                                            if (object != null && object.has("email")) {
                                                                                String email = "";
                                                                                try {
                                                                                    email = object.getString("email");
                                                                                } catch (JSONException e) { }
                                                                                //facebook login
                                                                                if (values.containsKey("password") && values.containsKey("stato") && values.get("stato").equals("1")) {
                                                                                    String password = values.get("password");
                                                                                    // The Facebook email becomes the username and the
                                                                                    // backend-issued password becomes the password, so
                                                                                    // later readers of the state manager see the same
                                                                                    // fields a password login fills. Nothing is written
                                                                                    // to prefs on this path.
                                                                                    stateManager.setUsername(email);
                                                                                    stateManager.setPassword(password);
                                                                                    stateManager.setIsLogged(true);

                                                                                    // With Constants.Caligoo set, the saved UserAccount
                                                                                    // from ABEngine gets additional info holding only
                                                                                    // the email, then updateUserAccount is called with a
                                                                                    // listener whose callbacks all do nothing. Any
                                                                                    // exception is swallowed, so this step cannot stop
                                                                                    // the routing after it.
                                                                                    if (Constants.Caligoo) {
                                                                                        try {
                                                                                            ABEngine mEngine = ABEngine.getInstance(getActivity());
                                                                                            UserAccount logged_user = mEngine.retrieveSavedUserCredential();
                                                                                            if (logged_user != null) {
                                                                                                HashMap<String, String> additions = new HashMap<String, String>();
                                                                                                additions.put("email", email);//adding email data to caligoo user account
                                                                                                logged_user.setAdditional_info(additions);
                                                                                                mEngine.updateUserAccount(logged_user, new AccountManagementListener() {
                                                                                                    @Override
                                                                                                    public void onAccountRetrieved(UserAccount userAccount) {

                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onAccountCreated(UserAccount userAccount) {

                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onAccountUpdated(UserAccount userAccount) {
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onAccountError(int i, String s) {
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onAccountSmsPendingCreated() {

                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        } catch (Exception e) {

                                                                                        }
                                                                                    }

                                                                                    // Routing after login, first true flag wins in the
                                                                                    // order Webtic, Tickets, Orari, Yorcode. Tickets
                                                                                    // with Constants.SingleCinema opens
                                                                                    // MyPrenotazioniFragment with the cinema argument
                                                                                    // "0", otherwise TicketsFragment. Orari pops the
                                                                                    // container first and then adds MappaFragment with
                                                                                    // true where the others pass false. With no flag set
                                                                                    // nothing navigates.
                                                                                    if (fromWebtic) {
                                                                                        WebticFragment webticFragment = new WebticFragment();
                                                                                        stateManager.getCurFragment().replaceFragment(webticFragment, false);
                                                                                    } else if (fromTickets) {
                                                                                        if (Constants.SingleCinema) {
                                                                                            Fragment ticketsFragment = new MyPrenotazioniFragment();
                                                                                            Bundle args = new Bundle();
                                                                                            args.putString("cinema", "0");
                                                                                            ticketsFragment.setArguments(args);
                                                                                            stateManager.getCurFragment().replaceFragment(ticketsFragment, false);
                                                                                        } else {
                                                                                            TicketsFragment ticketsFragment = new TicketsFragment();
                                                                                            stateManager.getCurFragment().replaceFragment(ticketsFragment, false);
                                                                                        }
                                                                                    } else if (fromOrari) {
                                                                                        stateManager.getCurFragment().popFragment();
                                                                                        MappaFragment mappaFragment = new MappaFragment();
                                                                                        stateManager.getCurFragment().replaceFragment(mappaFragment, true);
                                                                                    } else if(fromYorcode) {
                                                                                        // With Constants.YorCodeCheckPrivacy, JitSDK.HasUser
                                                                                        // is queried off the main thread for the username
                                                                                        // just stored; a Result of "false" opens
                                                                                        // JitPrivacyActivity and any other Result opens the
                                                                                        // Jit contents or home screen. Without that constant
                                                                                        // the contents or home screen opens directly.
                                                                                        if(Constants.YorCodeCheckPrivacy) {
                                                                                            AsyncTask.execute(new Runnable() {
                                                                                                public void run() {
                                                                                                    // HasUser receives the int parsed from "9"; the
                                                                                                    // intents below carry the same value as the string
                                                                                                    // extra companyId.
                                                                                                    JitSDK.getInstance(getActivity()).HasUser(LoginFragment.this.stateManager.getUsername(), Integer.parseInt("9"), new ApiListener() {
                                                                                                        @Override
                                                                                                        public void OnSuccess(final ApiResponse apiResponse) {
                                                                                                            if(Constants.DEBUG) Log.d("LoginFragment", apiResponse.toString());
                                                                                                            if (apiResponse.Result.equals("false")) {
                                                                                                                if(getActivity() != null) {
                                                                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            // Privacy screen intent: it carries isWebtic true
                                                                                                                            // and the Facebook token as webticFacebook in place
                                                                                                                            // of a password. The notification and barcode extras
                                                                                                                            // are added only when present. Unlike the password
                                                                                                                            // path, no coordinate extra is added here.
                                                                                                                            Intent intent = new Intent(getActivity(), JitPrivacyActivity.class);
                                                                                                                            intent.putExtra("isWebtic", true);
                                                                                                                            intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                                            intent.putExtra("webticFacebook", authToken);
                                                                                                                            if (stateManager.getUserNotification() != null)
                                                                                                                                intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                                            if (stateManager.getUserNotificationBarcode() != null)
                                                                                                                                intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                                            intent.putExtra("companyId", "9");
                                                                                                                            intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                                            if (Constants.YorCodeButtons != null)
                                                                                                                                intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                                                                                                            // The state manager entries are cleared only after
                                                                                                                            // their values were copied into the intent, so this
                                                                                                                            // launch still receives them while later launches do
                                                                                                                            // not, making a pending notification a one-time
                                                                                                                            // delivery.
                                                                                                                            stateManager.setUserNotification(null);
                                                                                                                            stateManager.setUserNotificationBarcode(null);
                                                                                                                            startActivity(intent);
                                                                                                                            ((MainActivity) getActivity()).showHome();
                                                                                                                        }
                                                                                                                    });
                                                                                                                }
                                                                                                            } else {
                                                                                                                if(getActivity() != null) {
                                                                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            // fromYorcodeToContenuti picks
                                                                                                                            // JitMyContentsAppActivity plus a toContenuti extra,
                                                                                                                            // otherwise JitHomeActivity. Both get the coordinate
                                                                                                                            // extra only when the state manager holds current
                                                                                                                            // coordinates, and both clear the notification
                                                                                                                            // entries after copying them.
                                                                                                                            if (LoginFragment.this.fromYorcodeToContenuti) {
                                                                                                                                Intent intent = new Intent(getActivity(), JitMyContentsAppActivity.class);
                                                                                                                                intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                                                intent.putExtra("webticFacebook", authToken);
                                                                                                                                if (stateManager.getUserNotification() != null)
                                                                                                                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                                                if (stateManager.getUserNotificationBarcode() != null)
                                                                                                                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                                                intent.putExtra("companyId", "9");
                                                                                                                                intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                                                if (Constants.YorCodeButtons != null)
                                                                                                                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);

                                                                                                                                if (stateManager.getCoordCur() != null) {
                                                                                                                                    intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                                                                }
                                                                                                                                intent.putExtra("toContenuti", fromYorcodeToContenuti);
                                                                                                                                stateManager.setUserNotification(null);
                                                                                                                                stateManager.setUserNotificationBarcode(null);
                                                                                                                                startActivity(intent);
                                                                                                                                ((MainActivity) getActivity()).showHome();
                                                                                                                            } else {
                                                                                                                                Intent intent = new Intent(getActivity(), JitHomeActivity.class);
                                                                                                                                intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                                                intent.putExtra("webticFacebook", authToken);
                                                                                                                                if (stateManager.getUserNotification() != null)
                                                                                                                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                                                if (stateManager.getUserNotificationBarcode() != null)
                                                                                                                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                                                intent.putExtra("companyId", "9");
                                                                                                                                intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                                                if (Constants.YorCodeButtons != null)
                                                                                                                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);

                                                                                                                                if (stateManager.getCoordCur() != null) {
                                                                                                                                    intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                                                                }
                                                                                                                                stateManager.setUserNotification(null);
                                                                                                                                stateManager.setUserNotificationBarcode(null);
                                                                                                                                startActivity(intent);
                                                                                                                                ((MainActivity) getActivity()).showHome();
                                                                                                                            }
                                                                                                                        }
                                                                                                                    });
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                        // A failed HasUser call shows the generic server
                                                                                                        // error and opens nothing, while the user stays
                                                                                                        // marked logged in within the state manager.
                                                                                                        @Override
                                                                                                        public void OnFailure(final ApiResponse apiResponse) {
                                                                                                            if(getActivity() != null) {
                                                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        loadError();
                                                                                                                    }
                                                                                                                });
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            // This branch already runs inside the runOnUiThread
                                                                                            // block above, on the main thread, where
                                                                                            // runOnUiThread executes the action immediately
                                                                                            // instead of queuing it.
                                                                                            if(getActivity() != null) {
                                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        // Same two destinations and extras as the
                                                                                                        // asynchronous branch above, again with the Facebook
                                                                                                        // token as credential.
                                                                                                        if (LoginFragment.this.fromYorcodeToContenuti) {
                                                                                                            Intent intent = new Intent(getActivity(), JitMyContentsAppActivity.class);
                                                                                                            intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                            intent.putExtra("webticFacebook", authToken);
                                                                                                            if (stateManager.getUserNotification() != null)
                                                                                                                intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                            if (stateManager.getUserNotificationBarcode() != null)
                                                                                                                intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                            intent.putExtra("companyId", "9");
                                                                                                            intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                            if (Constants.YorCodeButtons != null)
                                                                                                                intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                                                                                            if (stateManager.getCoordCur() != null) {
                                                                                                                intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                                            }
                                                                                                            intent.putExtra("toContenuti", fromYorcodeToContenuti);
                                                                                                            stateManager.setUserNotification(null);
                                                                                                            stateManager.setUserNotificationBarcode(null);
                                                                                                            startActivity(intent);
                                                                                                            ((MainActivity) getActivity()).showHome();
                                                                                                        } else {
                                                                                                            Intent intent = new Intent(getActivity(), JitHomeActivity.class);
                                                                                                            intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                            intent.putExtra("webticFacebook", authToken);
                                                                                                            if (stateManager.getUserNotification() != null)
                                                                                                                intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                            if (stateManager.getUserNotificationBarcode() != null)
                                                                                                                intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                            intent.putExtra("companyId", "9");
                                                                                                            intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                            if (Constants.YorCodeButtons != null)
                                                                                                                intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                                                                                            if (stateManager.getCoordCur() != null) {
                                                                                                                intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                                            }
                                                                                                            stateManager.setUserNotification(null);
                                                                                                            stateManager.setUserNotificationBarcode(null);
                                                                                                            startActivity(intent);
                                                                                                            ((MainActivity) getActivity()).showHome();
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // The dialog is closed after every outcome of the
                                                                            // Graph callback, whether or not the login
                                                                            // conditions held, and after any navigation has been
                                                                            // started or handed to the background HasUser query.
                                                                            if (pDialog != null && pDialog.isShowing()) {
                                                                                pDialog.dismiss();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                // Requests id, names, email and gender from the
                                                // Graph API, though only email is read above.
                                                // executeAsync sends the request, so setParameters
                                                // has to come before it.
                                                Bundle parameters = new Bundle();
                                                parameters.putString("fields", "id,name,first_name,last_name,email,gender");
                                                request.setParameters(parameters);
                                                request.executeAsync();

                                            }

                                            // A backend rejection of the Facebook token only
                                            // closes the dialog; status is not shown and the token
                                            // stays stored in the state manager.
                                            @Override
                                            public void onAPIFacebookLoginError(String status) {
                                                if(getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (pDialog != null && pDialog.isShowing()) {
                                                                pDialog.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }).login(authToken);
                                    }
                                });
                            } else {
                                // Null-token case: nothing was sent, so only the dialog needs
                                // closing.
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pDialog != null && pDialog.isShowing()) {
                                                pDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        // A failure reported by MainActivity's Facebook login only closes the
                        // dialog; the status string is not shown to the user.
                        @Override
                        public void onFBLoginError(String status) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pDialog != null && pDialog.isShowing()) {
                                            pDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            infoLayout.setVisibility(View.GONE);
            fb.setVisibility(View.GONE);
        }

        // When Constants.HaveGoogleLogin is false the Google button is hidden and gets no
        // listener.
        final Button google = (Button) rootView.findViewById(R.id.login_google);
        if(Constants.HaveGoogleLogin) {
            google.setVisibility(View.VISIBLE);
            // Google flow: same progress dialog, MainActivity.loginGoogle, then the ID token goes
            // to APIGoogleLogin on a background thread. The account email from Google, not a
            // backend value, becomes the username.
            google.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    hideKeyb();
                    if (pDialog == null || !pDialog.isShowing()) {
                        pDialog = new ProgressDialog(getActivity());
                        pDialog.setMessage(getActivity().getString(R.string.Sending));
                        pDialog.setIndeterminate(true);
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                    ((MainActivity) getActivity()).loginGoogle(new GoogleLoginCallback() {
                        @Override
                        public void onGoogleLoginResult(GoogleSignInResult loginResult) {

                            // Debug-only log of the sign-in outcome and status message.
                            if(Constants.DEBUG) Log.i("LoginFragment", "handleSignInResult:" + loginResult.isSuccess() + " - " + loginResult.getStatus().getStatusMessage());

                            // On failure only the dialog closes. On success the ID token and email
                            // are read from the account before leaving this callback, and the
                            // token is kept in the state manager so the Yorcode shortcut in
                            // onCreateView can pass it as webticGoogle.
                            if (loginResult.isSuccess()) {
                                // Signed in successfully, show authenticated UI.
                                final GoogleSignInAccount acct = loginResult.getSignInAccount();
                                if(Constants.DEBUG) Log.d("LoginFragment", acct.getIdToken() + " " + acct.getDisplayName() + " " + acct.getEmail());

                                final String token = acct.getIdToken();
                                final String email = acct.getEmail();
                                stateManager.setGoogleToken(acct.getIdToken());

                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        new APIGoogleLogin(getActivity(), new APIGoogleLogin.APIGoogleLoginCallback() {
                                            @Override
                                            public void onAPIGoogleLoginOk(final HashMap<String, String> values) {

                                                if(Constants.DEBUG) Log.d("GoogleLogin", values.toString());
                                                // If the fragment has detached when the backend
                                                // replies, the reply is dropped entirely: nothing is
                                                // stored and the dialog is not touched.
                                                if(getActivity() == null) return;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // Unlike the Facebook path, the dialog is closed
                                                        // before navigation, and any ok reply from
                                                        // APIGoogleLogin logs the user in without a stato
                                                        // check. The password is whatever values maps to the
                                                        // password key, which is null when the key is
                                                        // absent.
                                                        if (pDialog != null && pDialog.isShowing()) {
                                                            pDialog.dismiss();
                                                        }

                                                        String password = values.get("password");
                                                        stateManager.setUsername(email);
                                                        stateManager.setPassword(password);
                                                        stateManager.setIsLogged(true);
                                                        if(Constants.Caligoo)
                                                        {
                                                            try {
                                                                ABEngine mEngine = ABEngine.getInstance(getActivity());
                                                                UserAccount logged_user = mEngine.retrieveSavedUserCredential();
                                                                if (logged_user != null) {
                                                                    HashMap<String, String> additions = new HashMap<String, String>();
                                                                    additions.put("email", email);//adding email data to caligoo user account
                                                                    logged_user.setAdditional_info(additions);
                                                                    mEngine.updateUserAccount(logged_user, new AccountManagementListener()  {
                                                                        @Override
                                                                        public void onAccountRetrieved(UserAccount userAccount) {

                                                                        }

                                                                        @Override
                                                                        public void onAccountCreated(UserAccount userAccount) {

                                                                        }

                                                                        @Override
                                                                        public void onAccountUpdated(UserAccount userAccount) {
                                                                        }

                                                                        @Override
                                                                        public void onAccountError(int i, String s) {
                                                                        }

                                                                        @Override
                                                                        public void onAccountSmsPendingCreated() {

                                                                        }
                                                                    });
                                                                }
                                                            } catch (Exception e) {

                                                            }
                                                        }

                                                        // Same routing order as the other paths: Webtic,
                                                        // Tickets, Orari, Yorcode.
                                                        if(fromWebtic) {
                                                            WebticFragment webticFragment = new WebticFragment();
                                                            stateManager.getCurFragment().replaceFragment(webticFragment, false);
                                                        } else if(fromTickets) {
                                                            if(Constants.SingleCinema) {
                                                                Fragment ticketsFragment = new MyPrenotazioniFragment();
                                                                Bundle args = new Bundle();
                                                                args.putString("cinema", "0");
                                                                ticketsFragment.setArguments(args);
                                                                stateManager.getCurFragment().replaceFragment(ticketsFragment, false);
                                                            } else {
                                                                TicketsFragment ticketsFragment = new TicketsFragment();
                                                                stateManager.getCurFragment().replaceFragment(ticketsFragment, false);
                                                            }
                                                        } else if(fromOrari) {
                                                            // Here the pop is wrapped so an exception from it is
                                                            // swallowed and MappaFragment is still added.
                                                            try {
                                                                stateManager.getCurFragment().popFragment();
                                                            } catch(Exception e) {
                                                            }
                                                            MappaFragment mappaFragment = new MappaFragment();
                                                            stateManager.getCurFragment().replaceFragment(mappaFragment, true);
                                                        } else if(fromYorcode) {
                                                            // Same privacy branching as the Facebook path, with
                                                            // the Google ID token sent as webticGoogle instead
                                                            // of webticFacebook.
                                                            if(Constants.YorCodeCheckPrivacy) {
                                                                AsyncTask.execute(new Runnable() {
                                                                    public void run() {
                                                                        JitSDK.getInstance(getActivity()).HasUser(LoginFragment.this.stateManager.getUsername(), Integer.parseInt("9"), new ApiListener() {
                                                                            @Override
                                                                            public void OnSuccess(final ApiResponse apiResponse) {
                                                                                if(Constants.DEBUG) Log.d("LoginFragment", apiResponse.toString());
                                                                                if (apiResponse.Result.equals("false")) {
                                                                                    if(getActivity() != null) {
                                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                Intent intent = new Intent(getActivity(), JitPrivacyActivity.class);
                                                                                                intent.putExtra("isWebtic", true);
                                                                                                intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                intent.putExtra("webticGoogle", acct.getIdToken());
                                                                                                if (stateManager.getUserNotification() != null)
                                                                                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                if (stateManager.getUserNotificationBarcode() != null)
                                                                                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                intent.putExtra("companyId", "9");
                                                                                                intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                if (Constants.YorCodeButtons != null)
                                                                                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                                                                                stateManager.setUserNotification(null);
                                                                                                stateManager.setUserNotificationBarcode(null);
                                                                                                startActivity(intent);
                                                                                                ((MainActivity) getActivity()).showHome();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                } else {
                                                                                    if(getActivity() != null) {
                                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                // Contents screen with toContenuti when
                                                                                                // fromYorcodeToContenuti is set, home screen
                                                                                                // otherwise; the coordinate extra is added only when
                                                                                                // the state manager has coordinates.
                                                                                                if (LoginFragment.this.fromYorcodeToContenuti) {
                                                                                                    Intent intent = new Intent(getActivity(), JitMyContentsAppActivity.class);
                                                                                                    intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                    intent.putExtra("webticGoogle", acct.getIdToken());
                                                                                                    if (stateManager.getUserNotification() != null)
                                                                                                        intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                    if (stateManager.getUserNotificationBarcode() != null)
                                                                                                        intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                    intent.putExtra("companyId", "9");
                                                                                                    intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                    if (Constants.YorCodeButtons != null)
                                                                                                        intent.putExtra("homeButtons", Constants.YorCodeButtons);

                                                                                                    if (stateManager.getCoordCur() != null) {
                                                                                                        intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                                    }
                                                                                                    intent.putExtra("toContenuti", fromYorcodeToContenuti);
                                                                                                    stateManager.setUserNotification(null);
                                                                                                    stateManager.setUserNotificationBarcode(null);
                                                                                                    startActivity(intent);
                                                                                                    ((MainActivity) getActivity()).showHome();
                                                                                                } else {
                                                                                                    Intent intent = new Intent(getActivity(), JitHomeActivity.class);
                                                                                                    intent.putExtra("webticUser", stateManager.getUsername());
                                                                                                    intent.putExtra("webticGoogle", acct.getIdToken());
                                                                                                    if (stateManager.getUserNotification() != null)
                                                                                                        intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                                    if (stateManager.getUserNotificationBarcode() != null)
                                                                                                        intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                                    intent.putExtra("companyId", "9");
                                                                                                    intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                                    if (Constants.YorCodeButtons != null)
                                                                                                        intent.putExtra("homeButtons", Constants.YorCodeButtons);

                                                                                                    if (stateManager.getCoordCur() != null) {
                                                                                                        intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                                    }
                                                                                                    stateManager.setUserNotification(null);
                                                                                                    stateManager.setUserNotificationBarcode(null);
                                                                                                    startActivity(intent);
                                                                                                    ((MainActivity) getActivity()).showHome();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            }
                                                                            // HasUser failure: generic server error, no
                                                                            // navigation, user remains logged in within the
                                                                            // state manager.
                                                                            @Override
                                                                            public void OnFailure(final ApiResponse apiResponse) {
                                                                                if(getActivity() != null) {
                                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            loadError();
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            } else {
                                                                // Already on the main thread here, inside the
                                                                // runOnUiThread block opened for the backend reply,
                                                                // so the action below runs at once.
                                                                if(getActivity() != null) {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (LoginFragment.this.fromYorcodeToContenuti) {
                                                                                Intent intent = new Intent(getActivity(), JitMyContentsAppActivity.class);
                                                                                intent.putExtra("webticUser", stateManager.getUsername());
                                                                                intent.putExtra("webticGoogle", acct.getIdToken());
                                                                                if (stateManager.getUserNotification() != null)
                                                                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                if (stateManager.getUserNotificationBarcode() != null)
                                                                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                intent.putExtra("companyId", "9");
                                                                                intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                if (Constants.YorCodeButtons != null)
                                                                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                                                                if (stateManager.getCoordCur() != null) {
                                                                                    intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                }
                                                                                intent.putExtra("toContenuti", fromYorcodeToContenuti);
                                                                                stateManager.setUserNotification(null);
                                                                                stateManager.setUserNotificationBarcode(null);
                                                                                startActivity(intent);
                                                                                ((MainActivity) getActivity()).showHome();
                                                                            } else {
                                                                                Intent intent = new Intent(getActivity(), JitHomeActivity.class);
                                                                                intent.putExtra("webticUser", stateManager.getUsername());
                                                                                intent.putExtra("webticGoogle", acct.getIdToken());
                                                                                if (stateManager.getUserNotification() != null)
                                                                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                                                                if (stateManager.getUserNotificationBarcode() != null)
                                                                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                                                intent.putExtra("companyId", "9");
                                                                                intent.putExtra("grid", Constants.YorCodeGrid);
                                                                                if (Constants.YorCodeButtons != null)
                                                                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                                                                if (stateManager.getCoordCur() != null) {
                                                                                    intent.putExtra("coordinate", stateManager.getCoordCur());
                                                                                }
                                                                                stateManager.setUserNotification(null);
                                                                                stateManager.setUserNotificationBarcode(null);
                                                                                startActivity(intent);
                                                                                ((MainActivity) getActivity()).showHome();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }

                                            // A backend rejection of the Google token only closes
                                            // the dialog; the token stays stored in the state
                                            // manager.
                                            @Override
                                            public void onAPIGoogleLoginError(String status) {
                                                if(getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (pDialog != null && pDialog.isShowing()) {
                                                                pDialog.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }).login(token);
                                    }
                                });
                            } else {
                                // A failed or unsuccessful Google sign-in leaves the state manager
                                // untouched and only closes the dialog.
                                if(Constants.DEBUG) Log.e("LoginFragment", "Google Sign In failed, update UI appropriately");
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pDialog != null && pDialog.isShowing()) {
                                                pDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        } else {
            google.setVisibility(View.GONE);
        }

        //CONTROLLO LOGIN YORCODE
        if(Constants.HaveYorCode) {
            // The JitSDK logged flag is only logged for debugging; the decision below uses the
            // state manager's own logged flag.
            boolean isLogged = JitSDK.getInstance(getActivity()).getIsLogged();
            if(Constants.DEBUG) Log.d("LoginFragment", "JIT LOGGED: " + isLogged);
            // Yorcode shortcut, run on every view creation: when opened for Yorcode and the user
            // is already logged in or the network receiver reports no connection, the form is
            // bypassed and a Jit screen opens with whatever credentials the state manager holds.
            // For example, offline with nothing stored, the intent carries just companyId, grid
            // and any optional extras that happen to be present.
            if (fromYorcode && (stateManager.getIsLogged() || !((MainActivity) getActivity()).networkStateReceiver.isConnected()))  {
                if(fromYorcodeToContenuti) {
                    Intent intent = new Intent(getActivity(), JitMyContentsAppActivity.class);
                    // Each credential extra is added only when non-null, so the Jit activity
                    // receives whichever password, Google token and Facebook token earlier logins
                    // stored, possibly several at once.
                    if (stateManager.getUsername() != null) {
                        intent.putExtra("webticUser", stateManager.getUsername());
                    }
                    if (stateManager.getPassword() != null) {
                        intent.putExtra("webticPassword", stateManager.getPassword());
                    }
                    if (stateManager.getGoogleToken() != null) {
                        intent.putExtra("webticGoogle", stateManager.getGoogleToken());
                    }
                    if (stateManager.getFacebookToken() != null) {
                        intent.putExtra("webticFacebook", stateManager.getFacebookToken());
                    }
                    if (stateManager.getUserNotification() != null)
                        intent.putExtra("userNotification", stateManager.getUserNotification());
                    if (stateManager.getUserNotificationBarcode() != null)
                        intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                    intent.putExtra("companyId", "9");
                    intent.putExtra("grid", Constants.YorCodeGrid);
                    if (Constants.YorCodeButtons != null)
                        intent.putExtra("homeButtons", Constants.YorCodeButtons);
                    if (stateManager.getCoordCur() != null) {
                        intent.putExtra("coordinate", stateManager.getCoordCur());
                    }
                    intent.putExtra("toContenuti", fromYorcodeToContenuti);
                    // Here the notification entries are cleared after startActivity and showHome;
                    // the intent already holds copies, so this order does not change what the Jit
                    // screen receives.
                    startActivity(intent);
                    ((MainActivity) getActivity()).showHome();
                    stateManager.setUserNotification(null);
                    stateManager.setUserNotificationBarcode(null);
                } else {
                    Intent intent = new Intent(getActivity(), JitHomeActivity.class);
                    if (stateManager.getUsername() != null) {
                        intent.putExtra("webticUser", stateManager.getUsername());
                    }
                    if (stateManager.getPassword() != null) {
                        intent.putExtra("webticPassword", stateManager.getPassword());
                    }
                    if (stateManager.getGoogleToken() != null) {
                        intent.putExtra("webticGoogle", stateManager.getGoogleToken());
                    }
                    if (stateManager.getFacebookToken() != null) {
                        intent.putExtra("webticFacebook", stateManager.getFacebookToken());
                    }
                    if (stateManager.getUserNotification() != null)
                        intent.putExtra("userNotification", stateManager.getUserNotification());
                    if (stateManager.getUserNotificationBarcode() != null)
                        intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                    intent.putExtra("companyId", "9");
                    intent.putExtra("grid", Constants.YorCodeGrid);
                    if (Constants.YorCodeButtons != null)
                        intent.putExtra("homeButtons", Constants.YorCodeButtons);
                    if (stateManager.getCoordCur() != null) {
                        intent.putExtra("coordinate", stateManager.getCoordCur());
                    }
                    startActivity(intent);
                    ((MainActivity) getActivity()).showHome();
                    stateManager.setUserNotification(null);
                    stateManager.setUserNotificationBarcode(null);
                }
            } else if (fromYorcode && stateManager.getUserNotification() != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(getString(R.string.ErrorLoginYorCode)).setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertloading = alert.create();
                alertloading.show();
            }
        }

        return rootView;
    }


    /**
     * Validates the trimmed fields, then asks APICheckLogin; unlike the social buttons, this path
     * shows no progress dialog while waiting. Each validation failure shows ErrorLoginMissing and
     * moves focus to the failing field.
     */
    private void sendLogin() {
        hideKeyb();
        final String username = user.getText().toString().trim();
        final String password = pass.getText().toString().trim();

        boolean username_check = EMAIL_ADDRESS_PATTERN.matcher(username).matches();
        if(!username_check) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(getString(R.string.ErrorLoginMissing)).setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertloading = alert.create();
            alertloading.show();
            user.requestFocus();
            return;
        }

        // At least two characters after trimming: " x " trims to x, length 1, and is rejected. The
        // trimmed value is also what gets sent, so surrounding spaces never reach the server.
        boolean password_check = password.length() >= 2;
        if(!password_check) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(getString(R.string.ErrorLoginMissing)).setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertloading = alert.create();
            alertloading.show();
            pass.requestFocus();
            return;
        }

        // "1" leads to loginOk and "0" to emailActivationRequest; any other value shows
        // ErrorLoginWrong, clears the password field and focuses it. The ok callback builds
        // dialogs without runOnUiThread, so it relies on being called on the main thread, while
        // the error callback posts explicitly.
        new APICheckLogin(getActivity(), new APICheckLogin.APICheckLoginCallback() {
            @Override
            public void onAPICheckLoginOk(String nome) {
                if(Constants.DEBUG) Log.d("LoginOk", nome);
                if (nome.equalsIgnoreCase("1")) {
                    LoginFragment.this.loginOk();
                } else if (nome.equalsIgnoreCase("0")) {
                    LoginFragment.this.emailActivationRequest();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(getString(R.string.ErrorLoginWrong)).setCancelable(false)
                            .setTitle(getString(R.string.Errore))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertloading = alert.create();
                    alertloading.show();
                    LoginFragment.this.pass.setText("");
                    LoginFragment.this.pass.requestFocus();
                }
            }

            @Override
            public void onAPICheckLoginError(String status) {
                if(Constants.DEBUG) Log.d("APICheckLogin", "Error: " + status);
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        }).checkLogin(username, password);
    }

    /**
     * Commits a password login: re-reads and trims both fields the same way sendLogin did, stores
     * them in the state manager, saves or clears them in prefs by the checkbox, sets the logged
     * flag, then routes in the order Webtic, Tickets, Orari, Yorcode.
     */
    private void loginOk() {
        String username = user.getText().toString().trim();
        String password = pass.getText().toString().trim();
        stateManager.setUsername(username);
        stateManager.setPassword(password);
        // Each put or remove is committed separately and synchronously on the calling thread.
        // Unchecking the box removes both stored values and saves savePass false, so the next
        // onCreateView shows an unchecked box with empty fields.
        if(savepass.isChecked()){
            prefs.edit().putString("username", username).commit();
            prefs.edit().putString("password", password).commit();
            prefs.edit().putBoolean("savePass", true).commit();
        }else{
            prefs.edit().remove("username").commit();
            prefs.edit().remove("password").commit();
            prefs.edit().putBoolean("savePass", false).commit();
        }
        // The logged flag is set before the Caligoo update and routing, so anything reached from
        // routing sees the user as logged in.
        stateManager.setIsLogged(true);
        if(Constants.Caligoo) {
            try {
                ABEngine mEngine = ABEngine.getInstance(getActivity());
                UserAccount logged_user = mEngine.retrieveSavedUserCredential();
                if (logged_user != null) {
                    HashMap<String, String> additions = new HashMap<String, String>();
                    // The username serves as the email because sendLogin accepts only usernames
                    // matching EMAIL_ADDRESS_PATTERN.
                    additions.put("email", username);//adding email data to caligoo user account
                    logged_user.setAdditional_info(additions);
                    mEngine.updateUserAccount(logged_user, new AccountManagementListener() {
                        @Override
                        public void onAccountRetrieved(UserAccount userAccount) {

                        }

                        @Override
                        public void onAccountCreated(UserAccount userAccount) {

                        }

                        @Override
                        public void onAccountUpdated(UserAccount userAccount) {
                        }

                        @Override
                        public void onAccountError(int i, String s) {
                        }

                        @Override
                        public void onAccountSmsPendingCreated() {

                        }
                    });
                }
            } catch (Exception e) {

            }
        }
        // With no flag set none of these branches runs and the login screen stays in place after
        // success.
        if(fromWebtic) {
            WebticFragment webticFragment = new WebticFragment();
            stateManager.getCurFragment().replaceFragment(webticFragment, false);
        } else if(fromTickets) {
            if(Constants.SingleCinema) {
                Fragment ticketsFragment = new MyPrenotazioniFragment();
                Bundle args = new Bundle();
                args.putString("cinema", "0");
                ticketsFragment.setArguments(args);
                stateManager.getCurFragment().replaceFragment(ticketsFragment, false);
            } else {
                TicketsFragment ticketsFragment = new TicketsFragment();
                stateManager.getCurFragment().replaceFragment(ticketsFragment, false);
            }
        } else if(fromOrari) {
            stateManager.getCurFragment().popFragment();
            MappaFragment mappaFragment = new MappaFragment();
            stateManager.getCurFragment().replaceFragment(mappaFragment, true);
        } else if(fromYorcode) {
            // The username and password captured at the top of this method are sent as webticUser
            // and webticPassword, so the Jit screens get a password credential rather than a
            // token. Here the privacy intent also carries coordinates when present.
            if(Constants.YorCodeCheckPrivacy) {
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        // HasUser runs on an AsyncTask executor thread and its listener posts
                        // every UI step back through runOnUiThread after a getActivity check.
                        JitSDK.getInstance(getActivity()).HasUser(username, Integer.parseInt("9"), new ApiListener() {
                            @Override
                            public void OnSuccess(final ApiResponse apiResponse) {
                                if(Constants.DEBUG) Log.d("LoginFragment", apiResponse.toString());
                                if (apiResponse.Result.equals("false")) {
                                    if(getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getActivity(), JitPrivacyActivity.class);
                                                intent.putExtra("isWebtic", true);
                                                intent.putExtra("webticUser", username);
                                                intent.putExtra("webticPassword", password);
                                                if (stateManager.getUserNotification() != null)
                                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                                if (stateManager.getUserNotificationBarcode() != null)
                                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                intent.putExtra("companyId", "9");
                                                intent.putExtra("grid", Constants.YorCodeGrid);
                                                if (Constants.YorCodeButtons != null)
                                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                                if (stateManager.getCoordCur() != null) {
                                                    intent.putExtra("coordinate", stateManager.getCoordCur());
                                                }
                                                stateManager.setUserNotification(null);
                                                stateManager.setUserNotificationBarcode(null);
                                                startActivity(intent);
                                                ((MainActivity) getActivity()).showHome();
                                            }
                                        });
                                    }
                                } else {
                                    if(getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (LoginFragment.this.fromYorcodeToContenuti) {
                                                    Intent intent = new Intent(getActivity(), JitMyContentsAppActivity.class);
                                                    intent.putExtra("webticUser", username);
                                                    intent.putExtra("webticPassword", password);
                                                    if (stateManager.getUserNotification() != null)
                                                        intent.putExtra("userNotification", stateManager.getUserNotification());
                                                    if (stateManager.getUserNotificationBarcode() != null)
                                                        intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                    intent.putExtra("companyId", "9");
                                                    intent.putExtra("grid", Constants.YorCodeGrid);
                                                    if (Constants.YorCodeButtons != null)
                                                        intent.putExtra("homeButtons", Constants.YorCodeButtons);

                                                    if (stateManager.getCoordCur() != null) {
                                                        intent.putExtra("coordinate", stateManager.getCoordCur());
                                                    }
                                                    intent.putExtra("toContenuti", fromYorcodeToContenuti);
                                                    stateManager.setUserNotification(null);
                                                    stateManager.setUserNotificationBarcode(null);
                                                    startActivity(intent);
                                                    ((MainActivity) getActivity()).showHome();
                                                } else {
                                                    Intent intent = new Intent(getActivity(), JitHomeActivity.class);
                                                    intent.putExtra("webticUser", username);
                                                    intent.putExtra("webticPassword", password);
                                                    if (stateManager.getUserNotification() != null)
                                                        intent.putExtra("userNotification", stateManager.getUserNotification());
                                                    if (stateManager.getUserNotificationBarcode() != null)
                                                        intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                                    intent.putExtra("companyId", "9");
                                                    intent.putExtra("grid", Constants.YorCodeGrid);
                                                    if (Constants.YorCodeButtons != null)
                                                        intent.putExtra("homeButtons", Constants.YorCodeButtons);

                                                    if (stateManager.getCoordCur() != null) {
                                                        intent.putExtra("coordinate", stateManager.getCoordCur());
                                                    }
                                                    stateManager.setUserNotification(null);
                                                    stateManager.setUserNotificationBarcode(null);
                                                    startActivity(intent);
                                                    ((MainActivity) getActivity()).showHome();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            // HasUser failure shows the generic server error; the credentials
                            // already saved in prefs and the state manager are kept.
                            @Override
                            public void OnFailure(ApiResponse apiErrorModel) {
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadError();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            } else {
                // runOnUiThread executes immediately when loginOk is already on the main thread
                // and queues the action otherwise.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (LoginFragment.this.fromYorcodeToContenuti) {
                                Intent intent = new Intent(getActivity(), JitMyContentsAppActivity.class);
                                intent.putExtra("webticUser", username);
                                intent.putExtra("webticPassword", password);
                                if (stateManager.getUserNotification() != null)
                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                if (stateManager.getUserNotificationBarcode() != null)
                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                intent.putExtra("companyId", "9");
                                intent.putExtra("grid", Constants.YorCodeGrid);
                                if (Constants.YorCodeButtons != null)
                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);

                                if (stateManager.getCoordCur() != null) {
                                    intent.putExtra("coordinate", stateManager.getCoordCur());
                                }
                                intent.putExtra("toContenuti", fromYorcodeToContenuti);
                                stateManager.setUserNotification(null);
                                stateManager.setUserNotificationBarcode(null);
                                startActivity(intent);
                                ((MainActivity) getActivity()).showHome();
                            } else {
                                Intent intent = new Intent(getActivity(), JitHomeActivity.class);
                                intent.putExtra("webticUser", username);
                                intent.putExtra("webticPassword", password);
                                if (stateManager.getUserNotification() != null)
                                    intent.putExtra("userNotification", stateManager.getUserNotification());
                                if (stateManager.getUserNotificationBarcode() != null)
                                    intent.putExtra("userNotificationBarcode", stateManager.getUserNotificationBarcode());
                                intent.putExtra("companyId", "9");
                                intent.putExtra("grid", Constants.YorCodeGrid);
                                if (Constants.YorCodeButtons != null)
                                    intent.putExtra("homeButtons", Constants.YorCodeButtons);
                                if (stateManager.getCoordCur() != null) {
                                    intent.putExtra("coordinate", stateManager.getCoordCur());
                                }
                                stateManager.setUserNotification(null);
                                stateManager.setUserNotificationBarcode(null);
                                startActivity(intent);
                                ((MainActivity) getActivity()).showHome();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Requests a recovery email for the typed username after the same email check as sendLogin;
     * the password field is ignored. An invalid username shows ErrorEmailMissing and focuses the
     * username field.
     */
    private void passwordRecovery() {
        hideKeyb();
        final String username = user.getText().toString().trim();

        boolean username_check = EMAIL_ADDRESS_PATTERN.matcher(username).matches();
        if(!username_check) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(getString(R.string.ErrorEmailMissing)).setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertloading = alert.create();
            alertloading.show();
            user.requestFocus();
            return;
        }

        new APIPassRecovery(getActivity(), new APIPassRecovery.APIPassRecoveryCallback() {
            @Override
            public void onAPIPassRecoveryOk(String status) {
                if(getActivity() != null) {
                    final String esito = status;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            String message = getString(R.string.ErrorGeneral);
                            // Known status codes map to string resources of the same name; any
                            // other status falls back to ErrorGeneral. Every code is shown with
                            // the Attenzione title in a dialog that only the Ok button closes.
                            if (esito.equals("WT00005")) {
                                message = getString(R.string.WT00005);
                            } else if (esito.equals("WT00002")) {
                                message = getString(R.string.WT00002);
                            } else if (esito.equals("WT00003")) {
                                message = getString(R.string.WT00003);
                            } else if (esito.equals("WT00006")) {
                                message = getString(R.string.WT00006);
                            }
                            alert.setMessage(message).setCancelable(false)
                                    .setTitle(getString(R.string.Attenzione))
                                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertloading = alert.create();
                            alertloading.show();
                        }
                    });
                }
            }

            // Transport or server failure shows the generic server error through loadError.
            @Override
            public void onAPIPassRecoveryError(String status) {
                if(Constants.DEBUG) Log.d("Login", "onAPIPassRecoveryError");
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        }).sendEmail(username);
    }

    /**
     * Called only from sendLogin when APICheckLogin returns "0", so the username has already
     * passed validation. Sends it to APIActivationEmail and shows the same status-code mapping as
     * passwordRecovery.
     */
    private void emailActivationRequest() {
        final String username = user.getText().toString().trim();
        new APIActivationEmail(getActivity(), new APIActivationEmail.APIActivationEmailCallback() {
            @Override
            public void onAPIActivationEmailOk(String status) {
                    // This callback builds the dialog directly, with no runOnUiThread or
                    // getActivity check, so it depends on being called on the main thread while
                    // the fragment is attached.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    String message = getString(R.string.ErrorGeneral);
                    if (status.equals("WT00005")) {
                        message = getString(R.string.WT00005);
                    } else if (status.equals("WT00002")) {
                        message = getString(R.string.WT00002);
                    } else if (status.equals("WT00003")) {
                        message = getString(R.string.WT00003);
                    } else if (status.equals("WT00006")) {
                        message = getString(R.string.WT00006);
                    }
                    alert.setMessage(message).setCancelable(false)
                            .setTitle(getString(R.string.Attenzione))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertloading = alert.create();
                    alertloading.show();
            }

            @Override
            public void onAPIActivationEmailError(String status) {
                if(Constants.DEBUG) Log.d("Login", "onAPIActivationEmailError");
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        }).sendEmail(username);
    }

    /**
     * Replaces this screen with RegistratiFragment, passing true unlike the post-login routes. It
     * uses whatever container the state manager holds; onCreateView sets that only for Webtic,
     * Tickets and Yorcode.
     */
    private void register() {
        hideKeyb();
        RegistratiFragment registratiFragment = new RegistratiFragment();
        stateManager.getCurFragment().replaceFragment(registratiFragment, true);
    }

    /**
     * Styles the host activity for this screen. On Android 5.0 and later the status bar is painted
     * WebticBlack, which only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; the support
     * action bar then shows the logo layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
        }

        // The cast requires an AppCompatActivity host; when it has no support action bar the whole
        // block is skipped.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent drawable replaces the icon, so the custom logo view is the only
            // visible content of the bar.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            // With Constants.HaveHome the home image inside the custom view is tinted white
            // through the state manager, made visible, and a tap on it calls
            // MainActivity.showHome.
            if(Constants.HaveHome) {
                ImageView home = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarHome);
                stateManager.setDrawableColor(getActivity(), home.getDrawable(), getActivity().getResources().getColor(R.color.white));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).showHome();
                    }
                });
            }
        }
    }

    /**
     * Walks the view tree recursively; each view that is not an EditText gets a touch listener
     * that hides the keyboard, replacing any touch listener it already had. Returning false leaves
     * the event unconsumed, so scrolling and clicks still work, and skipping EditText keeps a tap
     * on a field from closing the keyboard it opens.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Children are visited depth-first, so a layout nested several levels deep inside the
            // scroll view is covered too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the soft keyboard for the window of the focused view. getCurrentFocus returns null
     * when nothing has focus and getActivity returns null after detaching; the resulting exception
     * is swallowed, so the call does nothing in those cases.
     */
    private void hideKeyb() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getActivity().
                            getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception e) {
        }
    }

    /**
     * Generic error dialog for failed backend calls. Not cancelable, so back and outside taps
     * leave it up until Ok is pressed. Every caller shown checks getActivity before posting it to
     * the main thread.
     */
    private void loadError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getString(R.string.ServerError)).setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertloading = alert.create();
        alertloading.show();
    }

    /**
     * Runs on each resume, including a return from a launched Jit activity, and asks MainActivity
     * to show its tabs; the cast requires a MainActivity host.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).showTabs();
    }

    /**
     * Only forwards to the base class; this fragment receives sign-in outcomes through the
     * callbacks it passes to MainActivity, not through this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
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

    /**
     * No fragment state is added here; the argument flags and stored preferences are read again in
     * onCreateView whenever the view is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
