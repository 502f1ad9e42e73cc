/*
 * Tests a seat reservation end to end: open a show, choose two seats of the "PLATEA" area with
 * different fare answers, confirm to reach PrenotaFragment, then confirm again to send it. One
 * test checks the summary fields, reads the pickup code from the confirmation, and checks that the
 * seats become taken and that the booking appears on tab 3. The other test takes one chosen seat
 * through a back-office call before the final confirm and expects the server's refusal in an error
 * dialog. chooseTwo is shared by both tests and must run after openShow has put the map on screen.
 */
package com.gardalio.webtic2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.gardalio.webtic2.SeatsMapTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A reservation (PrenotaFragment) of the seats chosen on the map, made on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SeatsReservationTest {

    /** The map of L'isola dei gabbiani at Verona with two seats chosen, then "conferma": the reservation screen. */
    static Seat[] chooseTwo(MainActivity main) throws Exception {
        // pair gives two seats of the "PLATEA" area; their order decides the expected "id - id"
        // text, since two[0] is always written first.
        Seat[] two = pair(seats(main), "PLATEA");
        touch(main, two[0]);
        // Each touch opens a fare dialog: the first seat gets "Intero" and the second "Ridotto",
        // and the price asserted later depends on this order of answers.
        tapDialog("Intero");
        touch(main, two[1]);
        tapDialog("Ridotto");
        main.findViewById(R.id.conferma).performClick();
        // Polls until the top screen of the current tab, as StartAppTest.screen finds it, is
        // PrenotaFragment; returning earlier would leave callers reading the map screen.
        until(() -> StartAppTest.screen(main) instanceof PrenotaFragment);
        return two;
    }

    @Test
    public void reservationIsMadeThenTheCinemasBookingsShowIt() throws Exception {
        MainActivity main = openShow("Regno Del Cinema Verona", "L'isola dei gabbiani", R.string.Prenota);
        // The event code is read while the opened show is current; it keys the takenForOthers
        // queries and the back-office call.
        String event = state(main).getCurEvento().get("iCodEvento");
        Seat[] two = chooseTwo(main);
        String seats = two[0].id() + " - " + two[1].id();
        assertEquals(seats, shown(main, R.id.posti_value));
        assertEquals("16,00 €", shown(main, R.id.prezzo_value));
        assertEquals("2", shown(main, R.id.sala_value));
        // The first seat must not be taken yet, so the later check proves the reservation itself
        // took it.
        assertFalse(takenForOthers("1101", event).contains(two[0].id()));

        // This second conferma click, now on PrenotaFragment, sends the reservation.
        main.findViewById(R.id.conferma).performClick();
        String done = message();
        assertTrue(done, done.startsWith("Prenotazione confermata. Codice di ritiro: P1101"));
        // The pickup code is the last space-separated word, so "... Codice di ritiro: P1101AB"
        // yields "P1101AB".
        String code = done.substring(done.lastIndexOf(' ') + 1);
        tapDialog(main.getString(R.string.Ok));

        // the seats are taken for others now, and the Tickets tab shows the cinema's bookings with this one
        List<String> taken = takenForOthers("1101", event);
        assertTrue(taken.contains(two[0].id()) && taken.contains(two[1].id()));
        // After the dialog, the app moves to the bookings screen on tab index 3; the list may fill
        // later, so the code is searched for by polling.
        until(() -> StartAppTest.screen(main) instanceof MyPrenotazioniFragment);
        assertEquals(3, main.mTabHost.getCurrentTab());
        until(() -> find(root(main), code) != null);
        String shown = StartAppTest.texts(root(main));
        // texts joins every TextView under root, so both labels only need to appear somewhere in
        // the bookings list.
        assertTrue(shown, shown.contains("Codice ritiro: " + code) && shown.contains("Posti: " + seats));
    }

    @Test
    public void aSeatTakenMeanwhileIsRefusedWithTheServersMessage() throws Exception {
        MainActivity main = openShow("Regno Del Cinema Verona", "L'isola dei gabbiani", R.string.Prenota);
        Seat[] two = chooseTwo(main);
        // Reserves two[1] for another udid on the same event, so that seat is taken between
        // choosing it and confirming.
        backOffice("_setReservationTrackId", "idcinema=1101&udid=anna.bianchi@example.com&elencoPosti=" + two[1].id()
                + "&iCodEvento=" + state(main).getCurEvento().get("iCodEvento"));
        main.findViewById(R.id.conferma).performClick();
        assertEquals("Il posto " + two[1].id() + " non e' piu' disponibile", message());
        assertTrue(dialogText().contains(main.getString(R.string.Errore)));
    }
}
