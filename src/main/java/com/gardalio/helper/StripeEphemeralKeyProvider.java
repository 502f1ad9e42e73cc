/*
 * Gets a Stripe ephemeral key for the customer from the payment server and hands it to the Stripe
 * SDK through the listener the SDK passes in. Each createEphemeralKey call starts a new
 * APIGetStripeEphemeralKey request for the API version the SDK asks for. A reply without the key
 * and a request error are both reported to the SDK as a failure with code 500.
 */
package com.gardalio.helper;

import android.content.Context;
import android.util.Log;

import com.gardalio.helper.api.APIGetStripeEphemeralKey;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.util.HashMap;

/** Stripe's customer key, from the payment server (_getStripeEphemeralKey, element StripeEphemeralKey). */
public class StripeEphemeralKeyProvider implements EphemeralKeyProvider {

    private Context context;

    public StripeEphemeralKeyProvider(Context context) {
        this.context = context;
    }

    @Override
    public void createEphemeralKey(String apiVersion, final EphemeralKeyUpdateListener keyUpdateListener) {
        new APIGetStripeEphemeralKey(context, new APIGetStripeEphemeralKey.APIGetStripeEphemeralKeyCallback() {
            @Override
            public void onAPIGetStripeEphemeralKeyOk(HashMap<String, String> result) {
                // When the server answered but sent no key, the failure carries an empty message,
                // because there is no server text to pass on.
                if (result.get("StripeEphemeralKey") != null) {
                    keyUpdateListener.onKeyUpdate(result.get("StripeEphemeralKey"));
                } else {
                    keyUpdateListener.onKeyUpdateFailure(500, "");
                }
            }

            @Override
            public void onAPIGetStripeEphemeralKeyError(String message) {
                if (Constants.DEBUG) Log.d("StripeEphemeralKey", "Error: " + message);
                keyUpdateListener.onKeyUpdateFailure(500, message);
            }
        }).getKey(apiVersion);
    }
}
