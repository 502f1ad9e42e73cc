package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.gardalio.webtic2.SeatsMapTest.dialog;
import static com.gardalio.webtic2.SeatsMapTest.root;
import static com.gardalio.webtic2.SeatsMapTest.settle;
import static com.gardalio.webtic2.SeatsMapTest.tap;
import static com.gardalio.webtic2.SeatsMapTest.tapDialog;
import static com.gardalio.webtic2.SeatsMapTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promo pages of adv.example (stubs/server/data.json "advPages"), each shown once by the screen
 *  of its point on the way to a ticket: "hours" (showtimes), "map" (seats), "payment" and "confirm" (card form). */
@RunWith(RobolectricTestRunner.class)
public class HomeAdvPagesTest {

    MainActivity main;

    /** Waits for the next activity the app opens: "Activity content [type]". */
    String opened() throws Exception {
        // A one-element array, so the lambda can hand out the intent it found.
        Intent[] i = {null};
        until(() -> {
            // Each poll runs the main looper for 50 ms, so activity starts posted by the app
            // actually happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            i[0] = shadowOf(main).getNextStartedActivity();
            return i[0] != null && i[0].getComponent() != null; // (the host's permission requests have none)
        });
        // The "html" extra wins over "url". A "type" extra is added only when present, as in
        // "TrailerActivity Xf3kT9qLm2A youtube".
        String shown = i[0].hasExtra("html") ? i[0].getStringExtra("html") : i[0].getStringExtra("url");
        // The short class name is ".WebActivity" for a class in the app's package; dropping the
        // dots leaves "WebActivity".
        return i[0].getComponent().getShortClassName().replace(".", "") + " " + shown
                + (i[0].hasExtra("type") ? " " + i[0].getStringExtra("type") : "");
    }

    void noOtherPage() throws Exception {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Drains every started intent. Any intent with a component would be an extra page opened.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) assertNull(String.valueOf(i), i.getComponent());
    }

    /** The first show of the second day listed, and the way to pay for it. */
    void chooseShow() throws Exception {
        ListView days = main.findViewById(R.id.orari_ListView);
        // Needs at least two rows, since the second day's first show is tapped.
        until(() -> days.getChildCount() > 1);
        ((ViewGroup) days.getChildAt(1).findViewById(R.id.cell_itemHolder)).getChildAt(0).performClick();
        tapDialog(main.getString(R.string.AcquistaCC));
    }

    @Test
    public void promoPagesShowOncePerScreenAtTheirPoints() throws Exception {
        main = StartAppTest.openFromHome(R.id.cihome_cinema);
        tap(root(main), "Vr");
        tap(root(main), "Regno Del Cinema Verona"); // card payments through NEXI
        tap(root(main), "Gatti in fuga");
        // hours: an HTML page, made from film 506
        String hours = opened();
        assertTrue(hours, hours.startsWith("WebActivity <html><body>\n<h1>Ultima fermata: Brennero</h1>\n"));
        chooseShow();
        SeatsMapTest.login(main);
        // map: a url
        assertEquals("WebActivity https://www.regnodelcinema.example/offerte/menu-popcorn", opened());
        // back on the showtimes, made again: no second page; a new seat map shows its own
        main.onBackPressed();
        until(() -> StartAppTest.screen(main) instanceof OrariFragment);
        chooseShow();
        assertEquals("WebActivity https://www.regnodelcinema.example/offerte/menu-popcorn", opened());

        SeatsMapTest.Seat pick = null;
        // Picks the first plain seat whose whole row has no taken seat; if there is none, pick
        // stays null.
        for (SeatsMapTest.Seat s : SeatsMapTest.seats(main)) {
            boolean rowFree = s.plain();
            for (SeatsMapTest.Seat o : SeatsMapTest.seats(main)) rowFree &= o.row() != s.row() || !o.taken();
            if (rowFree && pick == null) pick = s;
        }
        SeatsMapTest.touch(main, pick);
        SeatsMapTest.answer(null);
        tap(root(main), main.getString(R.string.Conferma));
        // payment: a YouTube link, played in TrailerActivity
        assertEquals("TrailerActivity Xf3kT9qLm2A youtube", opened());

        View form = StartAppTest.screen(main).getView();
        ((TextView) form.findViewById(R.id.numero)).setText("4111111111111111");
        ((TextView) form.findViewById(R.id.titolare)).setText("Mario Rossi");
        ((TextView) form.findViewById(R.id.cvv2)).setText("123");
        form.findViewById(R.id.expire).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chosen expiry date is written into the field once it holds 7 characters.
        until(() -> ((TextView) form.findViewById(R.id.expire)).length() == 7);
        // Billing is set to answer "paid" before the purchase is sent.
        StubServers.control("set?paid=true");
        form.findViewById(R.id.acquista).performClick();
        // confirm: film 503's page
        assertTrue(opened().contains("\n<h1>Pianeta Rosso: Ritorno</h1>\n"));
        // After the confirm page, no other page may open.
        noOtherPage();
    }
}
