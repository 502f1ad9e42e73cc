/*
 * Walks a user from the home screen to the card purchase screen and checks the results both in the
 * app and in the seat and booking services, reached over HTTP. The static main is set by
 * toPurchase, and every helper that reads the current screen depends on it being set first.
 * Waiting is done by polling: each pass runs the main looper for 20 ms, then looks for a view or
 * dialog, and when a wait fails the error reports what is on screen. Seats are chosen from the
 * map's private seat list and tapped by sending touch events at the seat's position.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MapCustom;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying with the in-app card form (cinema 1301, circuit SSB), and leaving a purchase screen.
 *  The helpers here take a user from the start to a purchase screen and read the stand-in's state; the other
 *  Purchase*Test classes use them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCardTest {

    static View find(View v, Predicate<View> p) {
        // Depth-first search of visible views only; a hidden view is skipped together with its
        // whole subtree, and the first match in child order is returned.
        if (v == null || !v.isShown()) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Shared by all helpers and by the other Purchase*Test classes; toPurchase sets it, so it must
     * run before any helper that reads the screen.
     */
    static MainActivity main;

    /** Waits until the screen on top shows a view matching p. */
    static View await(Predicate<View> p) throws Exception {
        View[] found = {null};
        try {
            // The result comes back through the one-element array, because a lambda cannot assign
            // to a local variable.
            waitScrolling(p, found);
        } catch (AssertionError e) {
            // The failure message lists the texts of the current screen, which shows where the
            // flow stopped.
            throw new AssertionError("not shown; the screen shows:\n" + StartAppTest.texts(shown(main)), e);
        }
        return found[0];
    }

    private static void waitScrolling(Predicate<View> p, View[] found) throws Exception {
        StubServers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Fragment f = StartAppTest.screen(main);
            // If there is no screen yet this returns false and the wait goes on; otherwise a match
            // ends the wait.
            if (f == null || (found[0] = find(f.getView(), p)) != null) return found[0] != null;
            View list = find(f.getView(), v -> v instanceof AbsListView);            // not there: scroll down, as a user would
            // Scrolls the first visible list by half its height, so rows further down appear on
            // later passes.
            if (list != null) ((AbsListView) list).scrollListBy(list.getHeight() / 2);
            return false;
        });
    }

    static View text(String s) throws Exception {
        // The whole text must match, ignoring case only; a view that merely contains the text does
        // not count.
        return await(x -> x instanceof TextView && ((TextView) x).getText().toString().equalsIgnoreCase(s));
    }

    /** Taps the view showing this text, or the row that holds it. */
    static void tap(String s) throws Exception {
        View v = text(s);
        while (!v.isClickable() && !(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        if (v.isClickable()) v.performClick();
        else {
            AbsListView list = (AbsListView) v.getParent();
            // A row is clicked through performItemClick with its adapter position, so the list's
            // item click listener runs as it would for a real tap.
            list.performItemClick(v, list.getPositionForView(v), 0);
        }
    }

    static View shown(MainActivity main) {
        return StartAppTest.screen(main).getView();
    }

    /** Waits for an alert (not a progress dialog) and returns it. */
    static AlertDialog dialog() throws Exception {
        AlertDialog[] d = {null};
        try {
            waitDialog(d);
        } catch (AssertionError e) {
            Dialog last = ShadowDialog.getLatestDialog();
            // Reports the last dialog, whether it is showing and its texts, along with the
            // screen's texts.
            throw new AssertionError("no alert; last dialog " + last + (last == null ? "" : " " + last.isShowing() + " "
                    + StartAppTest.texts(last.getWindow().getDecorView())) + "; the screen shows:\n" + StartAppTest.texts(shown(main)), e);
        }
        return d[0];
    }

    private static void waitDialog(AlertDialog[] d) throws Exception {
        StubServers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Cleared on every pass, so only dialogs showing right now count; the last showing
            // alert in the shown list wins.
            d[0] = null;
            for (Dialog x : ShadowDialog.getShownDialogs())
                if (x instanceof AlertDialog && !(x instanceof ProgressDialog) && x.isShowing()) d[0] = (AlertDialog) x;
            return d[0] != null;
        });
    }

    static void choose(String item) throws Exception {
        AlertDialog d = dialog();
        // Clicks the item whose label equals the given text, by its index in the alert's items.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become unchecked, so this can be called inside lambdas such as the
            // predicate of await.
            throw new IllegalStateException(e);
        }
    }

    /** Taps a free seat of the map that the hall's rules let a user take first; returns its id. */
    @SuppressWarnings("unchecked")
    static String tapSeat(boolean distancing) throws Exception {
        // Waits until the map's private seat list is set, not just until the view exists.
        MapCustom map = (MapCustom) await(v -> v instanceof MapCustom && field(v, "mappa") != null);
        // Robolectric does no draw pass, so the map is drawn once into an off-screen bitmap of its
        // own size before the seat rectangles are used.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        List<SeatMap> seats = (List<SeatMap>) field(map, "mappa");
        SeatMap pick = null;
        for (SeatMap s : seats) {
            // Only free ("0") seats of type NORMALE are candidates.
            if (!"0".equals(s.getStatus()) || !"NORMALE".equals(s.getPosto().get("tipologia"))) continue;
            String row = s.getPosto().get("fila");
            int col = Integer.parseInt(s.getPosto().get("colonna"));
            // rowFree counts every seat of the row, the candidate included; the neighbour flags
            // look only at seats one column away.
            boolean rowFree = true, nearTaken = false, nearFree = true;
            for (SeatMap o : seats) {
                if (!o.getPosto().get("fila").equals(row)) continue;
                boolean taken = !"0".equals(o.getStatus());
                rowFree &= !taken;
                if (Math.abs(Integer.parseInt(o.getPosto().get("colonna")) - col) == 1) {
                    nearTaken |= taken;
                    nearFree &= !taken;
                }
            }
            // A seat is taken if its row is empty, or else, with distancing, if no neighbour is
            // taken, and without distancing if some neighbour is taken. Example: row with column 2
            // taken; column 1 qualifies only when distancing is false, and column 4 only when it
            // is true.
            if (rowFree || (distancing ? nearFree : nearTaken)) {
                pick = s;
                break;
            }
        }
        // If no seat qualifies, pick is still null and this line throws NullPointerException.
        Rect r = pick.getRect();
        // The touch point is the seat rectangle's centre moved by the map's pan offset, mPosX and
        // mPosY.
        float x = r.exactCenterX() + (float) field(map, "mPosX"), y = r.exactCenterY() + (float) field(map, "mPosY");
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point 50 ms apart make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The returned id is what the tariff step and the callers look for on screen.
        return pick.getPosto().get("idposto");
    }

    static MyStateManager state() {
        return ((DataManager) main.getApplication()).getStateManager();
    }

    /** From the start, logged in on the way: cinema tab, the cinema, its first film's times, the first time, the
     *  purchase mode, the login, one seat tapped (first tariff) and "Conferma". Returns the seat's id. */
    static String toPurchase(String province, String cinema, int mode, boolean distancing) throws Exception {
        main = StartAppTest.openFromHome(R.id.cihome_cinema);
        tap(province);
        tap(cinema);
        tap("Orari");
        // The first button whose text looks like a time such as 20:30 is the first show.
        await(v -> v instanceof Button && ((TextView) v).getText().toString().matches("\\d\\d:\\d\\d")).performClick();
        choose(main.getString(mode));
        ((TextView) await(v -> v.getId() == R.id.login_username)).setText("mario.rossi@example.com");
        ((TextView) shown(main).findViewById(R.id.login_password)).setText("Prova123");
        // Logging in here continues straight to the seat map.
        shown(main).findViewById(R.id.login).performClick();
        String seat = tapSeat(distancing);
        // When several tariffs exist, an alert lists them and item 0 is picked; the wait ends when
        // the seat id shows as a text on screen.
        StubServers.waitFor(() -> {                                         // several tariffs: the first
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) shadowOf(d).clickOnItem(0);
            return find(shown(main), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(seat)) != null;
        });
        // Confirm opens the purchase screen for the selected mode.
        tap(main.getString(R.string.Conferma));
        return seat;
    }

    /** The seat's status as the stand-in's seat map shows it to everyone: "0" free, "1" held or sold. */
    static String seatStatus(String seat) throws Exception {
        // Reads the current cinema and event from the state manager, so it gives the status for
        // the show the app is on.
        String xml = call("https://mobile.boxoffice.example/mobile/WSC_Iphone.asmx/_getMappaPerformanceIPHST?idcinema="
                + state().getCurCinema().get("id_cinema") + "&icodevento=" + state().getCurEvento().get("iCodEvento") + "&reservation_type=3", null, null);
        // The seat's tag must have idposto before status, with no '>' between them; the assert
        // prints the whole reply when no match is found.
        Matcher m = Pattern.compile("idposto=\"" + seat + "\"[^>]*status=\"(\\d)\"").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }

    /** A call to the back office as any client makes it: GET, or POST of a form or of a SOAP operation. */
    static String call(String url, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Every call sends Basic credentials "test:test", Base64-encoded.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("test:test".getBytes()));
        if (body != null) {
            // setDoOutput makes HttpURLConnection send a POST; with a null body the request stays
            // a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // An error status makes getInputStream throw IOException, so callers only get a body from
        // a successful call.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    static String soap(String url, String op, String inner) throws Exception {
        // Wraps the operation and its parameters in a SOAP 1.1 envelope posted as text/xml.
        return call(url, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + op + ">" + inner + "</" + op + "></soap:Body></soap:Envelope>");
    }

    static void fill(int id, String value) {
        ((TextView) shown(main).findViewById(id)).setText(value);
    }

    /** Waits until no call of the app is running (each shows a progress dialog until it answers). */
    static void quiet() throws Exception {
        StubServers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Only the latest dialog is checked: the wait ends once it is not a showing progress
            // dialog.
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
        // One more run of the looper handles whatever the finished call posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok(AlertDialog d, String message) {
        assertEquals(message, shadowOf(d).getMessage().toString());
        // The negative button closes these message alerts.
        press(d, AlertDialog.BUTTON_NEGATIVE);
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs the work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(int id) {
        // Clicks a view of the current screen by its id.
        shown(main).findViewById(id).performClick();
    }

    @Test
    public void cardFormBuysTheSeats() throws Exception {
        String seat = toPurchase("Tn", "Cinema Sommolago", R.string.AcquistaCC, false);
        await(v -> v.getId() == R.id.numero);
        // Opening the purchase screen holds the seat, so its status turns to "1".
        StubServers.waitFor(() -> "1".equals(seatStatus(seat)));          // locked on opening
        // The circuit list is ready only after the hold, so the type field is clicked on every
        // pass until an alert appears.
        StubServers.waitFor(() -> {                                         // the list comes after the lock
            click(R.id.type);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog circuits = dialog();
        // Three circuits in this order; item 0 picks VISA.
        assertEquals("[VISA, MASTERCARD, AMERICAN EXPRESS]", Arrays.toString(shadowOf(circuits).getItems()));
        shadowOf(circuits).clickOnItem(0);
        // A short number with spaces and no expiry chosen makes the form refuse the purchase with
        // ErrorCCMissing.
        fill(R.id.numero, "4111 1111 111");
        fill(R.id.titolare, "Mario Rossi");
        fill(R.id.cvv2, "123");
        click(R.id.acquista);
        ok(dialog(), main.getString(R.string.ErrorCCMissing));
        fill(R.id.numero, "4111111111111111");
        click(R.id.expire);
        // Accepting the expiry picker's first value fills the expiry field.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(R.id.acquista);                                              // billing answers unpaid
        // Billing reports the payment as unpaid; after the error the seat is released back to "0".
        ok(dialog(), main.getString(R.string.PaymentCCError));
        StubServers.waitFor(() -> "0".equals(seatStatus(seat)));
        // The billing service will now report the payment as paid, so the next attempt succeeds.
        StubServers.control("set?paid=true");
        click(R.id.acquista);
        ok(dialog(), main.getString(R.string.PaymentOk));
        text("Posti: " + seat);                                            // the bookings list (tab 3)
        // A successful purchase switches to tab 3, the bookings list, where the new order shows
        // and the seat status is "1" again.
        assertEquals(3, main.mTabHost.getCurrentTab());
        assertTrue(StartAppTest.texts(shown(main)).contains("Codice ordine: W1301"));
        assertEquals("1", seatStatus(seat));
    }

    @Test
    public void leavingBeforePayingUnlocksTheSeats() throws Exception {
        String seat = toPurchase("Vr", "Regno Del Cinema Verona", R.string.AcquistaCC, false);
        await(v -> v.getId() == R.id.numero);
        StubServers.waitFor(() -> "1".equals(seatStatus(seat)));
        quiet();
        // The back key is sent to the focused view of the purchase screen, as a hardware key press
        // would be.
        shown(main).findFocus().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the back key
        await(v -> v instanceof MapCustom);
        // Leaving the screen before paying releases the seat, so its status turns back to "0".
        StubServers.waitFor(() -> "0".equals(seatStatus(seat)));
    }
}
