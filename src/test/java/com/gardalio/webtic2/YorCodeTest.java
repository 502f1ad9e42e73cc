package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peldavel.jitsdk.JitHomeActivity;
import com.peldavel.jitsdk.JitMyContentsAppActivity;
import com.peldavel.jitsdk.JitPrivacyActivity;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.fragments.JitHomeGridFragment;
import com.peldavel.jitsdk.fragments.JitMyContentsAppFragment;
import com.peldavel.jitsdk.helper.DatePickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.gardalio.webtic2.StartAppTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** YorCode contents (com.peldavel.jitsdk) from the app's start, against the stand-in YorCode API (stubs/server/yorcode.json). */
@RunWith(RobolectricTestRunner.class)
public class YorCodeTest {
    static final String MARIO = "mario.rossi@example.com", GIULIA = "giulia.verdi@example.com";
    static final int YORCODE_TAB = 5;

    @Before
    public void freshSdk() {
        // the SDK's singleton outlives the Application that Robolectric makes for each test
        ReflectionHelpers.setStaticField(JitSDK.class, "instance", null);
    }

    /** Runs the main looper, the clock going on, until the condition holds (the SDK's calls run on background threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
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
        until(() -> StartAppTest.screen(main) instanceof LoginFragment);
        View login = StartAppTest.screen(main).getView();
        ((TextView) login.findViewById(R.id.login_username)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return started(main);
    }

    /** The next activity of the app that this one started (the host's permission requests left aside). */
    static Intent started(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        until(() -> {
            next[0] = shadowOf(a).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The SDK screen on top. */
    static Fragment top(Activity a) {
        return JitSDK.getInstance(a).getFragmentNavigation().getCurrentStack().peek();
    }

    static String yorcodeAccount(String email) throws Exception {
        return StubServers.control("yorcode?email=" + email);
    }

    // ---- 1. hand-over -------------------------------------------------------------------------------
    @Test
    public void knownUserFromTheContentsTileGoesStraightToHisApps() throws Exception {
        Intent next = signIn(R.id.cihome_contenuti, MARIO, "Prova123");
        assertTrue(next.getBooleanExtra("toContenuti", false));
        assertEquals("Prova123", next.getStringExtra("webticPassword"));
        JitMyContentsAppActivity apps = open(JitMyContentsAppActivity.class, next);
        until(() -> texts(top(apps).getView()).contains("Il trailer della settimana"));
        String shown = texts(top(apps).getView());
        assertTrue(shown, shown.contains("Promo di primavera"));
        assertFalse(shown, shown.contains("Festival 2023")); // its VisibleUntil has passed
        assertTrue(JitSDK.getInstance(apps).getIsLogged());
    }

    // ---- 2. privacy and first sign-in ---------------------------------------------------------------
    @Test
    public void newUserAcceptsThePrivacyAndGetsHisAccount() throws Exception {
        Intent next = signIn(R.id.cihome_cinema, GIULIA, "Cinema22");
        assertTrue(next.getBooleanExtra("isWebtic", false));
        JitPrivacyActivity privacy = open(JitPrivacyActivity.class, next);
        View v = top(privacy).getView();
        v.findViewById(com.peldavel.jitsdk.R.id.privacy_btn).performClick();
        until(() -> dialogText(privacy).contains(privacy.getString(com.peldavel.jitsdk.R.string.ErrorRegTerms)));
        assertEquals("null", yorcodeAccount(GIULIA));

        v.findViewById(com.peldavel.jitsdk.R.id.privacy_terms_check).performClick();
        v.findViewById(com.peldavel.jitsdk.R.id.privacy_indmer_check_accept).performClick();
        v.findViewById(com.peldavel.jitsdk.R.id.privacy_prom_check_naccept).performClick();
        v.findViewById(com.peldavel.jitsdk.R.id.privacy_sesso_view).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        v.findViewById(com.peldavel.jitsdk.R.id.privacy_eta_view).performClick();
        until(() -> privacy.getSupportFragmentManager().findFragmentByTag("fragment_date_picker") != null);
        DatePickerDialog date = (DatePickerDialog) ((DatePickerDialogFragment) privacy.getSupportFragmentManager()
                .findFragmentByTag("fragment_date_picker")).getDialog();
        date.updateDate(1995, 6, 10);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        v.findViewById(com.peldavel.jitsdk.R.id.privacy_btn).performClick();
        Intent home = started(privacy);
        String account = yorcodeAccount(GIULIA);
        for (String field : new String[]{"\"surveys\":true", "\"promotion\":false", "\"birthdate\":\"1995-07-10\"", "\"gender\":\"F\""})
            assertTrue(account, account.contains(field));
        assertNotNull(privacy.getSharedPreferences("IlRegnodelCinema", 0).getString("JitSDK.userToken", null));
        assertTrue(privacy.isFinishing());
        JitHomeActivity grid = open(JitHomeActivity.class, home);
        until(() -> top(grid) instanceof JitHomeGridFragment && texts(top(grid).getView()).contains("QR"));
    }

    /** The texts of the rey dialog on top of the activity's fragments. */
    static String dialogText(FragmentActivity a) {
        StringBuilder s = new StringBuilder();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof com.rey.material.app.DialogFragment && ((com.rey.material.app.DialogFragment) f).getDialog() != null)
                s.append(texts(((com.rey.material.app.DialogFragment) f).getDialog().getWindow().getDecorView()));
        return s.toString();
    }
}
