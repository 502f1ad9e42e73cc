/*
 * Tests payment with a Borsellino card and PIN on the purchase screen, reached through
 * PurchaseCardTest's helpers, and checks the card's balance directly with the card service over
 * SOAP. The cases cover a low balance, an inactive card, a successful payment and a sale that
 * fails after the payment was taken.
 */
package com.gardalio.webtic2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;

import static com.gardalio.webtic2.PurchaseCardTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paying with a Borsellino card and PIN (cinema 1101, its Borsellino tariff 7.50). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseBorsellinoTest {

    static final String CARDS = "https://mobile.boxoffice.example/borsellino/WSBorsellino.asmx";

    /** The card's balance in cents, asked of the Borsellino service. */
    static int balance(String card, String pin) throws Exception {
        String xml = soap(CARDS, "_GetTesseraBorsellinoPIN", "<IdTessera>" + card + "</IdTessera><Pin>" + pin + "</Pin><IdNegozio>77</IdNegozio>");
        // The pattern keeps only the digits of SaldoCent when the whole reply is on one line,
        // because '.' does not match line breaks; any other text makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(xml.replaceAll(".*<SaldoCent>(\\d+)</SaldoCent>.*", "$1"));
    }

    static void payWith(String card, String pin) throws Exception {
        // The card number and PIN are typed into the form before the purchase button is pressed.
        fill(R.id.numero, card);
        fill(R.id.pin, pin);
        click(R.id.acquista);
    }

    @Test
    public void cardAndPinCheckedThenThePriceIsTakenFromTheBalance() throws Exception {
        String seat = toPurchase("Vr", "Regno Del Cinema Verona", R.string.AcquistaBorsellino, false);
        await(v -> v.getId() == R.id.pin);
        quiet();
        // The seat is already held ("1") before any payment is tried.
        assertEquals("1", seatStatus(seat));
        payWith("7700002", "4321");
        // The message's __SALDO__ placeholder is filled with the balance as "0.00" in the default
        // locale: 3 becomes "3.00", or "3,00" in an Italian locale.
        ok(dialog(), main.getString(R.string.BorsellinoCreditoInsufficiente).replace("__SALDO__", new DecimalFormat("0.00").format(3f)));
        payWith("7700003", "0000");
        ok(dialog(), main.getString(R.string.BorsellinoTesseraNonAttiva));
        payWith("7700001", "1234");
        ok(dialog(), main.getString(R.string.PaymentOkBorsellino));
        // A 5000-cent balance minus the 750-cent tariff (7.50) leaves 4250.
        assertEquals(5000 - 750, balance("7700001", "1234"));
        text("Posti: " + seat);
        assertTrue(StartAppTest.texts(shown(main)).contains("Codice ordine: W1101"));
    }

    @Test
    public void aSaleThatFailsAfterThePaymentRefundsTheCard() throws Exception {
        String seat = toPurchase("Vr", "Regno Del Cinema Verona", R.string.AcquistaBorsellino, false);
        await(v -> v.getId() == R.id.pin);
        quiet();
        // meanwhile the hold ends and another customer takes the seat
        String form = "idcinema=1101&iCodEvento=" + state().getCurEvento().get("iCodEvento") + "&listaPosti=" + seat + "&sSessionId=";
        String url = "https://mobile.booking.example/mobile/WSC_Iphone.asmx/";
        // Releases the seat with the app's own session id, read from the purchase screen's private
        // "session" field.
        call(url + "setSbloccoPostiIPH", "application/x-www-form-urlencoded", form + field(StartAppTest.screen(main), "session"));
        // Another session then takes the same seat, and its reply must contain ">0<" for the test
        // to go on.
        assertTrue(call(url + "setBloccoPostiIPH", "application/x-www-form-urlencoded", form + "another-customer").contains(">0<"));
        payWith("7700001", "1234");
        ok(dialog(), main.getString(R.string.BorsellinoOrdineErrStorno));
        // The failed sale gives the 750 cents back, so the balance is 5000 again.
        assertEquals(5000, balance("7700001", "1234"));
    }
}
