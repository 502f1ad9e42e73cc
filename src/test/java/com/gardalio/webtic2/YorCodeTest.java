/*
 * Drives the SDK's screens from the app's own start through to the SDK activities, with helpers to
 * reach and read them. signIn opens MainActivity from a tile, switches to tab 5, fills the login
 * form and returns the Intent the login starts; open checks that Intent's target and builds the
 * activity, and top reads the SDK's own navigation stack to find the screen shown. Server-side
 * effects are checked with yorcodeAccount, which returns an account as text from the control
 * endpoint, and stored values are read from the preferences named after the app. Each test first
 * clears the SDK and remote-config singletons, because they outlive the per-test Application; the
 * waits in this class use until, which polls while the looper clock moves on.
 */
package com.gardalio.webtic2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdf.viewer.DocumentActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.peldavel.jitsdk.JitHomeActivity;
import com.peldavel.jitsdk.JitMyContentsAppActivity;
import com.peldavel.jitsdk.JitPrivacyActivity;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.VideoplayerActivity;
import com.peldavel.jitsdk.fragments.JitBarcodeFragment;
import com.peldavel.jitsdk.fragments.JitContentFragment;
import com.peldavel.jitsdk.fragments.JitHomeGridFragment;
import com.peldavel.jitsdk.fragments.JitMyContentsAppFragment;
import com.peldavel.jitsdk.fragments.JitMyContentsGridFragment;
import com.peldavel.jitsdk.fragments.JitNfcFragment;
import com.peldavel.jitsdk.helper.DatePickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import static com.gardalio.webtic2.StartAppTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** YorCode contents (com.peldavel.jitsdk) from the app's start, against the stand-in YorCode API (stubs/server/yorcode.json). */
@RunWith(RobolectricTestRunner.class)
public class YorCodeTest {
    /**
     * MARIO signs in with "Prova123" and already has an account on the server; GIULIA signs in
     * with "Cinema22" and has none until the privacy test creates one.
     */
    static final String MARIO = "mario.rossi@example.com", GIULIA = "giulia.verdi@example.com";
    /**
     * Tab index whose login leads into the SDK; StartAppTest expects LoginFragment as this tab's
     * root.
     */
    static final int YORCODE_TAB = 5;

    @Before
    public void freshSdk() {
        // the SDK's singleton outlives the Application that Robolectric makes for each test
        ReflectionHelpers.setStaticField(JitSDK.class, "instance", null);
        // Clearing the remote config singleton too keeps a default set by one test, such as
        // yorcode_limit_barcode, out of the next.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
    }

