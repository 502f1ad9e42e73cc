/*
 * Applies coupons on the card purchase form and checks both the price shown and what the coupon
 * service reports afterwards. applyCoupon types a code, waits for the popup that is not an
 * AlertDialog, reads its text and closes it. coupon queries the service directly over SOAP and
 * extracts the error description. One test uses a coupon that covers the whole price, so the buy
 * goes through with the card fields hidden. The other uses a partial coupon, has payment refused
 * twice and checks that the coupon is freed each time, before a paid attempt spends it.
 */
package com.gardalio.webtic2;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.gardalio.webtic2.PurchaseCardTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Ticketo coupon on the card form (cinema 1301; a seat at 9,00). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTicketoTest {

    /** What the coupon service says of the coupon now, asked without a cart: why it can't price it. */
    static String coupon(String code) throws Exception {
        // A cart holding only a coupon id cannot be priced, and the wording of the reply shows
        // whether the coupon is spent or still free.
        String xml = soap("https://mobile.ticketing.example/mobile/WSC_Iphone.asmx", "_checkOutCartTicketo",
                "<cartTicketo><CouponId>" + code + "</CouponId></cartTicketo>");
        // Keeps only the text between the DescrizioneErrore tags. For example, a one-line reply
        // "<r><DescrizioneErrore>Coupon gia' utilizzato</DescrizioneErrore></r>" becomes "Coupon
        // gia' utilizzato".
        return xml.replaceAll(".*<DescrizioneErrore>(.*)</DescrizioneErrore>.*", "$1");
    }

    /** Types the code, taps "Verifica" and accepts the popup; returns what the popup showed. */
    static String applyCoupon(String code) throws Exception {
        fill(R.id.promocode_txt, code);
        click(R.id.promocode_btn);
        Dialog[] popup = {null};
        StubServers.waitFor(() -> {
            quiet();
            popup[0] = ShadowDialog.getLatestDialog();
            // AlertDialogs are passed over, so the wait ends only on the coupon popup and not on
            // an alert that is still the latest dialog.
            return popup[0] != null && popup[0].isShowing() && !(popup[0] instanceof android.app.AlertDialog);
        });
        View v = popup[0].getWindow().getDecorView();
        // The popup's text is read before btnok closes it.
        String shown = StartAppTest.texts(v);
        v.findViewById(R.id.btnok).performClick();
        quiet();
        return shown;
    }

    @Test
    public void aCouponCoveringThePriceBuysWithNoPaymentAndIsSpent() throws Exception {
        String seat = toPurchase("Tn", "Cinema Sommolago", R.string.AcquistaCC, false);
        await(v -> v.getId() == R.id.promocode_btn);
        quiet();
        String popup = applyCoupon("TKTOMAGGIO");
        // The popup lists the coupon's name and description, then each seat with the promotional
        // price label, the discounted price and the full one.
        assertTrue(popup, popup.contains("Ingresso omaggio\nUn ingresso gratuito\n"));
        assertTrue(popup, popup.contains(seat + "\n" + main.getString(R.string.PrezzoPromozionale) + "\n0,00 €  9,00 €"));
        // The price field shows the price after the coupon first, then the list price.
        assertEquals("0,00 €  9,00 €", ((android.widget.TextView) shown(main).findViewById(R.id.prezzo_value)).getText().toString());
        // With nothing to pay, the card section is hidden.
        assertEquals(View.GONE, shown(main).findViewById(R.id.ccpay).getVisibility());
        click(R.id.acquista);                                              // billing is unpaid: no payment asked
        ok(dialog(), main.getString(R.string.PaymentOk));
        text("Posti: " + seat);
        // Asking the service again shows the sale has spent the coupon.
        assertEquals("Coupon gia' utilizzato", coupon("TKTOMAGGIO"));
    }

    @Test
    public void aCouponIsHeldWithTheSeatsReleasedOnARefusalAndSpentWithTheSale() throws Exception {
        String seat = toPurchase("Tn", "Cinema Sommolago", R.string.AcquistaCC, false);
        await(v -> v.getId() == R.id.promocode_btn);
        quiet();
        applyCoupon("TKT2X1");
        // The partial coupon leaves 4,75 € of the 9,00 € to pay, so the card form stays and is
        // filled next.
        assertEquals("4,75 €  9,00 €", ((android.widget.TextView) shown(main).findViewById(R.id.prezzo_value)).getText().toString());
        fill(R.id.numero, "4111111111111111");
        fill(R.id.titolare, "Mario Rossi");
        fill(R.id.cvv2, "123");
        click(R.id.type);
        // The card type picker is a list dialog; its first entry is chosen.
        shadowOf(dialog()).clickOnItem(0);
        click(R.id.expire);
        // The expiry picker is accepted as it opens, with its positive button.
        press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        for (int attempt = 0; attempt < 2; attempt++) {                     // seats held on opening, then with the coupon
            click(R.id.acquista);
            // While billing is unpaid, each buy ends in the card error popup.
            ok(dialog(), main.getString(R.string.PaymentCCError));
            // Waited for, because the seat may return to free ("0") only after the popup has
            // shown.
            StubServers.waitFor(() -> "0".equals(seatStatus(seat)));
            quiet();
            assertEquals("Spettacolo non valido per il coupon", coupon("TKT2X1")); // free again, still usable
        }
        StubServers.control("set?paid=true");
        click(R.id.acquista);
        ok(dialog(), main.getString(R.string.PaymentOk));
        text("Posti: " + seat);
        // Only the completed sale spends the coupon; the two refusals did not.
        assertEquals("Coupon gia' utilizzato", coupon("TKT2X1"));
    }
}
