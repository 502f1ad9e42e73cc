/*
 * Books a seat with a Cinecard from the seat map. A VIP seat is refused outright, and a stalls
 * seat is taken at no charge. The card screen then rejects one PIN and accepts another, and the
 * booking afterwards appears in the bookings list as a Cinecard one. It uses SeatsMapTest's shared
 * steps to open the show, read the drawn seats and tap them.
 */
package com.gardalio.webtic2;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.gardalio.webtic2.SeatsMapTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Seats booked with a Cinecard (CinecardFragment), card and PIN checked by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SeatsCinecardTest {

    @Test
    public void cinecardBooksTheSeatsOnlyWithTheRightPin() throws Exception {
        MainActivity main = openShow("Regno Del Cinema Verona", "L'isola dei gabbiani", R.string.AcquistaCinecard);
        List<Seat> seats = seats(main);
        // Any free plain VIP seat will do; the first one found is tapped.
        for (Seat s : seats) if (s.sector.equals("VIP") && s.plain() && !s.taken()) {
            touch(main, s);
            break;
        }
        // A Cinecard booking refuses VIP seats with this message.
        assertEquals(main.getString(R.string.NoCinecardVip), message());
        tapDialog(main.getString(R.string.Ok));

        // a seat in the stalls: no tariff to choose, nothing to pay
        Seat seat = pair(seats, "PLATEA")[0];
        // pair returns two adjacent free seats that the map accepts; only the first of them is
        // booked here.
        touch(main, seat);
        assertEquals(seat.id(), shown(main, R.id.posti_value));
        // With a Cinecard the total stays at zero and no tariff dialog follows the tap.
        assertEquals("0,00 €", shown(main, R.id.prezzo_value));
        main.findViewById(R.id.conferma).performClick();
        until(() -> StartAppTest.screen(main) instanceof CinecardFragment);

        ((TextView) main.findViewById(R.id.numero)).setText("CC100200");
        ((TextView) main.findViewById(R.id.pin)).setText("0000");
        // The first PIN is refused for this card, and the error arrives as a dialog.
        main.findViewById(R.id.acquista).performClick();
        assertEquals("Cinecard o PIN non validi", message());
        tapDialog(main.getString(R.string.Ok));

        ((TextView) main.findViewById(R.id.pin)).setText("2468");
        main.findViewById(R.id.acquista).performClick();
        String done = message();
        assertTrue(done, done.startsWith("Prenotazione confermata. Codice di ritiro: P1101"));
        tapDialog(main.getString(R.string.Ok));

        // the Tickets tab shows the booking, as a Cinecard one
        until(() -> StartAppTest.screen(main) instanceof MyPrenotazioniFragment);
        // The word after the last space is the pickup code, which the check above requires to
        // start with P1101.
        String code = done.substring(done.lastIndexOf(' ') + 1);
        // Polled because the list can fill in after the screen has switched; find looks only at
        // visible TextViews under the content view.
        until(() -> find(root(main), code) != null);
        String shown = StartAppTest.texts(root(main));
        // The entry is marked CINECARD and names the booked seat.
        assertTrue(shown, shown.contains("CINECARD") && shown.contains("Posti: " + seat.id()));
    }
}
