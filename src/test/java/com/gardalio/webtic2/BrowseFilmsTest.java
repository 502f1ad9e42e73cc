package com.gardalio.webtic2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Films: films today, films A-Z, the film card, the choice of a cinema for a film. */
@RunWith(RobolectricTestRunner.class)
public class BrowseFilmsTest {

    // ---- shared by the Browse*Test classes -------------------------------------------------------

    /** Idles the main looper until the condition holds (the app's calls run in the background). */
    static void until(Callable<Boolean> condition) throws Exception {
        StubServers.waitFor(condition);
    }

    /** The screen shown in the current bottom tab, once it is of this class. */
    static <T extends Fragment> T screen(MainActivity main, Class<T> type) throws Exception {
        until(() -> type.isInstance(StartAppTest.screen(main)));
        return type.cast(StartAppTest.screen(main));
    }

    /** The fragment shown in a screen's own sub-tabs (FragmentTabHost), once it is of this class. */
    static <T extends Fragment> T subTab(Fragment parent, Class<T> type) throws Exception {
        Callable<Fragment> shown = () -> {
            Fragment top = null;
            for (Fragment f : parent.getChildFragmentManager().getFragments()) if (f.isVisible()) top = f;
            return top;
        };
        until(() -> type.isInstance(shown.call()));
        return type.cast(shown.call());
    }

    /** Taps sub-tab i of a screen and returns what it shows (under Robolectric the tab host takes the tap). */
    static <T extends Fragment> T tapTab(Fragment parent, int i, Class<T> type) throws Exception {
        ((TabHost) parent.getView().findViewById(android.R.id.tabhost)).setCurrentTab(i);
        return subTab(parent, type);
    }

    /** A list of a screen, once it has rows. */
    static ListView list(Fragment f, int id) throws Exception {
        ListView list = f.getView().findViewById(id);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** A row of a list as the list draws it (its own click listeners included). */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of view `id` in each row of a list. */
    static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(text(row(list, i), id));
        return out;
    }

    /** An expandable list's groups and their children's names ("Group: name, name"), once loaded. */
    static List<String> groups(Fragment f) throws Exception {
        ExpandableListView list = f.getView().findViewById(R.id.cinema_ListView);
        until(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder s = new StringBuilder(text(a.getGroupView(g, false, null, list), R.id.cell_text) + ":");
            for (int c = 0; c < a.getChildrenCount(g); c++)
                s.append(c == 0 ? " " : ", ").append(text(a.getChildView(g, c, false, null, list), R.id.cell_nome));
            out.add(s.toString());
        }
        return out;
    }

    /** Taps the child named so in an expandable list of cinemas (its group expanded first). */
    static void tapChild(Fragment f, String name) throws Exception {
        groups(f);
        ExpandableListView list = f.getView().findViewById(R.id.cinema_ListView);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View child = a.getChildView(g, c, false, null, list);
                if (text(child, R.id.cell_nome).equals(name)) {
                    list.expandGroup(g);
                    child.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no cinema " + name + " in " + groups(f));
    }

    /** Taps the row of a list whose view `id` shows this text. */
    static void tapRow(ListView list, int id, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (shown.equals(text(row, id))) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + shown + " in " + column(list, id));
    }

    static String text(View root, int id) {
        View v = root.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    static MyStateManager state() {
        return ((DataManager) RuntimeEnvironment.getApplication()).getStateManager();
    }

    /** A cinema kept among the favourites by an earlier session. */
    static void favourite(String id, String name) {
        HashMap<String, String> c = new HashMap<>();
        c.put("id_cinema", id);
        c.put("cinema", name);
        state().addPreferiti(RuntimeEnvironment.getApplication(), c);
    }

    @After
    public void dropHostMap() throws Exception {
        BrowseCinemasTest.HostMap.uninstall();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    /** Today's films only (506 starts in 4 days), sorted, with length; a tap goes on to the cinemas. */
    @Test
    public void filmsTodayListsTodaysFilmsSortedAndATapChoosesACinema() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        FilmOggiFragment today = subTab(screen(main, FilmFragment.class), FilmOggiFragment.class);
        ListView list = list(today, R.id.films_ListView);
        assertEquals(asList("3 giorni a Sirmione", "Gatti in fuga", "Il segreto del faro", "L'isola dei gabbiani",
                "Pianeta Rosso: Ritorno", "Vento di lago"), column(list, R.id.cell_nome));
        assertEquals("Durata: 88 min", column(list, R.id.cell_durata).get(1));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.cell_image).getVisibility());

