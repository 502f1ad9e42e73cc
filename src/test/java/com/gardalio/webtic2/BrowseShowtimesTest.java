/*
 * Drives the app from the home screen through today's films and the cinema choice to one film's
 * showtimes, then checks the day sections, the show buttons and the dialog of purchase modes that
 * a show opens. The static helpers chain together: showtimes returns the showtimes fragment, shows
 * reads one day's buttons from it, tap clicks a button and waits for the alert it raises, and
 * items reads that alert's choices. Navigation and waiting come from BrowseFilmsTest's helpers,
 * and the chosen mode is read back from the app's state manager through state(). Each test opens
 * its own MainActivity, and the second test opens a fresh one between its two cinemas.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.gardalio.webtic2.BrowseFilmsTest.column;
import static com.gardalio.webtic2.BrowseFilmsTest.list;
import static com.gardalio.webtic2.BrowseFilmsTest.row;
import static com.gardalio.webtic2.BrowseFilmsTest.screen;
import static com.gardalio.webtic2.BrowseFilmsTest.state;
import static com.gardalio.webtic2.BrowseFilmsTest.subTab;
import static com.gardalio.webtic2.BrowseFilmsTest.tapChild;
import static com.gardalio.webtic2.BrowseFilmsTest.tapRow;
import static com.gardalio.webtic2.BrowseFilmsTest.text;
import static com.gardalio.webtic2.BrowseFilmsTest.until;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Showtimes: a film's shows at a cinema by date, and the ways to book or buy a show. */
@RunWith(RobolectricTestRunner.class)
public class BrowseShowtimesTest {

    /** From the start: Films today, the film, the cinema in the choice's list of all cinemas. */
    static OrariFragment showtimes(MainActivity main, String film, String cinema) throws Exception {
        // Reaches today's film list through the Films screen and its first sub-tab; tapRow then
        // picks the row whose name cell shows the film.
        ListView films = list(subTab(screen(main, FilmFragment.class), FilmOggiFragment.class), R.id.films_ListView);
        tapRow(films, R.id.cell_nome, film);
        // Tapping a film opens the cinema choice; the cinema is picked as a child of the
        // expandable sub-tab, not from a flat list.
        tapChild(subTab(screen(main, ScegliCinemaFragment.class), CinemaExpandableFragment.class), cinema);
        OrariFragment shows = screen(main, OrariFragment.class);
        // The returned list is not used here: the call only has to run before the fragment is
        // handed back.
        list(shows, R.id.orari_ListView);
        return shows;
    }

