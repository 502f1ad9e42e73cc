package com.gardalio.webtic2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MapCustom;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The seat map of a show (MappaFragment drawing MapCustom), reached as a user does: Cinema tab,
 *  a cinema, a film, a show time, the mode, the login. Also the steps the Seats and Bookings tests share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SeatsMapTest {

    static final int GREY = 0xFF9E9E9E, AMBER = 0xFFFFC107; // taken, selected (res/values/drawables.xml)

    // ---- shared steps ------------------------------------------------------------------------------------

    static void until(Callable<Boolean> c) throws Exception {
        StubServers.waitFor(c);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Waits until the text is shown under root, then taps it (its clickable row, button or list item). */
    static void tap(View root, String text) throws Exception {
        View[] v = new View[1];
        try {
            until(() -> (v[0] = find(root, text)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + text + " in\n" + StartAppTest.texts(root));
        }
        for (View c = v[0]; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                break;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int p = list.getPositionForView(c);
                list.performItemClick(c, p, list.getItemIdAtPosition(p));
                break;
            }
        }
        until(() -> true);
    }

    static View root(MainActivity main) {
        return main.findViewById(android.R.id.content);
    }

    /** Waits for the calls the app shows a progress dialog for. */
    static void settle() throws Exception {
        until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
            return true;
        });
    }

    /** The dialog on top, once no progress dialog is shown. */
    static Dialog dialog() throws Exception {
        settle();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() throws Exception {
        return StartAppTest.texts(dialog().getWindow().getDecorView());
    }

    static void tapDialog(String text) throws Exception {
        tap(dialog().getWindow().getDecorView(), text);
    }

    static MyStateManager state(MainActivity main) {
        return ((DataManager) main.getApplication()).getStateManager();
    }

    /** Fills LoginFragment's form with the stand-in's user and taps "Accedi". */
    static void login(MainActivity main) throws Exception {
        until(() -> StartAppTest.screen(main) instanceof LoginFragment);
        ((TextView) main.findViewById(R.id.login_username)).setText("mario.rossi@example.com");
        ((TextView) main.findViewById(R.id.login_password)).setText("Prova123");
        main.findViewById(R.id.login).performClick();
        until(() -> state(main).getIsLogged());
    }

    /** From the launcher: Cinema tab, province VR, the cinema, the film, the first show of the second day listed
     *  (always open for reservations), the mode (a string id of OrariFragment's dialog), the login: the map. */
    static MainActivity openShow(String cinema, String film, int mode) throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema);
        tap(root(main), "Vr");
        tap(root(main), cinema);
        tap(root(main), film);
        ListView days = main.findViewById(R.id.orari_ListView);
        until(() -> days.getChildCount() > 1);
        ((ViewGroup) days.getChildAt(1).findViewById(R.id.cell_itemHolder)).getChildAt(0).performClick();
        tapDialog(main.getString(mode));
        login(main);
        until(() -> StartAppTest.screen(main) instanceof MappaFragment && state(main).getCurMap() != null);
        return main;
    }

    /** A seat as the map shows it: where it is drawn, its colour, and the map data the app received. */
    static final class Seat {
        HashMap<String, String> data;
        String sector;
        float x, y;
        int color;

        String id() {
            return data.get("idposto");
        }

        int row() {
            return Integer.parseInt(data.get("fila"));
        }

        int col() {
            return Integer.parseInt(data.get("colonna"));
        }

        boolean plain() {
            return data.get("tipologia").equals("NORMALE");
        }

        boolean taken() {
            return (color & 0xFFFFFF) == (GREY & 0xFFFFFF);
        }

        boolean greyedOut() {
            return (color >>> 24) < 255;
        }
    }

    /** A canvas that keeps the rectangles drawn on it, in the window's coordinates (the seats are colours). */
    static final class Recorder extends Canvas {
        final List<float[]> rects = new ArrayList<>();
        final ArrayDeque<float[]> saved = new ArrayDeque<>();
        final float[] m = {0, 0, 1, 1};

        Recorder() {
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public int save() {
            saved.push(m.clone());
            return super.save();
        }

        @Override
        public void restore() {
            System.arraycopy(saved.pop(), 0, m, 0, 4);
            super.restore();
        }

        @Override
        public void translate(float dx, float dy) {
            m[0] += dx * m[2];
            m[1] += dy * m[3];
        }

        @Override
        public void scale(float sx, float sy) {
            m[2] *= sx;
            m[3] *= sy;
        }

        @Override
        public void drawRect(Rect r, Paint p) {
            rects.add(new float[]{m[0] + r.exactCenterX() * m[2], m[1] + r.exactCenterY() * m[3], p.getColor()});
        }
    }

    /** Draws the map as the screen does (a frame, then the one its invalidate() asks for) and returns its seats. */
    @SuppressWarnings("unchecked")
    static List<Seat> seats(MainActivity main) {
        MapCustom map = main.findViewById(R.id.mappa);
        map.draw(new Recorder());
        Recorder frame = new Recorder();
        map.draw(frame);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        List<Seat> out = new ArrayList<>();
        for (HashMap<String, Object> sec : (List<HashMap<String, Object>>) state(main).getCurMap().get("settori")) {
            for (HashMap<String, String> p : (List<HashMap<String, String>>) sec.get("posti")) {
                Seat s = new Seat();
                s.data = p;
                s.sector = ((HashMap<String, String>) sec.get("attributes")).get("nome");
                float[] r = frame.rects.get(out.size());
                s.x = at[0] + r[0];
                s.y = at[1] + r[1];
                s.color = (int) (long) r[2];
                out.add(s);
            }
        }
        assertEquals("one drawn rectangle a seat", out.size(), frame.rects.size());
        return out;
    }

    static Seat seat(MainActivity main, String id) {
        for (Seat s : seats(main)) if (s.id().equals(id)) return s;
        throw new AssertionError("no seat " + id);
    }

    /** A finger on the seat: down and up at the centre of where it is drawn. */
    static void touch(MainActivity main, Seat s) throws Exception {
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.x, s.y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, s.x, s.y, 0));
        settle();
    }

    static String message() throws Exception {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String shown(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Two free plain seats side by side that the map's rules accept as the first two picks: in a row with no
     *  taken seat, or the first next to a taken one. */
    static Seat[] pair(List<Seat> seats, String sector) {
        for (Seat a : seats) {
            if (!a.sector.equals(sector) || !a.plain() || a.taken()) continue;
            Seat b = at(seats, a.row(), a.col() + 1), left = at(seats, a.row(), a.col() - 1);
            if (b == null || !b.plain() || b.taken()) continue;
            boolean rowFree = true;
            for (Seat s : seats) if (s.row() == a.row() && s.taken()) rowFree = false;
            if (rowFree || (left != null && left.taken())) return new Seat[]{a, b};
        }
        throw new AssertionError("no free pair in " + sector);
    }

    /** Answers what the map asks after a tap: "Prosegui" to a warning, the first tariff ("Intero") of a list. */
    static void answer(Dialog before) throws Exception {
        until(() -> true);
        for (int i = 0; i < 2; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || d == before || !d.isShowing()) return;
            String t = StartAppTest.texts(d.getWindow().getDecorView());
            tapDialog(t.contains("Prosegui") ? "Prosegui" : "Intero");
            before = d;
        }
    }

    /** A call to the stand-in's back office as another client makes it (form POST with Basic credentials). */
    static String backOffice(String op, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/" + op).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic dXNlcjpwYXNz");
        c.setRequestProperty("Content-Type", form.startsWith("<") ? "text/xml" : "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The seats the stand-in gives as taken to anyone asking for the show's map. */
    static List<String> takenForOthers(String cinema, String event) throws Exception {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("idposto=\"(\\w+)\"[^>]*status=\"1\"")
                .matcher(backOffice("_getMappaPerformanceIPH", "idcinema=" + cinema + "&icodevento=" + event));
        while (m.find()) out.add(m.group(1));
        return out;
    }

    static Seat at(List<Seat> seats, int row, int col) {
        for (Seat s : seats) if (s.row() == row && s.col() == col) return s;
        return null;
    }

    @Test
    public void mapShowsTheHallAndTapsChooseSeatsWithTheirTariffs() throws Exception {
        MainActivity main = openShow("Regno Del Cinema Verona", "L'isola dei gabbiani", R.string.Prenota);
        assertEquals("L'ISOLA DEI GABBIANI", shown(main, R.id.titolo_value));

        // SALA 2 ("piccola"): PLATEA 6 x 12 and VIP 2 x 12, taken seats grey, free ones in their sector's colour
        List<Seat> seats = seats(main);
        assertEquals(96, seats.size());
        int taken = 0;
        for (Seat s : seats) {
            boolean sold = s.data.get("status").equals("1");
            taken += sold ? 1 : 0;
            if (s.plain()) assertEquals(s.id(), sold ? GREY : s.sector.equals("PLATEA") ? 0xFF43A047 : 0xFF1E88E5, s.color);
        }
        assertTrue(taken > 0 && taken < 96);

        // a taken seat: nothing happens
        for (Seat s : seats) if (s.taken()) {
            touch(main, s);
            break;
        }
        assertEquals("", shown(main, R.id.posti_value));

        // a free seat: its two tariffs to choose from, the total follows
        Seat[] two = pair(seats, "PLATEA");
        touch(main, two[0]);
        assertTrue(dialogText().contains(main.getString(R.string.ScegliTariffa)));
        tapDialog("Ridotto");
        assertEquals("7,00 €", shown(main, R.id.prezzo_value));
        assertEquals(AMBER, seat(main, two[0].id()).color);

        // a seat away from it would leave a gap: refused
        for (Seat s : seats) if (s.plain() && !s.taken() && Math.abs(s.row() - two[0].row()) > 1) {
            touch(main, s);
            break;
        }
        assertEquals(main.getString(R.string.PostiAdiacenti), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        tapDialog(main.getString(R.string.Ok));

        touch(main, two[1]);
        tapDialog("Intero");
        assertEquals("16,00 €", shown(main, R.id.prezzo_value));
        assertEquals(two[0].id() + " - " + two[1].id(), shown(main, R.id.posti_value));
        touch(main, two[1]);
        assertEquals("7,00 €", shown(main, R.id.prezzo_value));
        assertEquals(two[0].id(), shown(main, R.id.posti_value));

        // conferma goes on by the mode chosen at the show: the reservation
        main.findViewById(R.id.conferma).performClick();
        until(() -> StartAppTest.screen(main) instanceof PrenotaFragment);
    }

    // ---- the rules the map rests on ---------------------------------------------------------------------

    @Test
    public void reservedSeatIsRefusedWheelchairSeatWarnsAndEightSeatsAtMost() throws Exception {
        MainActivity main = openShow("Regno Del Cinema Verona", "L'isola dei gabbiani", R.string.Prenota);
        touch(main, seat(main, "A12"));
        assertEquals(main.getString(R.string.PostoRiservato), message());
        tapDialog(main.getString(R.string.Ok));
        assertEquals("", shown(main, R.id.posti_value));

        // the wheelchair seat F1 (a warning, then its tariff) and the free seats after it, one by one
        List<Seat> next = new ArrayList<>();
        for (Seat s : seats(main)) if ((s.id().equals("F1") || !next.isEmpty()) && s.data.get("status").equals("0")) next.add(s);
        touch(main, next.get(0));
        assertEquals(main.getString(R.string.DisabileWarning), message());
        answer(null);
        for (int i = 1; i < 8; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            touch(main, next.get(i));
            answer(before);
        }
        String eight = shown(main, R.id.posti_value), price = shown(main, R.id.prezzo_value);
        assertEquals(8, eight.split(" - ").length);
        Dialog before = ShadowDialog.getLatestDialog();
        touch(main, next.get(8));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertEquals(eight, shown(main, R.id.posti_value));
        assertEquals(price, shown(main, R.id.prezzo_value));
    }

    @Test
    public void withSocialDistancingTheServerChecksEachTapAndOnlySuggestedSeatsAreLeft() throws Exception {
        MainActivity main = openShow("Multisala Lago", "3 giorni a Sirmione", R.string.Prenota);
        List<Seat> seats = seats(main);
        Seat near = null, a = null, b = null;
        for (Seat s : seats) {
            if (!s.plain() || s.taken() || !s.sector.equals("PLATEA")) continue;
            Seat l = at(seats, s.row(), s.col() - 1), r = at(seats, s.row(), s.col() + 1);
            Seat rr = r == null ? null : at(seats, s.row(), s.col() + 2);
            if (near == null && ((l != null && l.taken()) || (r != null && r.taken()))) near = s;
            if (a == null && (l == null || !l.taken()) && r != null && r.plain() && !r.taken() && (rr == null || !rr.taken())) {
                a = s;
                b = r;
            }
        }

        // next to a seat taken by others: the server says no
        touch(main, near);
        assertTrue(message().startsWith("Distanziamento: il posto " + near.id()));
        tapDialog(main.getString(R.string.Ok));

        // a seat with room around it: taken, and the seats away from it are greyed out
        touch(main, a);
        tapDialog("Intero");
        assertEquals(a.id(), shown(main, R.id.posti_value));
        Seat away = null;
        for (Seat s : seats(main)) {
            if (s.id().equals(b.id())) assertTrue(!s.greyedOut());
            else if (!s.id().equals(a.id()) && (s.row() != a.row() || Math.abs(s.col() - a.col()) > 1)) {
                assertTrue(s.id(), s.greyedOut());
                if (!s.taken()) away = s;
            }
        }
        touch(main, away);
        assertEquals(a.id(), shown(main, R.id.posti_value));
        touch(main, seat(main, b.id()));
        tapDialog("Intero");
        assertEquals(a.id() + " - " + b.id(), shown(main, R.id.posti_value));
        assertEquals("18,00 €", shown(main, R.id.prezzo_value));

        // leaving a seat is checked too: the other stays, the total follows
        touch(main, seat(main, b.id()));
        assertEquals(a.id(), shown(main, R.id.posti_value));
        assertEquals("9,00 €", shown(main, R.id.prezzo_value));
    }

    /** A tap on the map before its seats have come leaves the taps after it working. */
    @Test
    public void aTapBeforeTheSeatsHaveComeLeavesLaterTapsWorking() {
        MapCustom map = new MapCustom(RuntimeEnvironment.getApplication());
        List<SeatMap> chosen = new ArrayList<>();
        map.setCallback(chosen::add);
        map.layout(0, 0, 100, 100);
        Runnable tap = () -> {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 10, 10, 0));
        };
        tap.run();
        SeatMap seat = new SeatMap();
        HashMap<String, String> place = new HashMap<>();
        place.put("fila", "1");
        place.put("colonna", "1");
        seat.setPosto(place);
        seat.setStatus("0");
        seat.setImage(new ColorDrawable(AMBER));
        map.setMappa(new ArrayList<>(asList(seat)), 1, 1);
        map.draw(new Recorder());
        tap.run();
        assertEquals(asList(seat), chosen);
    }
}