        tapRow(list, R.id.cell_nome, "Gatti in fuga");
        ScegliCinemaFragment choose = screen(main, ScegliCinemaFragment.class);
        assertEquals("GATTI IN FUGA", text(choose.getView(), R.id.titolo));
    }

    /** All films in sections by first letter; the side index jumps to a letter. */
    @Test
    public void filmsAZHasLetterSectionsAndTheIndexJumpsToALetter() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_tuttifilm);
        FilmAZFragment az = subTab(screen(main, FilmFragment.class), FilmAZFragment.class);
        ListView list = list(az, R.id.films_ListView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            shown.add(row.findViewById(R.id.cell_nome) != null ? text(row, R.id.cell_nome) : "[" + text(row, R.id.cell_section) + "]");
        }
        assertEquals(asList("[#]", "3 giorni a Sirmione", "[G]", "Gatti in fuga", "[I]", "Il segreto del faro",
                "[L]", "L'isola dei gabbiani", "[P]", "Pianeta Rosso: Ritorno", "[U]", "Ultima fermata: Brennero",
                "[V]", "Vento di lago"), shown);

        ViewGroup index = az.getView().findViewById(R.id.indexer_layout);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < index.getChildCount(); i++) letters.add(((TextView) index.getChildAt(i)).getText().toString());
        assertEquals(asList("#", "G", "I", "L", "P", "U", "V"), letters);
        index.getChildAt(letters.indexOf("U")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list's next frame
        assertEquals("Ultima fermata: Brennero", text(list.getChildAt(0), R.id.cell_nome));
        index.getChildAt(letters.indexOf("#")).performClick(); // titles not beginning with a letter
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("3 giorni a Sirmione", text(list.getChildAt(0), R.id.cell_nome));
    }

    /** The film card shows the film's details, plays its trailer and goes on to the cinemas. */
    @Test
    public void filmCardShowsTheFilmPlaysItsTrailerAndGoesOnToTheCinemas() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        ListView list = list(subTab(screen(main, FilmFragment.class), FilmOggiFragment.class), R.id.films_ListView);
        row(list, 3).findViewById(R.id.cell_scheda).performClick();
        SchedaFilmFragment card = screen(main, SchedaFilmFragment.class);
        View v = card.getView();
        assertEquals("L'ISOLA DEI GABBIANI", text(v, R.id.titolo));
        assertEquals("Durata: 112 min", text(v, R.id.cell_durata));
        assertTrue(text(v, R.id.descr).startsWith("Un guardiano del faro"));

        v.findViewById(R.id.trailer).performClick();
        Intent played = assertTrailer(main, "https://mobile.cinema-tickets.example/mobile/trailers/501.mp4");
        // the trailer screen left and come back to: its player is resumed
        TrailerActivity trailer = Robolectric.buildActivity(TrailerActivity.class, played).setup().pause().resume().get();
        assertTrue(shadowOf((WebView) trailer.findViewById(R.id.webview)).wasOnResumeCalled());

        assertEquals("SCEGLI IL CINEMA", text(v, R.id.cell_orari));
        v.findViewById(R.id.cell_orari).performClick();
        assertEquals("L'ISOLA DEI GABBIANI", text(screen(main, ScegliCinemaFragment.class).getView(), R.id.titolo));

        // a film with no trailer link: its info's idFilmprovider finds the trailer in the preview feed
        main.onBackPressed();
        main.onBackPressed();
        list = list(subTab(screen(main, FilmFragment.class), FilmOggiFragment.class), R.id.films_ListView);
        row(list, column(list, R.id.cell_nome).indexOf("Il segreto del faro")).findViewById(R.id.cell_scheda).performClick();
        View feedCard = screen(main, SchedaFilmFragment.class).getView();
        until(() -> feedCard.findViewById(R.id.trailer).getVisibility() == View.VISIBLE);
        feedCard.findViewById(R.id.trailer).performClick();
        assertTrailer(main, "http://it.feed.previewnetworks.com/media/61482/il-segreto-del-faro.mp4");
    }

    static Intent assertTrailer(Activity main, String url) {
        Intent trailer = shadowOf(main).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        assertEquals(url, trailer.getStringExtra("url"));
        return trailer;
    }

    /** Each tab of the cinema choice lists only the cinemas showing the film; a tap opens its showtimes. */
    @Test
    public void chooseACinemaListsOnlyCinemasShowingTheFilm() throws Exception {
        BrowseCinemasTest.HostMap host = new BrowseCinemasTest.HostMap().install();
        favourite("1301", "Cinema Sommolago");
        favourite("1201", "Regno del Cinema Brescia");
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        ListView films = list(subTab(screen(main, FilmFragment.class), FilmOggiFragment.class), R.id.films_ListView);
        tapRow(films, R.id.cell_nome, "L'isola dei gabbiani");
        ScegliCinemaFragment choose = screen(main, ScegliCinemaFragment.class);

        CinemaPreferitiFragment favourites = subTab(choose, CinemaPreferitiFragment.class);
        assertEquals(asList("Cinema Sommolago"), column(list(favourites, R.id.cinema_ListView), R.id.cell_nome));

        tapTab(choose, 2, CinemaLocalizzaFragment.class);
        host.loaded();
        until(() -> host.markers.size() == 2);
        assertEquals(asList("Cinema Sommolago", "Regno Del Cinema Verona"), BrowseCinemasTest.titles(host.markers));

        CinemaExpandableFragment all = tapTab(choose, 1, CinemaExpandableFragment.class);
        assertEquals(asList("Tn: Cinema Sommolago", "Vr: Regno Del Cinema Verona"), groups(all));

        choose.getView().findViewById(R.id.trailer).performClick();
        assertTrailer(main, "https://mobile.cinema-tickets.example/mobile/trailers/501.mp4");

        tapChild(all, "Regno Del Cinema Verona");
        OrariFragment shows = screen(main, OrariFragment.class);
        assertEquals("1101", state().getCurCinema().get("id_cinema"));
        assertEquals("Regno Del Cinema Verona", text(shows.getView(), R.id.cinema));
    }
}
