/*
 * Covers registration, the disable button on the My WEBtic page, and profile editing, using
 * AccountLoginTest's helpers to reach screens, tap views and read alerts. fill() sets every field
 * of RegistratiFragment the way a user does. Results are checked in two places: in the app's
 * alerts and screens, and in the user record the stub servers return as JSON through
 * control("user?email=...").
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.gardalio.webtic2.AccountLoginTest.MARIO;
import static com.gardalio.webtic2.AccountLoginTest.ANNA;
import static com.gardalio.webtic2.AccountLoginTest.alert;
import static com.gardalio.webtic2.AccountLoginTest.answer;
import static com.gardalio.webtic2.AccountLoginTest.login;
import static com.gardalio.webtic2.AccountLoginTest.on;
import static com.gardalio.webtic2.AccountLoginTest.page;
import static com.gardalio.webtic2.AccountLoginTest.str;
import static com.gardalio.webtic2.AccountLoginTest.tap;
import static com.gardalio.webtic2.AccountLoginTest.type;
import static com.gardalio.webtic2.AccountLoginTest.webtic;
import static com.gardalio.webtic2.StubServers.control;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: registration, the My WEBtic page (logout, disable), edit profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {
    static final String LUCA = "luca.verdi@example.com";

    /**
     * Must be called while the login screen shows, since its registrati button opens the form.
     */
    static RegistratiFragment registration(MainActivity main) throws Exception {
        tap(on(main, LoginFragment.class), R.id.registrati);
        return on(main, RegistratiFragment.class);
    }

    /** Fills the form as a user does: fields, the sex and province lists, the date picker, the consents. */
    static void fill(RegistratiFragment form, String email) throws Exception {
        // Both e-mail fields and both password fields get the same value, so the form's match
        // checks pass until a test changes one.
        type(form, R.id.email, email, R.id.email2, email, R.id.password, "Nuova12", R.id.password2, "Nuova12", R.id.nome, "Luca",
                R.id.cognome, "Verdi", R.id.luogonascita, "Verona", R.id.indirizzo, "Via Roma", R.id.civico, "5", R.id.cap, "37100",
                R.id.citta, "Verona");
        tap(form, R.id.sesso);
        // The sex field opens a list alert. Item 0 is picked, which the record later holds as M
        // and the edit form shows as Maschio.
        shadowOf(alert()).clickOnItem(0);
        tap(form, R.id.datanascita);
        // DatePickerDialog is an AlertDialog, so alert() finds it. Months count from zero, so
        // month 4 shows as 05 in the field and in the held record.
        DatePickerDialog picker = (DatePickerDialog) alert();
        picker.updateDate(1990, 4, 20);
        // Confirmed with the positive button, unlike answer(), which clicks the negative one.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(form, R.id.provincia);
        // The row to click is the index of VR in provinceValues, so the list shown must follow
        // that array's order.
        shadowOf(alert()).clickOnItem(Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.provinceValues)).indexOf("VR"));
        // The first consent box is ticked and the two radio choices are set; the registration test
        // expects cons_indmer 1 and cons_procom 0 in the held record.
        tap(form, R.id.cons1check);
        tap(form, R.id.radio2ok);
        tap(form, R.id.radio3ko);
    }

    static String shown(RegistratiFragment form, int id) {
        return ((TextView) form.getView().findViewById(id)).getText().toString();
    }

    static JSONObject user(String email) throws Exception {
        // new JSONObject throws on the empty reply given for an unknown address, so tests
        // expecting no account call control directly.
        return new JSONObject(control("user?email=" + email));
    }

    @Test
    public void registrationCreatesTheAccountAndSendsTheActivationMail() throws Exception {
        MainActivity main = webtic();
        RegistratiFragment form = registration(main);
        fill(form, LUCA);
        // The field shows day-month-year while the record below holds year-month-day; nazione is
        // filled in without the test typing it.
        assertEquals("20-05-1990", shown(form, R.id.datanascita));
        assertEquals("Italia", shown(form, R.id.nazione));
        tap(form, R.id.registratiBtn);
        assertEquals(str(R.string.RegMsg0), answer());
        on(main, LoginFragment.class);

        JSONObject u = user(LUCA);
        // stato is 0 right after registration; the disable test expects 2 afterwards.
        String[][] held = {{"stato", "0"}, {"nome", "Luca"}, {"sesso", "M"}, {"datanascita", "19900520"}, {"provincia", "VR"},
                {"nazione", "IT"}, {"pwd", "Nuova12"}, {"cons_indmer", "1"}, {"cons_procom", "0"}};
        for (String[] kv : held) assertEquals(kv[0], kv[1], u.getString(kv[0]));
        assertTrue(control("mail?to=" + LUCA).contains("wtid=activateAccount"));
    }

    @Test
    public void registrationChecksTheFormAndHandlesTheServersAnswers() throws Exception {
        MainActivity main = webtic();
        RegistratiFragment form = registration(main);
        fill(form, LUCA);
        // Each row is field, bad value, good value, expected alert. The good value is typed back
        // after each check, so only one fault is present at a time.
        Object[][] faults = {{R.id.email2, "altro@example.com", LUCA, R.string.RegEmail2}, {R.id.password2, "Altra12", "Nuova12", R.string.RegPass2},
                {R.id.password, "N", "Nuova12", R.string.RegPass}, {R.id.nome, " ", "Luca", R.string.RegNome}};
        for (Object[] f : faults) {
            type(form, f[0], f[1]);
            tap(form, R.id.registratiBtn);
            assertEquals(str((Integer) f[3]), answer());
            type(form, f[0], f[2]);
        }
        // Unticking the required consent blocks registration, and no record exists for the address
        // yet.
        tap(form, R.id.cons1check);
        tap(form, R.id.registratiBtn);
        assertEquals(str(R.string.RegCons1), answer());
        assertEquals("", control("user?email=" + LUCA));

        // With consent restored, MARIO's already active address gets RegMsg1 and the app goes back
        // to login, so registration() can open a fresh form.
        tap(form, R.id.cons1check);
        type(form, R.id.email, MARIO, R.id.email2, MARIO);
        tap(form, R.id.registratiBtn);
        assertEquals(str(R.string.RegMsg1), answer());
        form = registration(main);
        fill(form, ANNA);
        // Registering ANNA's still pending address sends the activation mail again.
        tap(form, R.id.registratiBtn);
        assertEquals(str(R.string.EmailAttivazione), answer());
        on(main, LoginFragment.class);
        assertTrue(control("mail?to=" + ANNA).contains("wtid=activateAccount"));
        // Neither existing account's password is replaced by the one typed in the form.
        assertEquals("Prova123", user(MARIO).getString("pwd"));
        assertEquals("Attesa1", user(ANNA).getString("pwd"));
    }

    @Test
    public void myWebticDisablesTheAccountAndLoginThenRefusesIt() throws Exception {
        MainActivity main = login(MARIO, "Prova123");
        page(main, "Mario Rossi");
        // Two alerts follow in order: the confirmation, accepted by answer()'s negative button,
        // then the result.
        tap(on(main, WebticFragment.class), R.id.trash);
        assertEquals(str(R.string.CancAccountMsg), answer());
        assertEquals(str(R.string.AccuDisableOk), answer());
        LoginFragment again = on(main, LoginFragment.class);
        assertEquals("2", user(MARIO).getString("stato"));

        type(again, R.id.login_username, MARIO, R.id.login_password, "Prova123");
        tap(again, R.id.login);
        // The disabled account is refused with the same message as a wrong password.
        assertEquals(str(R.string.ErrorLoginWrong), answer());
    }

    @Test
    public void editProfileIsPrefilledSavedAndShownOnMyWebtic() throws Exception {
        MainActivity main = login(MARIO, "Prova123");
        page(main, "Mario Rossi");
        tap(on(main, WebticFragment.class), R.id.modifica);
        RegistratiFragment form = on(main, RegistratiFragment.class);
        assertEquals(MARIO, shown(form, R.id.email));
        // The e-mail is shown but cannot be changed while editing.
        assertFalse(form.getView().findViewById(R.id.email).isEnabled());
        for (String[] kv : new String[][]{{"Mario", shown(form, R.id.nome)}, {"15-04-1980", shown(form, R.id.datanascita)},
                {"Verona", shown(form, R.id.provincia)}, {"Italia", shown(form, R.id.nazione)}, {"Maschio", shown(form, R.id.sesso)}})
            assertEquals(kv[0], kv[1]);

        // Only city and postal code change; saving must keep the other fields, such as the birth
        // date checked below.
        type(form, R.id.citta, "Legnago", R.id.cap, "37045");
        tap(form, R.id.registratiBtn);
        assertEquals(str(R.string.RegMod), answer());
        assertTrue(page(main, "Legnago").contains("37045"));
        JSONObject u = user(MARIO);
        assertEquals("Legnago", u.getString("citta"));
        assertEquals("19800415", u.getString("datanascita"));
    }
}