    /** Runs the main looper, the clock going on, until the condition holds (the SDK's calls run on background threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Unlike StubServers.waitFor, idleFor advances the looper clock by 100 ms per round,
            // so delayed posts inside the SDK can run; after 20 seconds of wall time the test
            // fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Opens the app from a home tile, goes to the YorCode tab and types the WEBtic login there; returns what LoginFragment starts. */
    static Intent signIn(int tile, String email, String password) throws Exception {
        MainActivity main = StartAppTest.openFromHome(tile);
        main.mTabHost.setCurrentTab(YORCODE_TAB);
        // The tab's login screen may appear only after the looper runs, so poll before reading its
        // view.
        until(() -> StartAppTest.screen(main) instanceof LoginFragment);
        View login = StartAppTest.screen(main).getView();
        ((TextView) login.findViewById(R.id.login_username)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        // The click starts the next activity; which one depends on the tile and on whether the
        // account is known, as the tests below check.
        login.findViewById(R.id.login).performClick();
        return started(main);
    }

    /** The next activity of the app that this one started (the host's permission requests left aside). */
    static Intent started(Activity a) throws Exception {
        // A one-element array lets the lambda keep the Intent it polls for.
        Intent[] next = new Intent[1];
        until(() -> {
            next[0] = shadowOf(a).getNextStartedActivity();
            // Intents without a component, such as the host's permission requests, are taken off
            // the queue and skipped until an explicit activity Intent appears.
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails at once when the Intent targets an activity other than the one expected; setup
        // then runs the activity through create, start and resume.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The SDK screen on top. */
    static Fragment top(Activity a) {
        // Reads the SDK's own navigation stack rather than the FragmentManager; peek leaves the
        // stack unchanged.
        return JitSDK.getInstance(a).getFragmentNavigation().getCurrentStack().peek();
    }

    static String yorcodeAccount(String email) throws Exception {
        // Returns the account as JSON text; for an email with no account the text is "null", which
        // the privacy test relies on.
        return StubServers.control("yorcode?email=" + email);
    }

    /** Mario, a known YorCode user, from the YorCode tab: the SDK's home once its sign-in is done. */
    static ActivityController<JitHomeActivity> marioHome() throws Exception {
        // The home is built from the Intent that the cinema-tile login starts, and the poll waits
        // for its grid, so callers get a loaded home.
        ActivityController<JitHomeActivity> c = Robolectric.buildActivity(JitHomeActivity.class, signIn(R.id.cihome_cinema, MARIO, "Prova123")).setup();
        until(() -> gridReady(c.get()));
        return c;
    }

    static boolean gridReady(Activity a) {
        Fragment f = top(a);
        // The home counts as ready only when the top SDK fragment is the home grid and its
        // home_content view is VISIBLE.
        return f instanceof JitHomeGridFragment && f.getView().findViewById(R.id.home_content).getVisibility() == View.VISIBLE;
    }

    /** Taps the row or tile of a RecyclerView of the screen on top that shows this text (scrolling to it). */
    static void tap(Activity a, int recycler, String text) {
        find(a, recycler, text).performClick();
    }

    static View find(Activity a, int recycler, String text) {
        RecyclerView rv = top(a).getView().findViewById(recycler);
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            // A RecyclerView only has children for items on screen, so each position is scrolled
            // to in turn, and the 50 ms idle lets layout bind it before the children are read.
            rv.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A child matches only when its whole non-empty text is exactly this one line, so a
            // row with a title and a second text never matches on its title alone.
            for (int i = 0; i < rv.getChildCount(); i++) if (lines(rv.getChildAt(i)).equals(text + "\n")) return rv.getChildAt(i);
        }
        // The failure message lists the texts attached after the last scroll.
        throw new AssertionError(text + " not in " + lines(rv));
    }

    /** The texts shown in a view, one a line, empty ones left out. */
    static String lines(View v) {
        // The multiline pattern drops lines that hold only a newline, so "A\n\nB\n" becomes
        // "A\nB\n".
        return texts(v).replaceAll("(?m)^\n", "");
    }

    static String shown(Activity a) {
        // All TextView texts of the top SDK screen, with empty lines kept.
        return texts(top(a).getView());
    }

    // ---- 1. hand-over -------------------------------------------------------------------------------
    @Test
    public void knownUserFromTheContentsTileGoesStraightToHisApps() throws Exception {
        // From the contents tile, a known account goes to the SDK's apps list instead of its home,
        // and the typed password travels along as an extra.
        Intent next = signIn(R.id.cihome_contenuti, MARIO, "Prova123");
        assertTrue(next.getBooleanExtra("toContenuti", false));
        assertEquals("Prova123", next.getStringExtra("webticPassword"));
        JitMyContentsAppActivity apps = open(JitMyContentsAppActivity.class, next);
        // The list fills in the background; poll for one title before reading all rows.
        until(() -> shown(apps).contains("Il trailer della settimana"));
        assertEquals("Il trailer della settimana\nPromo di primavera\n", lines(top(apps).getView().findViewById(R.id.mycontentsapp_recyclerview)));
        // Reaching the apps list through this hand-over must also leave the SDK logged in.
        assertTrue(JitSDK.getInstance(apps).getIsLogged()); // "Festival 2023" is past its VisibleUntil
    }

    // ---- 2. privacy and first sign-in ---------------------------------------------------------------
    @Test
    public void newUserAcceptsThePrivacyAndGetsHisAccount() throws Exception {
        // GIULIA has no account yet, so the login leads to the privacy screen, with isWebtic set
        // on the Intent.
        Intent next = signIn(R.id.cihome_cinema, GIULIA, "Cinema22");
        assertTrue(next.getBooleanExtra("isWebtic", false));
        JitPrivacyActivity privacy = open(JitPrivacyActivity.class, next);
        View v = top(privacy).getView();
        // Pressing the button before accepting the terms shows the ErrorRegTerms dialog and
        // creates no account, as the "null" answer shows.
        v.findViewById(R.id.privacy_btn).performClick();
        until(() -> dialogText(privacy).contains(privacy.getString(R.string.ErrorRegTerms)));
        assertEquals("null", yorcodeAccount(GIULIA));

        // Accepts the terms and one consent and declines the other; the saved account must then
        // read "surveys" true and "promotion" false.
        v.findViewById(R.id.privacy_terms_check).performClick();
        v.findViewById(R.id.privacy_indmer_check_accept).performClick();
        v.findViewById(R.id.privacy_prom_check_naccept).performClick();
        v.findViewById(R.id.privacy_sesso_view).performClick();
        // Picks the item at index 1 of the gender list; the account must later hold gender "F".
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        v.findViewById(R.id.privacy_eta_view).performClick();
        // The date dialog fragment is added on the looper, so poll for its tag before reading it.
        until(() -> privacy.getSupportFragmentManager().findFragmentByTag("fragment_date_picker") != null);
        DatePickerDialog date = (DatePickerDialog) ((DatePickerDialogFragment) privacy.getSupportFragmentManager()
                .findFragmentByTag("fragment_date_picker")).getDialog();
        // DatePicker months count from 0, so month 6 is July and the stored birthdate must be
        // "1995-07-10".
        date.updateDate(1995, 6, 10);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        v.findViewById(R.id.privacy_btn).performClick();
        // The second press, with every field filled, starts the SDK home; account, token and
        // finishing state are checked only after that Intent appears.
        Intent home = started(privacy);
        String account = yorcodeAccount(GIULIA);
        for (String field : new String[]{"\"surveys\":true", "\"promotion\":false", "\"birthdate\":\"1995-07-10\"", "\"gender\":\"F\""})
            assertTrue(account, account.contains(field));
        // The SDK keeps its token in the app's preferences under "JitSDK.userToken".
        assertNotNull(prefs(privacy).getString("JitSDK.userToken", null));
        assertTrue(privacy.isFinishing());
        JitHomeActivity grid = open(JitHomeActivity.class, home);
        // The new home counts as loaded once its grid text includes "QR".
        until(() -> top(grid) instanceof JitHomeGridFragment && texts(top(grid).getView()).contains("QR"));
    }

    // ---- 3. home grid --------------------------------------------------------------------------------
    @Test
    public void homeGridEnablesTheTilesAndSendsThePushTokenOnce() throws Exception {
        Intent next = signIn(R.id.cihome_cinema, MARIO, "Prova123");
        JitSDK.getInstance(RuntimeEnvironment.getApplication()).setFirebaseToken("fcm-mario-1"); // as the host's Firebase hands it to MainActivity
        JitHomeActivity home = open(JitHomeActivity.class, next);
        // Waits both for the grid and for the account to record pushUpdates 1, then checks that
        // the stored token is the one set above.
        until(() -> gridReady(home) && yorcodeAccount(MARIO).contains("\"pushUpdates\":1"));
        assertTrue(yorcodeAccount(MARIO).contains("\"fcm-mario-1\""));
        RecyclerView tiles = top(home).getView().findViewById(R.id.home_recyclerview);
        assertEquals("QR CODE\nCODICE A BARRE\nCONTENUTI\nNFC\n", lines(tiles)); // enabled first; no NFC on this device
        // The tile at index 3, NFC, must be drawn at 0.4 alpha and the first tile at full alpha;
        // the 0.01 delta absorbs float rounding.
        assertEquals(0.4f, tiles.getChildAt(3).findViewById(R.id.home_cell_text).getAlpha(), 0.01);
        assertEquals(1f, tiles.getChildAt(0).findViewById(R.id.home_cell_text).getAlpha(), 0.01);

        tap(home, R.id.home_recyclerview, "CONTENUTI");
        until(() -> top(home) instanceof JitMyContentsGridFragment);
        // Back from the contents grid returns to the home, whose repeated sign-in is then checked
        // against pushUpdates.
        home.onBackPressed();
        until(() -> gridReady(home)); // the home signs in again; the token is not sent twice
        assertTrue(yorcodeAccount(MARIO).contains("\"pushUpdates\":1"));
    }

    // ---- 4. scan ----------------------------------------------------------------------------------------
    @Test
    public void scannedQrCodeAndNfcTagOpenTheirContents() throws Exception {
        // Declares the NFC system feature so that the NFC tile can open JitNfcFragment in this
        // test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<JitHomeActivity> c = marioHome();
        JitHomeActivity home = c.get();
        tap(home, R.id.home_recyclerview, "QR CODE");
        until(() -> top(home) instanceof JitBarcodeFragment);
        // An unknown code ends in the JitTagNotFound dialog, which closeDialog dismisses before
        // the next scan.
        scan(home, "YC-NESSUNO");
        until(() -> dialogText(home).contains(home.getString(R.string.JitTagNotFound)));
        closeDialog(home);
        // A known code opens its content and is appended to the account's tags after those already
        // there, 101 and 105.
        scan(home, "YC-LAGO-103");
        until(() -> top(home) instanceof JitContentFragment && shown(home).contains("Cortometraggio sul lago"));
        assertTrue(shown(home), shown(home).contains("Programma della rassegna") && shown(home).contains("LAGO-"));
        assertTrue(yorcodeAccount(MARIO).contains("\"tags\":[101,105,103]")); // the tag joins his contents

        // Two back presses leave the content screen and then the scan screen, back to the grid.
        home.onBackPressed();
        home.onBackPressed();
        until(() -> gridReady(home));
        tap(home, R.id.home_recyclerview, "NFC");
        until(() -> top(home) instanceof JitNfcFragment);
        // Hands the running home a new Intent with an NDEF text record, in the shape the system
        // uses for a discovered tag; the record's text is the code looked up.
        c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("it", "YC-QUINTE-102"))}));
        until(() -> top(home) instanceof JitContentFragment && shown(home).contains("Intervista al regista"));
        assertTrue(yorcodeAccount(MARIO).contains("\"tags\":[101,105,103,102]"));
    }

    /** Hands the scan screen a decoded code the way ZXing's decoder does (the camera reads no frames here). */
    static void scan(Activity a, String code) {
        // QR_CODE is the default format; the barcode test passes EAN_13 itself.
        scan(a, code, BarcodeFormat.QR_CODE);
    }

    static void scan(Activity a, String code, BarcodeFormat format) {
        DecoratedBarcodeView view = top(a).getView().findViewById(R.id.barcode_scanner);
        // The scanner's private callback field is read by reflection and called directly, so no
        // camera decoding takes place.
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        // Only the text and the format are given: the Result has no raw bytes or points, and the
        // BarcodeResult no source image.
        callback.barcodeResult(new BarcodeResult(new Result(code, null, null, format), null));
    }

    // ---- 5. my contents ---------------------------------------------------------------------------------
    @Test
    public void myContentsByTypeAndAllApps() throws Exception {
        JitHomeActivity home = marioHome().get();
        tap(home, R.id.home_recyclerview, "CONTENUTI");
        // The contents grid counts as loaded when IMMAGINI is shown and its loading view is GONE.
        until(() -> top(home) instanceof JitMyContentsGridFragment && shown(home).contains("IMMAGINI")
                && top(home).getView().findViewById(R.id.mycontents_loading).getVisibility() == View.GONE);
        tap(home, R.id.mycontents_recyclerview, "IMMAGINI");
        until(() -> top(home) instanceof JitContentFragment);
        assertEquals("Buono sconto\nLocandina\n", lines(top(home).getView().findViewById(R.id.content_recyclerview))); // both apps, by title

        home.onBackPressed();
        until(() -> top(home) instanceof JitMyContentsGridFragment);
        // "TUTTI I CONTENUTI" leads to the apps list, which must show the same two titles as the
        // hand-over test.
        tap(home, R.id.mycontents_recyclerview, "TUTTI I CONTENUTI");
        until(() -> top(home) instanceof JitMyContentsAppFragment);
        assertEquals("Il trailer della settimana\nPromo di primavera\n", lines(top(home).getView().findViewById(R.id.mycontentsapp_recyclerview)));
    }

    // ---- 6. content detail ------------------------------------------------------------------------------
    /** From the home's contents tile, Mario's apps, then the content of the one named. */
    static JitMyContentsAppActivity contentOf(String app) throws Exception {
        // Uses the contents-tile hand-over, so the apps list opens directly without the SDK home.
        JitMyContentsAppActivity apps = open(JitMyContentsAppActivity.class, signIn(R.id.cihome_contenuti, MARIO, "Prova123"));
        until(() -> shown(apps).contains(app));
        tap(apps, R.id.mycontentsapp_recyclerview, app);
        // The wait looks for "Trailer ufficiale" whatever app is named, so callers must pass an
        // app whose content holds that row.
        until(() -> top(apps) instanceof JitContentFragment && shown(apps).contains("Trailer ufficiale"));
        return apps;
    }

    static View row(Activity a, String title) {
        return find(a, R.id.content_recyclerview, title);
    }

    @Test
    public void contentFilesOpenInTheirViewersAndDownloadsStay() throws Exception {
        JitMyContentsAppActivity a = contentOf("Il trailer della settimana");
        String rows = lines(top(a).getView().findViewById(R.id.content_recyclerview));
        // The promotion code row varies, "REGNO-" plus six hex characters; the other rows are
        // fixed titles in a fixed order.
        assertTrue(rows, rows.matches("Codice promozionale:\nREGNO-[0-9A-F]{6}\nTrailer ufficiale\nColonna sonora\nLocandina\nScheda del film\n"));

        // The download needs the external storage permission granted before the click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(a, "Trailer ufficiale").findViewById(R.id.content_row_downloadview).performClick();
        // The kept file is expected in JitSDK.savePath under the video's file name.
        File video = new File(JitSDK.savePath, "trailer-settimana.mp4");
        // The download counts as done once the row's button shows icon_delete; the row is looked
        // up again each round because the RecyclerView can replace its views.
        until(() -> {
            Drawable icon = ((ImageButton) row(a, "Trailer ufficiale").findViewById(R.id.content_row_downloadbtn)).getDrawable();
            return icon != null && shadowOf(icon).getCreatedFromResId() == R.drawable.icon_delete; // kept: the row offers to delete it
        });
        // 48 * 1024 = 49152 bytes, the length the downloaded file must have.
        assertEquals(48 * 1024, video.length());
        row(a, "Trailer ufficiale").performClick();
        assertEquals(video.getPath(), started(a).getStringExtra("videourl")); // the player gets the kept copy

        row(a, "Scheda del film").performClick();
        Intent pdf = started(a);
        assertEquals(DocumentActivity.class.getName(), pdf.getComponent().getClassName());
        // ISO-8859-1 maps each byte to one char, so the check that the opened file starts with
        // "%PDF" compares bytes exactly.
        assertTrue(new String(Files.readAllBytes(new File(pdf.getData().getPath()).toPath()), "ISO-8859-1").startsWith("%PDF"));

        row(a, "Locandina").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the image viewer
    }

    // ---- 7. video player --------------------------------------------------------------------------------
    @Test
    public void videoPlaysFullScreenUntilBack() throws Exception {
        JitMyContentsAppActivity a = contentOf("Il trailer della settimana");
        row(a, "Trailer ufficiale").performClick();
        Intent play = started(a);
        // With no kept copy, the player gets the remote URL instead of a file path.
        assertEquals("https://contentapi.example/trailer-settimana.mp4", play.getStringExtra("videourl"));
        VideoplayerActivity player = open(VideoplayerActivity.class, play);
        // One looper round lets the player start before the error dialog is looked for.
        until(() -> true);
        assertEquals("", dialogText(player)); // no error
        // The player's window must carry FLAG_FULLSCREEN.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    // ---- 8. logout --------------------------------------------------------------------------------------
    @Test
    public void logoutForgetsTheTokenAndLeaves() throws Exception {
        JitHomeActivity home = marioHome().get();
        assertNotNull(prefs(home).getString("JitSDK.userToken", null));
        // The logout confirmation is a rey DialogFragment; its positive action is clicked through
        // the view with id ACTION_POSITIVE.
        top(home).getView().findViewById(R.id.home_logout).performClick();
        until(() -> dialogText(home).contains(home.getString(R.string.LogoutSure)));
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof com.rey.material.app.DialogFragment) ((DialogFragment) f).getDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // Waits for the home to finish; by then the token is gone from the preferences and the SDK
        // must report logged out with no JWT.
        until(home::isFinishing);
        assertNull(prefs(home).getString("JitSDK.userToken", null));
        assertFalse(JitSDK.getInstance(home).getIsLogged());
        assertNull(JitSDK.getInstance(home).getUserJwt());
    }

    static SharedPreferences prefs(Activity a) {
        // The preferences file is named after app_name with its spaces removed and opened with
        // mode 0, MODE_PRIVATE.
        return a.getSharedPreferences(a.getString(R.string.app_name).replace(" ", ""), 0);
    }

    // ---- 9. notifications -------------------------------------------------------------------------------
    @Test
    public void newContentBadgeAndAPushNotificationsContent() throws Exception {
        // Called only for its side effects: it signs in and loads the SDK home before the launcher
        // is opened.
        marioHome();
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The badge turns VISIBLE only after the launcher's background work, so poll before
        // reading its count of 2.
        until(() -> launcher.findViewById(R.id.cihome_contenuti_badgeview).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) launcher.findViewById(R.id.cihome_contenuti_badgeview_txt)).getText().toString()); // apps 11 and 14, never opened

        // A launch Intent carrying notification_user_id travels from HomeActivity through
        // MainActivity to the SDK home, where it must arrive as userNotification.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("notification_user_id", "501");
        HomeActivity fromPush = Robolectric.buildActivity(HomeActivity.class, push).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(fromPush)).setup().get();
        JitHomeActivity home = open(JitHomeActivity.class, started(main));
        assertEquals("501", home.getIntent().getStringExtra("userNotification"));
        until(() -> top(home) instanceof JitContentFragment && shown(home).contains("Buono sconto"));
        // Opening the notification's content must mark it read on the server.
        until(() -> yorcodeAccount(MARIO).contains("\"read\":true"));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A fresh launcher then shows one fewer: the badge text goes from 2 to 1.
        until(() -> "1".equals(((TextView) again.findViewById(R.id.cihome_contenuti_badgeview_txt)).getText().toString()));
    }

    // ---- rules the jobs rest on ---------------------------------------------------------------------------
    @Test
    public void barcodeShorterThanTheConsoleLimitIsAMisread() throws Exception {
        // The remote config default sets yorcode_limit_barcode to 13 before marioHome builds the
        // home, so the SDK already sees it when scanning.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("yorcode_limit_barcode", "13")); // the console's value
        JitHomeActivity home = marioHome().get();
        tap(home, R.id.home_recyclerview, "CODICE A BARRE");
        until(() -> top(home) instanceof JitBarcodeFragment);
        scan(home, "80123", BarcodeFormat.EAN_13);
        // Five digits are under 13, so no lookup starts and the progress view stays GONE; it is
        // checked right after the scan, without polling.
        assertEquals(View.GONE, top(home).getView().findViewById(R.id.barcode_progress).getVisibility()); // not looked up
        // Thirteen digits meet the limit, so the code is looked up and opens its content.
        scan(home, "8012345678901", BarcodeFormat.EAN_13);
        until(() -> top(home) instanceof JitContentFragment && shown(home).contains("Intervista al regista"));
    }

    @Test
    public void offlineOnlyMyContentsOpenAndTheyComeFromTheCache() throws Exception {
        // The online part fills what is kept: the contents grid is loaded, then a QR scan adds one
        // more image on the server.
        JitHomeActivity online = marioHome().get();
        tap(online, R.id.home_recyclerview, "CONTENUTI");
        until(() -> top(online) instanceof JitMyContentsGridFragment && shown(online).contains("IMMAGINI")
                && top(online).getView().findViewById(R.id.mycontents_loading).getVisibility() == View.GONE);
        online.onBackPressed();
        until(() -> gridReady(online));
        tap(online, R.id.home_recyclerview, "QR CODE");
        until(() -> top(online) instanceof JitBarcodeFragment);
        scan(online, "YC-QUINTE-102"); // one more image for him on the server: "Foto di scena"
        until(() -> top(online) instanceof JitContentFragment);

        // A null active network makes the app see no connection for everything that follows.
        shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        launcher.findViewById(R.id.cihome_cinema).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(launcher)).setup().get();
        // The earlier sign-in is still stored, so this tab goes straight to the SDK home.
        main.mTabHost.setCurrentTab(YORCODE_TAB); // logged in: no login asked
        JitHomeActivity home = open(JitHomeActivity.class, started(main));
        until(() -> top(home) instanceof JitHomeGridFragment && shown(home).contains("NFC"));
        // Offline, CONTENUTI must come first in the tiles and the home_assente view must be
        // VISIBLE.
        assertEquals("CONTENUTI\nQR CODE\nCODICE A BARRE\nNFC\n", lines(top(home).getView().findViewById(R.id.home_recyclerview)));
        assertEquals(View.VISIBLE, top(home).getView().findViewById(R.id.home_assente).getVisibility());
        tap(home, R.id.home_recyclerview, "QR CODE");
        // One looper round after the tap; the grid must still be on top because the QR tile is
        // disabled offline.
        until(() -> true);
        assertTrue(top(home) instanceof JitHomeGridFragment); // disabled
        tap(home, R.id.home_recyclerview, "CONTENUTI");
        until(() -> top(home) instanceof JitMyContentsGridFragment && shown(home).contains("IMMAGINI"));
        tap(home, R.id.mycontents_recyclerview, "IMMAGINI");
        until(() -> top(home) instanceof JitContentFragment);
        // Only the two images loaded while online are listed, not the one that the scan added on
        // the server.
        assertEquals("Buono sconto\nLocandina\n", lines(top(home).getView().findViewById(R.id.content_recyclerview)));
    }

    static void closeDialog(FragmentActivity a) {
        // Presses the negative action on every rey DialogFragment found, not only the top one.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof com.rey.material.app.DialogFragment) ((DialogFragment) f).getDialog().findViewById(com.rey.material.app.Dialog.ACTION_NEGATIVE).performClick();
    }

    /** The texts of the rey dialog on top of the activity's fragments. */
    static String dialogText(FragmentActivity a) {
        // Joins the texts of every rey DialogFragment that has a dialog; with none it returns "",
        // which the player test reads as no error.
        StringBuilder s = new StringBuilder();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof com.rey.material.app.DialogFragment && ((com.rey.material.app.DialogFragment) f).getDialog() != null)
                s.append(texts(((com.rey.material.app.DialogFragment) f).getDialog().getWindow().getDecorView()));
        return s.toString();
    }
}
