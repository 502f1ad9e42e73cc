package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.MapCustom;
import com.gardalio.helper.SeatMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 18, job 3: the promo pages of adv.example, each shown once at its point of the purchase path. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdvPagesTest {

    MainActivity main;

    static View find(View v, Predicate<View> p) {
        if (v == null || !v.isShown()) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** Waits until the screen on top shows a view matching p. */
    View await(Predicate<View> p) throws Exception {
        View[] found = {null};
        StubServers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Fragment f = StartAppTest.screen(main);
            return f != null && (found[0] = find(f.getView(), p)) != null;
        });
        return found[0];
    }

    /** Taps the view showing this text, or the list row that holds it. */
    void tap(String s) throws Exception {
        View v = await(x -> x instanceof TextView && ((TextView) x).getText().toString().equalsIgnoreCase(s));
        while (!v.isClickable() && !(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        if (v.isClickable()) v.performClick();
        else ((AbsListView) v.getParent()).performItemClick(v, ((AbsListView) v.getParent()).getPositionForView(v), 0);
    }

    static AlertDialog dialog() throws Exception {
        AlertDialog[] d = {null};
        StubServers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            d[0] = ShadowAlertDialog.getLatestAlertDialog();
            return d[0] != null && d[0].isShowing() && !(d[0] instanceof android.app.ProgressDialog);
        });
        return d[0];
    }

    static void choose(String item) throws Exception {
        AlertDialog d = dialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A finger tap on the first free seat of a row with no seat taken. */
    @SuppressWarnings("unchecked")
    void tapSeat() throws Exception {
        MapCustom map = (MapCustom) await(v -> {
            try {
                return v instanceof MapCustom && field(v, "mappa") != null;
            } catch (Exception e) {
                return false;
            }
        });
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        List<SeatMap> seats = (List<SeatMap>) field(map, "mappa");
        SeatMap pick = null;
        for (SeatMap s : seats) {
            boolean rowFree = "NORMALE".equals(s.getPosto().get("tipologia"));
            for (SeatMap o : seats) if (o.getPosto().get("fila").equals(s.getPosto().get("fila"))) rowFree &= "0".equals(o.getStatus());
            if (rowFree) {
                pick = s;
                break;
            }
        }
        Rect r = pick.getRect();
        float x = r.exactCenterX() + (float) field(map, "mPosX"), y = r.exactCenterY() + (float) field(map, "mPosY");
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the next activity the app opens: "Activity content [type]". */
    String opened() throws Exception {
        Intent[] i = {null};
        StubServers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            i[0] = shadowOf(main).getNextStartedActivity();
            return i[0] != null && i[0].getComponent() != null; // (the host's permission requests have none)
        });
        String shown = i[0].getStringExtra("html") != null ? i[0].getStringExtra("html") : i[0].getStringExtra("url");
        return i[0].getComponent().getShortClassName().replace(".", "") + " " + shown
                + (i[0].hasExtra("type") ? " " + i[0].getStringExtra("type") : "");
    }

    Button showtime() throws Exception {
        return (Button) await(v -> v instanceof Button && ((Button) v).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void promoPagesShowOncePerPoint() throws Exception {
        main = StartAppTest.openFromHome(R.id.cihome_cinema);
        tap("Tn");
        tap("Cinema Sommolago");
        tap("Orari");
        // hours: an HTML page (data.json: film 506's page)
        String hours = opened();
        assertTrue(hours, hours.startsWith("WebActivity <html>") && hours.contains("\n<h1>Ultima fermata: Brennero</h1>"));
        showtime().performClick();
        choose(main.getString(R.string.AcquistaCC));
        await(v -> v.getId() == R.id.login_username);
        main.onBackPressed();
        showtime().performClick(); // the times shown again: no second page
        choose(main.getString(R.string.AcquistaCC));
        ((TextView) await(v -> v.getId() == R.id.login_username)).setText("mario.rossi@example.com");
        ((TextView) StartAppTest.screen(main).getView().findViewById(R.id.login_password)).setText("Prova123");
        StartAppTest.screen(main).getView().findViewById(R.id.login).performClick();
        // map: a url
        tapSeat();
        assertEquals("WebActivity https://www.regnodelcinema.example/offerte/menu-popcorn", opened());
        choose("Intero");
        tap(main.getString(R.string.Conferma));
        // payment: a YouTube link plays in TrailerActivity
        assertEquals("TrailerActivity Xf3kT9qLm2A youtube", opened());
        View form = StartAppTest.screen(main).getView();
        ((TextView) form.findViewById(R.id.numero)).setText("4111111111111111");
        ((TextView) form.findViewById(R.id.titolare)).setText("Mario Rossi");
        ((TextView) form.findViewById(R.id.cvv2)).setText("123");
        form.findViewById(R.id.expire).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StubServers.control("set?paid=true");
        form.findViewById(R.id.acquista).performClick();
        // confirm: film 503's page
        assertTrue(opened().contains("<h1>Pianeta Rosso: Ritorno</h1>"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StubServers.waitFor(() -> main.mTabHost.getCurrentTab() == 3);
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) assertNull(i.getComponent());
    }
}
