/*
 * Checks the bookings list, the ticket details and the order history against orders created on the
 * stub back office before the screens load. days(), free(), reserve() and buy() call the
 * back-office operations the app's own reservation and purchase screens use. They parse the XML
 * replies with regular expressions and return codes the tests then look for on screen. Tapping,
 * waiting and login come from SeatsMapTest. The tall screen qualifier gives the lists room to lay
 * out the rows the tests read with getChildAt.
 */
package com.gardalio.webtic2;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.gardalio.webtic2.SeatsMapTest.*;
import static com.gardalio.webtic2.StartAppTest.openFromHome;
import static com.gardalio.webtic2.StartAppTest.screen;
import static com.gardalio.webtic2.StartAppTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user's bookings (Tickets tab: MyPrenotazioniFragment, TicketDetailsFragment) and order history
 *  (WEBtic tab: StoricoOrdiniFragment), from the orders the stand-in holds. The orders are made through the
 *  stand-in's back office calls, the ones the reservation and purchase screens make. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class BookingsTest {

    static final String USER = "mario.rossi@example.com";

    /** The film's shows at the cinema, the first of each day the stand-in lists. */
    static List<String> days(String cinema, String film) throws Exception {
        // LinkedHashMap keeps days in reply order and putIfAbsent keeps the first event of each
        // day, so events 10 and 11 on one day give only 10.
        Map<String, String> byDay = new LinkedHashMap<>();
        // Without DOTALL the lazy .*? cannot cross a line break, so an event code and its date
        // must sit on one line of the reply.
        Matcher m = Pattern.compile("<iCodEvento>(\\d+)</iCodEvento>.*?<sDataSolare>([^<]+)<")
                .matcher(backOffice("_getProgrammazione", "id_cinema=" + cinema + "&id_film=" + film));
        while (m.find()) byDay.putIfAbsent(m.group(2), m.group(1));
        return new ArrayList<>(byDay.values());
    }

    /** n free plain seats of the show. */
    static List<String> free(String cinema, String event, int n) throws Exception {
        List<String> out = new ArrayList<>();
        // Only seats of type NORMALE with status 0 match, in reply order; the list is shorter than
        // n if the show has fewer.
        Matcher m = Pattern.compile("idposto=\"(\\w+)\" tipologia=\"NORMALE\" status=\"0\"")
                .matcher(backOffice("_getMappaPerformanceIPH", "idcinema=" + cinema + "&icodevento=" + event));
        while (out.size() < n && m.find()) out.add(m.group(1));
        return out;
    }

    /** The user's reservation of the seats (first tariff), as PrenotaFragment makes it; its pickup code. */
    static String reserve(String cinema, String event, List<String> seats) throws Exception {
        // Each seat gets the tariff suffix, so seats A1 and A2 give elencoPosti A1[1];A2[1]; the
        // user's e-mail goes in as udid.
        String r = backOffice("_setReservationTrackId", "idcinema=" + cinema + "&iCodEvento=" + event + "&udid=" + USER
                + "&elencoPosti=" + String.join("[1];", seats) + "[1]");
        // When the reply is one line, only the codice element's text is kept; a reply without it
        // comes back unchanged.
        return r.replaceAll(".*<codice>([^<]+)<.*", "$1");
    }

    /** The user's paid purchase of the seats, as the purchase screens record it; its order code. */
    static String buy(String cinema, String event, List<String> seats) throws Exception {
        // paid first on the XPay gateway's stand-in page (set paid), whose return the sale names as idTrans XPAY7
        String secret = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(("xpay/" + cinema).getBytes("UTF-8"))));
        String mac = String.format("%040x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(("codTrans=7divisa=EURimporto=100" + secret).getBytes("UTF-8"))));
        // The paid flag is on for this one payment request and is reset right after, so it does
        // not carry into later requests.
        StubServers.control("set?paid=true");
        java.net.HttpURLConnection pay = (java.net.HttpURLConnection) new java.net.URL("https://int-ecommerce.gateway.example/ecomm/hosted/paga?alias=ALIAS_STUB_"
                + cinema + "&codTrans=7&divisa=EUR&importo=100&url=https://sdk.xpay.it/result&url_back=https://sdk.xpay.it/cancel&mac=" + mac).openConnection();
        // Redirects are not followed, so the 302 answer itself can be checked.
        pay.setInstanceFollowRedirects(false);
        assertEquals(302, pay.getResponseCode());
        StubServers.control("set?paid=false");
        StringBuilder posti = new StringBuilder();
        // Each seat goes in with idBiglietto 1, the same first tariff reserve() uses.
        for (String s : seats) posti.append("<cPosto><codicePosto>").append(s).append("</codicePosto><idBiglietto>1</idBiglietto></cPosto>");
        // idTrans XPAY7 names the payment made above with codTrans 7.
        String r = backOffice("setAcquistoPostiIPHTrackIdTKT", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><setAcquistoPostiIPHTrackIdTKT xmlns=\"http://booking.example/\"><idcinema>" + cinema
                + "</idcinema><iCodEvento>" + event + "</iCodEvento><sSessionId>other</sSessionId><idTrans>XPAY7</idTrans>"
                + "<sCodCC>XPAY</sCodCC><sEmail>" + USER + "</sEmail><listaPosti>" + posti
                + "</listaPosti></setAcquistoPostiIPHTrackIdTKT></soap:Body></soap:Envelope>");
        return r.replaceAll(".*<CODICE_RITIRO>([^<]+)<.*", "$1");
    }

    /** The Tickets tab opened from the launcher (the stand-in's state reset), logged out: the login form. */
    static MainActivity ticketsTab() throws Exception {
        // The launcher's tickets tile opens tab index 3, which starts on the login form.
        MainActivity main = openFromHome(R.id.cihome_tickets);
        assertEquals(3, main.mTabHost.getCurrentTab());
        until(() -> screen(main) instanceof LoginFragment);
        return main;
    }

    /** The login, then the cinema chooser, then the cinema: its bookings. */
    static void bookings(MainActivity main, String cinema) throws Exception {
        // This login(main) is SeatsMapTest's, used on the form ticketsTab() left showing.
        login(main);
        until(() -> screen(main) instanceof TicketsFragment);
        // Rows are found by their text: first the one labelled Vr, then the cinema's name.
        tap(root(main), "Vr");
        tap(root(main), cinema);
        until(() -> screen(main) instanceof MyPrenotazioniFragment);
    }

    @Test
    public void ticketsTabLogsInThenEachCinemaShowsItsBookings() throws Exception {
        MainActivity main = ticketsTab();
        // get(1) is the second listed day; the reservation exists before the list loads, so it
        // must appear on the first load.
        String show = days("1101", "501").get(1), code = reserve("1101", show, free("1101", show, 1));
        bookings(main, "Regno Del Cinema Verona");
        until(() -> find(root(main), code) != null);

        // Back returns to the cinema chooser. The other cinema has no orders, so its list is empty
        // and the empty view shows.
        main.onBackPressed();
        until(() -> screen(main) instanceof TicketsFragment);
        tap(root(main), "Multisala Lago");
        until(() -> main.findViewById(R.id.prenotazioni_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) main.findViewById(R.id.prenotazioni_ListView)).getCount());
    }

    @Test
    public void myBookingsGroupEachOrderNewestFirstWithTypeCodeAndBarcode() throws Exception {
        MainActivity main = ticketsTab();
        // Three orders: two seats reserved at Verona, one seat bought at Verona for the show named
        // newer, and one seat reserved at Lago, which the Verona list must leave out.
        String older = days("1101", "501").get(1), newer = days("1101", "503").get(3), lago = days("1102", "507").get(1);
        List<String> two = free("1101", older, 2);
        String reserved = reserve("1101", older, two);
        String bought = buy("1101", newer, free("1101", newer, 1));
        reserve("1102", lago, free("1102", lago, 1));
        bookings(main, "Regno Del Cinema Verona");
        ListView list = main.findViewById(R.id.prenotazioni_ListView);
        // Two rows: both reserved seats share one row, and the Lago order is not listed.
        until(() -> list.getChildCount() == 2);
        String first = texts(list.getChildAt(0)), second = texts(list.getChildAt(1));
        // The purchase comes first, with its order code; the reservation row lists both seats, its
        // total and its pickup code.
        assertTrue(first, first.startsWith("ACQUISTO") && first.contains("PIANETA ROSSO: RITORNO") && first.contains("Codice ordine: " + bought));
        assertTrue(second, second.startsWith("PRENOTAZIONE") && second.contains("Posti: " + two.get(0) + " - " + two.get(1))
                && second.contains("Totale: 18,00 €") && second.contains("Codice ritiro: " + reserved));
        // Only the reservation row shows a barcode.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cell_barcode).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.cell_barcode).getVisibility());

        main.findViewById(R.id.logout).performClick();
        // The logout confirmation is answered by tapping the dialog button labelled Si.
        tapDialog(main.getString(R.string.Si));
        until(() -> screen(main) instanceof LoginFragment);
        assertFalse(state(main).getIsLogged());
    }

    @Test
    public void ticketDetailsShowTheTicketsAndCancellingAReservationFreesItsSeats() throws Exception {
        MainActivity main = ticketsTab();
        // The reservation and the purchase are on one show, with different seats, since free()
        // runs again after the reservation.
        String show = days("1101", "503").get(1);
        List<String> two = free("1101", show, 2);
        String reserved = reserve("1101", show, two);
        String bought = buy("1101", show, free("1101", show, 1));
        bookings(main, "Regno Del Cinema Verona");

        // a purchase: its fiscal tickets from the stand-in, each with its QR code
        tap(root(main), bought);
        until(() -> screen(main) instanceof TicketDetailsFragment && find(root(main), "PREZZO TOTALE") != null);
        ListView tickets = main.findViewById(R.id.prenotazioni_ListView);
        // Row 0 is a header without a barcode; row 1 is a fiscal ticket with the film, the time
        // and its price.
        String fiscal = texts(tickets.getChildAt(1));
        assertTrue(fiscal, fiscal.contains("PIANETA ROSSO: RITORNO") && fiscal.contains(" - 17:00") && fiscal.contains("PREZZO: 8,50 €"));
        assertEquals(View.GONE, tickets.getChildAt(0).findViewById(R.id.cell_barcode).getVisibility());
        assertEquals(View.VISIBLE, tickets.getChildAt(1).findViewById(R.id.cell_barcode).getVisibility());

        // a reservation: its barcode and its tickets; cancelled, its seats are free again
        main.onBackPressed();
        tap(root(main), reserved);
        // The wait ends once the second reserved seat appears, so the rows have loaded before they
        // are counted.
        until(() -> screen(main) instanceof TicketDetailsFragment && find(root(main), "POSTO: " + two.get(1)) != null);
        ListView rows = main.findViewById(R.id.prenotazioni_ListView);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.cell_barcode).getVisibility());
        assertEquals(3, rows.getCount());
        // Before cancelling, both reserved seats count as taken for others on that show.
        assertTrue(takenForOthers("1101", show).containsAll(two));
        // The trash button cancels the reservation once the Si confirmation is tapped.
        main.findViewById(R.id.trash).performClick();
        tapDialog(main.getString(R.string.Si));
        // the bookings list loads again after the cancellation: it keeps the purchase and no longer shows the reservation
        until(() -> screen(main) instanceof MyPrenotazioniFragment && find(root(main), bought) != null && find(root(main), reserved) == null);
        // After cancelling, neither seat is taken for others.
        assertFalse(takenForOthers("1101", show).contains(two.get(0)) || takenForOthers("1101", show).contains(two.get(1)));
    }

    @Test
    public void orderHistoryGroupsTheOrdersByCinemaNewestFirst() throws Exception {
        MainActivity main = openFromHome(R.id.cihome_cinema);
        main.mTabHost.setCurrentTab(2); // the WEBtic tab (Robolectric's TabHost keeps no tab bar to tap)
        login(main);
        until(() -> screen(main) instanceof WebticFragment);
        // With no orders yet, the history shows its empty view.
        main.findViewById(R.id.consulta).performClick();
        until(() -> screen(main) instanceof StoricoOrdiniFragment && main.findViewById(R.id.storico_empty).getVisibility() == View.VISIBLE);
        main.onBackPressed();

        String older = days("1101", "501").get(1), newer = days("1101", "503").get(3), lago = days("1102", "507").get(1);
        // The orders are made after the history was left, so opening it again must load them
        // fresh.
        reserve("1101", older, free("1101", older, 1));
        buy("1101", newer, free("1101", newer, 1));
        reserve("1102", lago, free("1102", lago, 2));
        until(() -> screen(main) instanceof WebticFragment);
        main.findViewById(R.id.consulta).performClick();
        // Tapping the Verona group shows its orders under its header.
        tap(root(main), "Regno Del Cinema Verona");
        String shown = texts(main.findViewById(R.id.storico_ListView));
        // (?s) lets .* cross lines. Multisala Lago comes first, then the Verona header, with the
        // purchased film before the older reserved one.
        assertTrue(shown, shown.matches("(?s)Multisala Lago\nRegno Del Cinema Verona\nPIANETA ROSSO: RITORNO\n.*L'ISOLA DEI GABBIANI\n.*"));
    }
}
