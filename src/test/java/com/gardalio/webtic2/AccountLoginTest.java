/*
 * Drives the app's account screens in Robolectric against the stub servers. Each test opens
 * MainActivity from the launcher and moves to the WEBtic tab. It fills and taps views by id, then
 * reads back screens, alerts, and what StubServers.control reports about users and sent e-mails.
 * The static helpers are shared with the other account tests: on() and page() poll through waitFor
 * until a fragment or a text appears, and alert() and answer() pick the newest showing alert.
 * Facebook and Google logins are finished by handing MainActivity an activity result built from a
 * token that the stub's sign-in call issued.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;

import static com.gardalio.webtic2.StartAppTest.screen;
import static com.gardalio.webtic2.StartAppTest.texts;
import static com.gardalio.webtic2.StubServers.control;
import static com.gardalio.webtic2.StubServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: login by e-mail, activation and password e-mails, privacy popup, Facebook and Google. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * MARIO logs in as an active account and ANNA as one still waiting for activation, as the
     * tests below expect.
     */
    static final String MARIO = "mario.rossi@example.com", ANNA = "anna.bianchi@example.com";

    // ---- helpers shared by the Account*Test classes ----------------------------------------------
    /** From the launcher into MainActivity, then the WEBtic tab. */
    static MainActivity webtic() throws Exception {
        // Each call is a new launch from the home screen's cinema tile, so a test that calls
        // webtic() again gets a new activity, as at a next start.
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema);
        main.mTabHost.setCurrentTab(2); // the host's TabHost (Robolectric's) keeps no tab views to tap
        return main;
    }

    /** Waits until the tab shows a screen of this class. */
    static <T extends Fragment> T on(MainActivity main, Class<T> c) throws Exception {
        // Both checks are needed because the fragment can be current before its view exists, and
        // callers use getView() on the result at once.
        waitFor(() -> c.isInstance(screen(main)) && screen(main).getView() != null);
        return c.cast(screen(main));
    }

    /**
     * Takes ids and texts in pairs, so type(f, idA, "x", idB, "y") sets two TextViews. Ids must be
     * Integers and texts Strings, and an odd count fails with an index error on the last read.
     */
    static void type(Fragment f, Object... idText) {
        for (int i = 0; i < idText.length; i += 2) ((TextView) f.getView().findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
    }

    static void tap(Fragment f, int id) {
        // The view is looked up in the fragment's own view, so an id from another screen gives a
        // NullPointerException.
        f.getView().findViewById(id).performClick();
    }

    /** The alert the app shows now (not a progress dialog), once the background calls are done. */
    static AlertDialog alert() throws Exception {
        // A one-element array holds the result because the lambda passed to waitFor can only
        // capture effectively final locals.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans from the most recently shown dialog backwards and stops at the first match.
            // ProgressDialog is excluded by name because it is itself an AlertDialog. Dismissed
            // dialogs stay in ShadowDialog's list, hence the isShowing check.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
                if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
                    found[0] = (AlertDialog) shown.get(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** The alert's message, after a tap on its button (the code's Ok / Si is the negative one). */
    static String answer() throws Exception {
        AlertDialog d = alert();
        // The message is read before the click, since the button closes the dialog.
        String message = String.valueOf(shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        return message;
    }

    /**
     * Returns as soon as the login button is tapped, without waiting for the server; callers
     * follow with page(), on() or answer().
     */
    static MainActivity login(String email, String pwd) throws Exception {
        MainActivity main = webtic();
        LoginFragment login = on(main, LoginFragment.class);
        type(login, R.id.login_username, email, R.id.login_password, pwd);
        tap(login, R.id.login);
        return main;
    }

    static String page(MainActivity main, String expected) throws Exception {
        WebticFragment page = on(main, WebticFragment.class);
        // Waits for a text that only loaded account data contains, then returns all the page's
        // text so the caller can make its own checks.
        waitFor(() -> texts(page.getView()).contains(expected));
        return texts(page.getView());
    }

    static String str(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void loginOpensMyWebticAndTheFormIsFilledAtTheNextStart() throws Exception {
        MainActivity main = login(MARIO, "Prova123");
        String shown = page(main, "Mario Rossi");
        // Each value from MARIO's record must appear on the page; a failed assertion reports the
        // missing value as its message.
        for (String s : new String[]{"Benvenuto Mario Rossi", MARIO, "15/04/1980", "37121", "Verona", "Italia"}) assertTrue(s, shown.contains(s));

        // Mode 0 is Context.MODE_PRIVATE. The whole map is turned into one string, so the check
        // covers every key and value stored in that file.
        String stored = main.getSharedPreferences("SharedPrefs2", 0).getAll().toString();
        assertFalse(stored, stored.contains("Prova123") || stored.contains(MARIO));

        tap(on(main, WebticFragment.class), R.id.logout);
        // answer() clicks the negative button, which confirms the logout; the tab then returns to
        // the login form.
        assertEquals(str(R.string.LogoutMessage), answer());
        on(main, LoginFragment.class);

        // A new launch: the form must come back filled from what the previous login saved.
        main = webtic();
        LoginFragment again = on(main, LoginFragment.class);
        assertEquals(MARIO, ((TextView) again.getView().findViewById(R.id.login_username)).getText().toString());
        assertEquals("Prova123", ((TextView) again.getView().findViewById(R.id.login_password)).getText().toString());

        // without "remember password" the next start finds the form empty
        tap(again, R.id.savePsw);
        tap(again, R.id.login);
        tap(on(main, WebticFragment.class), R.id.logout);
        answer();
        // After that login and logout, a new start leaves the e-mail field empty and the box
        // unticked.
        LoginFragment empty = on(webtic(), LoginFragment.class);
        assertEquals("", ((TextView) empty.getView().findViewById(R.id.login_username)).getText().toString());
        assertFalse(((android.widget.CheckBox) empty.getView().findViewById(R.id.savePsw)).isChecked());
    }

    @Test
    public void loginRefusesBadFormsAndWrongAccountsAndOffersActivation() throws Exception {
        MainActivity main = webtic();
        LoginFragment login = on(main, LoginFragment.class);
        // Each row is e-mail, password, expected alert. An address with no domain and a one-letter
        // password both get ErrorLoginMissing, a wrong password and an unknown address both get
        // ErrorLoginWrong, and ANNA's pending account gets WT00005.
        String[][] cases = {{"mario.rossi", "Prova123", str(R.string.ErrorLoginMissing)}, {MARIO, "P", str(R.string.ErrorLoginMissing)},
                {MARIO, "Sbagliata", str(R.string.ErrorLoginWrong)}, {"nessuno@example.com", "Prova123", str(R.string.ErrorLoginWrong)},
                {ANNA, "Attesa1", str(R.string.WT00005)}};
        for (String[] c : cases) {
            // The same form is reused across cases, so each row overwrites both fields.
            type(login, R.id.login_username, c[0], R.id.login_password, c[1]);
            tap(login, R.id.login);
            assertEquals(c[0], c[2], answer());
            // No case may leave the login screen.
            assertTrue(screen(main) instanceof LoginFragment);
        }
        // Only ANNA's attempt produced a mail, one carrying the activation link; control answers
        // with an empty string for an address that got none.
        assertTrue(control("mail?to=" + ANNA).contains("wtid=activateAccount"));
        assertEquals("", control("mail?to=" + MARIO));
    }

    @Test
    public void loginFromTheTicketsTabGoesBackToTheTickets() throws Exception {
        // The launcher's tickets tile opens the tickets tab, which asks for login first.
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_tickets);
        LoginFragment login = on(main, LoginFragment.class);
        type(login, R.id.login_username, MARIO, R.id.login_password, "Prova123");
        tap(login, R.id.login);
        on(main, TicketsFragment.class);
        assertEquals(3, main.mTabHost.getCurrentTab());
    }

    @Test
    public void activationMailAndPasswordRecoveryAnswerWithTheirMessages() throws Exception {
        MainActivity main = webtic();
        LoginFragment login = on(main, LoginFragment.class);
        // Recovery with only the e-mail typed: an unknown address gets WT00002, ANNA's pending
        // account WT00003, and MARIO's active account WT00005.
        String[][] cases = {{"nessuno@example.com", str(R.string.WT00002)}, {ANNA, str(R.string.WT00003)}, {MARIO, str(R.string.WT00005)}};
        for (String[] c : cases) {
            type(login, R.id.login_username, c[0]);
            tap(login, R.id.passmiss);
            assertEquals(c[0], c[1], answer());
        }
        // The recovery mail sent to MARIO carries his current password as text.
        assertTrue(control("mail?to=" + MARIO).contains("Prova123"));

        // Anna asks for the activation e-mail at login, follows its link, then logs in
        type(login, R.id.login_username, ANNA, R.id.login_password, "Attesa1");
        tap(login, R.id.login);
        assertEquals(str(R.string.WT00005), answer());
        String mail = control("mail?to=" + ANNA);
        try (InputStream in = new URL(mail.substring(mail.indexOf("https://")).trim()).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("WT00001"));
        }
        // The fields still hold ANNA's e-mail and password, so this second tap logs in the account
        // just activated.
        tap(login, R.id.login);
        assertTrue(page(main, "Anna Bianchi").contains("02/03/1992"));
    }

    @Test
    public void privacyPopupShowsThePolicyFromLoginAndRegistration() throws Exception {
        MainActivity main = webtic();
        LoginFragment login = on(main, LoginFragment.class);
        // Both the login form and the registration form must open the popup that closePrivacy
        // checks.
        tap(login, R.id.privacyBtn);
        closePrivacy(login);
        tap(login, R.id.registrati);
        RegistratiFragment form = on(main, RegistratiFragment.class);
        tap(form, R.id.privacyBtn);
        closePrivacy(form);
    }

    static void closePrivacy(Fragment from) throws Exception {
        // The popup is a DialogFragment added under the tag "dialog" to the screen's parent
        // fragment manager; waiting on the tag covers its asynchronous commit.
        waitFor(() -> from.getParentFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment popup = (DialogFragment) from.getParentFragmentManager().findFragmentByTag("dialog");
        assertTrue(popup.getDialog().isShowing());
        // The page is loaded with loadData as Base64, so the recorded data is decoded (flag 0 is
        // Base64.DEFAULT) before the text check.
        String html = new String(Base64.decode(shadowOf((WebView) popup.getView().findViewById(R.id.popup_webview)).getLastLoadData().data, 0));
        assertTrue(html.contains("Informativa sul trattamento dei dati personali"));
        popup.getView().findViewById(R.id.popup_close).performClick();
        // Closing must remove the fragment, not just hide its dialog.
        waitFor(() -> from.getParentFragmentManager().findFragmentByTag("dialog") == null);
    }

    /** Facebook's LoginManager starts FacebookActivity; the host hands back its result for the token that
     *  Facebook issued (the stand-in's sign-in); the app asks _FacebookLogin, then the Graph for the e-mail. */
    @Test
    public void facebookLoginOpensMyWebtic() throws Exception {
        // Installed before the tap, since the SDK's Graph request for the e-mail runs during this
        // login.
        graphAsOnAndroid();
        MainActivity main = webtic();
        // The stub's sign-in call issues a Facebook token for MARIO; the result below carries it
        // to the app.
        String token = control("signin?provider=facebook&email=" + MARIO);
        tap(on(main, LoginFragment.class), R.id.login_facebook);
        // In Robolectric the tap only records the FacebookActivity start; the request is read back
        // from its bundle so the result can answer it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "1", Collections.singleton("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public. The loop finds it by name, keeping the last match, and
        // invoke with a null receiver calls it as a static method.
        Method result = null;
        for (Method m : Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethods())
            if (m.getName().equals("createTokenResult")) result = m;
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        // receiveResult delivers the result to MainActivity for the intent it started, as the
        // finished FacebookActivity would.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertTrue(page(main, "Mario Rossi").contains("15/04/1980"));
    }

    /** The SDK's Graph GETs ask for chunked streaming, which Android's HttpURLConnection (OkHttp) ignores and
     *  the JDK's refuses: the host gives graph.facebook.com OkHttp's, and every other host the JDK's as before. */
    static void graphAsOnAndroid() throws Exception {
        if (System.getProperty("graphAsOnAndroid") != null) return; // once a JVM
        // The marker is set before the factory: URL.setURLStreamHandlerFactory may be set once per
        // JVM and throws an Error on a second call, while Robolectric runs many tests in one JVM.
        System.setProperty("graphAsOnAndroid", "1");
        URL jdk = new URL("https://jdk.handler/"); // a URL made from it keeps the JDK's handler
        OkUrlFactory okhttp = new OkUrlFactory(new OkHttpClient());
        // Returning null for any protocol other than https leaves it to the JDK's built-in
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Other https URLs are rebuilt against the jdk URL, so they open through the JDK
                // handler and do not come back into this factory.
                return u.getHost().equals("graph.facebook.com") ? okhttp.open(u) : new URL(jdk, u.toString()).openConnection();
            }
        });
    }

    /** Google's sign-in starts its hub activity; the host hands back the account it would, with the id token
     *  Google issued (the stand-in's sign-in); the app's _GoogleLogin finds the account by it. */
    @Test
    public void googleLoginOpensMyWebtic() throws Exception {
        MainActivity main = webtic();
        // The stub issues an id token for MARIO, which the account handed back below carries under
        // tokenId.
        String token = control("signin?provider=google&email=" + MARIO);
        tap(on(main, LoginFragment.class), R.id.login_google);
        // As with Facebook, the started sign-in intent is read from the shadow activity rather
        // than run.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "1").put("tokenId", token).put("email", MARIO)
                .put("expirationTime", "4102444800").put("obfuscatedIdentifier", "1").put("grantedScopes", new JSONArray().put("email")).toString());
        // The account is delivered in an OK result under the googleSignInAccount extra.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertTrue(page(main, "Mario Rossi").contains("15/04/1980"));
    }
}