    /** The show buttons of day `section` of the showtimes. */
    static List<View> shows(OrariFragment f, int section) throws Exception {
        // Day rows come in the same order as the adapter's sections. The row at index `section`
        // holds its show buttons in cell_itemHolder, and the buttons are copied in child order, so
        // index 0 is the first time shown for that day.
        ViewGroup times = row(list(f, R.id.orari_ListView), section).findViewById(R.id.cell_itemHolder);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < times.getChildCount(); i++) out.add(times.getChildAt(i));
        return out;
    }

    static List<String> labels(List<View> views) {
        List<String> out = new ArrayList<>();
        // Every view is cast to TextView, so a non-text child would throw ClassCastException; the
        // labels keep the order of the views.
        for (View v : views) out.add(((TextView) v).getText().toString());
        return out;
    }

    static AlertDialog tap(View show) throws Exception {
        show.performClick();
        // The click posts its work, so the test waits until the most recent alert exists and is
        // showing before returning it.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> items(AlertDialog d) {
        List<String> out = new ArrayList<>();
        // The dialog's list items are turned into plain strings so they can be compared with
        // asList of resource strings.
        for (CharSequence c : shadowOf(d).getItems()) out.add(c.toString());
        return out;
    }

    /** Shows by date; a show offers the cinema's modes, logged out goes to login, logged in to the seat map. */
    @Test
    public void showtimesByDateOfferTheAllowedModesAndGoToLoginThenTheSeatMap() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        OrariFragment orari = showtimes(main, "Pianeta Rosso: Ritorno", "Regno Del Cinema Brescia");
        assertEquals("PIANETA ROSSO: RITORNO", text(orari.getView(), R.id.titolo));
        assertEquals("Regno Del Cinema Brescia", text(orari.getView(), R.id.cinema));

        // 7 days of shows (today's only if still to come), the last one 6 days from now
        ListView days = list(orari, R.id.orari_ListView);
        // There are 7 sections, or 6 when today has no show still to come, so either count is
        // accepted.
        int n = days.getAdapter().getCount();
        assertTrue(n == 6 || n == 7);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, 6);
        // Today plus 6 days, formatted with the JVM's default locale; the last section's label
        // must end with this text, so the month name has to match the app's own formatting.
        String lastDay = new SimpleDateFormat("dd MMMM yyyy").format(last.getTime());
        assertTrue(column(days, R.id.orari_section).get(n - 1).endsWith(lastDay));
        assertEquals(asList("16:30", "19:30", "22:30"), labels(shows(orari, n - 1)));

        // Brescia: no reservations, no Borsellino; sale and Cinecard
        AlertDialog modes = tap(shows(orari, n - 1).get(0));
        // Brescia offers exactly two modes, card sale first and Cinecard second; comparing with
        // getString keeps the test independent of the resource language.
        assertEquals(asList(main.getString(R.string.AcquistaCC), main.getString(R.string.AcquistaCinecard)), items(modes));
        // Item 0 is the card sale. While logged out it leads to the login screen, and the mode is
        // already stored as "acquista" before the login happens.
        shadowOf(modes).clickOnItem(0);
        LoginFragment login = screen(main, LoginFragment.class);
        assertEquals("acquista", state().getAcquistaprenota());

        ((TextView) login.getView().findViewById(R.id.login_username)).setText("mario.rossi@example.com");
        ((TextView) login.getView().findViewById(R.id.login_password)).setText("Prova123");
        // After a login the flow continues straight to the seat map, with no further choice.
        login.getView().findViewById(R.id.login).performClick();
        screen(main, MappaFragment.class);

        main.onBackPressed();
        // The fragment is looked up again after going back instead of reusing the old reference,
        // whose views may no longer be the ones shown.
        orari = screen(main, OrariFragment.class);
        // Second show of the same day, second item (Cinecard). The user is now logged in, so the
        // seat map opens at once and the state records "cinecard".
        shadowOf(tap(shows(orari, n - 1).get(1))).clickOnItem(1);
        screen(main, MappaFragment.class);
        assertEquals("cinecard", state().getAcquistaprenota());
    }

    /** The modes follow the cinema's info, the show's flags and the Borsellino parameters; none: the message. */
    @Test
    public void modesFollowCinemaShowAndBorsellinoAndNoModeGivesTheMessage() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        OrariFragment orari = showtimes(main, "Pianeta Rosso: Ritorno", "Regno Del Cinema Verona");
        // Index of the last day section, which is the same whether or not today is listed.
        int last = list(orari, R.id.orari_ListView).getAdapter().getCount() - 1;
        // Verona offers all four modes, in this order: reservation, card sale, Cinecard,
        // Borsellino.
        assertEquals(asList(main.getString(R.string.Prenota), main.getString(R.string.AcquistaCC),
                main.getString(R.string.AcquistaCinecard), main.getString(R.string.AcquistaBorsellino)),
                items(tap(shows(orari, last).get(0))));
        // Offering Borsellino goes together with the state's Borsellino parameters holding
        // "enabled" = "1".
        assertEquals("1", state().getParametriBorsellino().get("enabled"));

        main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        // A film sold at the box office only: its first show of the first day opens an alert that
        // has a message instead of items.
        orari = showtimes(main, "Vento di lago", "Regno Del Cinema Verona"); // sold at the box office only
        AlertDialog none = tap(shows(orari, 0).get(0));
        assertEquals(main.getString(R.string.NoAcquistaPrenota), shadowOf(none).getMessage().toString());
    }
}
