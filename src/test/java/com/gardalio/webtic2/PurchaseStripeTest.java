/*
 * Drives a card purchase through the Stripe SDK's screens under Robolectric. The test picks a
 * saved card in PaymentMethodsActivity, then taps buy twice: the first attempt is declined, and
 * the second is confirmed after the payment service is switched to paid. runForResult carries each
 * step. It idles the main looper until MainActivity starts the wanted activity for a result,
 * builds that activity from the captured intent, and lets a User callback act on it. It then hands
 * the activity's result code and intent back to MainActivity.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.stripe.android.view.PaymentMethodsActivity;
import com.stripe.android.view.PaymentRelayActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.gardalio.webtic2.PurchaseCardTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying through Stripe (cinema 1201, circuit STRIPE). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseStripeTest {

    /** Waits for the activity the app starts for a result, runs it as Robolectric's host would, and hands its
     *  result back to MainActivity. The activity is given the chance to act (user) before it is finished. */
    interface User<T> {
        /**
         * Receives the activity already built and set up; it may throw, so an assertion or a wait
         * inside it fails the test.
         */
        void act(T activity) throws Exception;
    }

    static <T extends Activity> void runForResult(Class<T> type, User<T> user) throws Exception {
        // A one-element array lets the lambda given to waitFor keep the matched intent, since a
        // lambda can only capture effectively final locals.
        ShadowActivity.IntentForResult[] next = {null};
        StubServers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next[0] = shadowOf(main).getNextStartedActivityForResult();    // others (permission requests) are skipped
            // An intent with no explicit component never matches, so polling goes on until the
            // wanted class is started.
            return next[0] != null && next[0].intent.getComponent() != null && next[0].intent.getComponent().getClassName().equals(type.getName());
        });
        // setup() takes the activity through create, start and resume, so its views exist before
        // the user callback looks for them.
        T started = Robolectric.buildActivity(type, next[0].intent).setup().get();
        user.act(started);
        // The result is read only after act returns, so MainActivity receives whatever result the
        // activity set while the callback drove it.
        shadowOf(main).receiveResult(next[0].intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        quiet();
    }

    @Test
    public void savedCardChosenThenStripeConfirmsOnlyWhenPaidAndTheServerCaptures() throws Exception {
        // The returned seat id is what later steps check against seatStatus and the final "Posti:"
        // line.
        String seat = toPurchase("Bs", "Regno Del Cinema Brescia", R.string.AcquistaCC, false);
        await(v -> v.getId() == R.id.seleziona_metodo);
        quiet();
        // Status "1" shows that the seat is already held once the purchase screen is open, before
        // any payment.
        assertEquals("1", seatStatus(seat));
        click(R.id.seleziona_metodo);
        runForResult(PaymentMethodsActivity.class, methods -> {            // the customer's saved cards: tap the Visa
            View[] card = {null};
            StubServers.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Polled with the looper advanced 20 ms per try, because the card list may not be
                // drawn at first.
                card[0] = find(methods.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Visa ending in 4242"));
                return card[0] != null;
            });
            View row = card[0];
            while (!row.isClickable()) row = (View) row.getParent();
            row.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Choosing a method finishes the SDK screen, and that is what gives runForResult a
            // result to pass back.
            assertTrue(methods.isFinishing());
        });
        text("Visa 4242");
        click(R.id.acquista);                                              // Stripe declines unless paid
        // The relay screen needs no user step, so its result goes straight back to MainActivity,
        // which shows the decline.
        runForResult(PaymentRelayActivity.class, relay -> { });
        ok(dialog(), "Your card was declined.");
        // From here on the payment service counts the order as paid, so the same seat is bought on
        // the next tap.
        StubServers.control("set?paid=true");
        click(R.id.acquista);
        runForResult(PaymentRelayActivity.class, relay -> { });
        ok(dialog(), main.getString(R.string.PaymentOk));
        text("Posti: " + seat);
        assertTrue(StartAppTest.texts(shown(main)).contains("Codice ordine: W1201"));
    }
}
