/*
 * Buys a seat through the XPay SDK's hosted payment page, once cancelled and once paid.
 * payOnGateway taps buy and builds FrontOfficeQPActivity from the intent MainActivity starts. It
 * checks the URL the page's WebView loaded, fetches that URL without following redirects, and
 * hands the redirect's Location to the page's WebViewClient, which must take it over and finish
 * the page. The test checks that a cancel frees the seat and returns to the confirm step, and that
 * a paid run keeps the seat and gives an order code.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import it.evroza.xpay.Activities.FrontOfficeQPActivity;

import static com.gardalio.webtic2.PurchaseCardTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying on the XPay gateway's hosted page (cinema 1102, circuit XPAY). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseXPayTest {

    /** Taps "Acquista" and plays the gateway's page: the SDK's screen loads it, the stand-in gateway answers with
     *  its return (a redirect), which the page's WebViewClient is asked to load. */
    static void payOnGateway() throws Exception {
        click(R.id.acquista);
        Intent[] next = {null};
        StubServers.waitFor(() -> {
            quiet();
            // The assignment inside the return keeps the started intent, so the page can be built
            // from it once polling ends.
            return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
        });
        FrontOfficeQPActivity page = Robolectric.buildActivity(FrontOfficeQPActivity.class, next[0]).setup().get();
        WebView web = (WebView) find(page.getWindow().getDecorView(), v -> v instanceof WebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded URL must carry this cinema's alias followed by the amount parameter.
        assertTrue(url, url.startsWith("https://ecommerce.gateway.example/ecomm/hosted/paga?alias=ALIAS_STUB_1102&importo="));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so that the 302 and its Location header can be read here.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // true means the client took over the return URL rather than letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        assertTrue(page.isFinishing());
    }

    @Test
    public void gatewayPageCancelsUnlessPaidThenTheOrderIsCheckedAndBought() throws Exception {
        String seat = toPurchase("Vr", "Multisala Lago", R.string.AcquistaCC, true);
        await(v -> v.getId() == R.id.acquista);
        quiet();
        assertEquals("1", seatStatus(seat));
        payOnGateway();                                                    // billing answers unpaid: cancel
        ok(dialog(), main.getString(R.string.ErrorXPayCancel));
        text(main.getString(R.string.Conferma));
        // The cancel frees the held seat, so its status goes from "1" to "0".
        StubServers.waitFor(() -> "0".equals(seatStatus(seat)));
        StubServers.control("set?paid=true");
        // Confirming again returns to the purchase screen, where the seat is held anew.
        tap(main.getString(R.string.Conferma));
        await(v -> v.getId() == R.id.acquista);
        quiet();
        payOnGateway();
        ok(dialog(), main.getString(R.string.PaymentOk));
        text("Posti: " + seat);
        assertTrue(StartAppTest.texts(shown(main)).contains("Codice ordine: W1102"));
        // After the sale the seat is taken again.
        assertEquals("1", seatStatus(seat));
    }
}
