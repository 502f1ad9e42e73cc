package it.evroza.xpay.GooglePay;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import it.evroza.xpay.Utils.EnvironmentUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains helper methods for interacting with the Google Pay APIs.
 */
class PaymentsUtil {
    /**
     * Divisor used by microsToString to turn an integer amount into a two-decimal price string.
     */
    private static final BigDecimal CENTS = new BigDecimal(100);

    /**
     * Only static helpers, so no instances are created.
     */
    private PaymentsUtil(){}

    /**
     * Base request object with the API version, shared by every request
     */
    private static JSONObject getBaseRequest() throws JSONException {
        // Every request built here starts from this object and carries API version 2.0.
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    /**
     * Provide Google Pay API with a payment amount, currency, and amount status.
     */
    private static JSONObject getTransactionInfo(String price) throws JSONException {
        JSONObject transactionInfo = new JSONObject();
        // The price string is passed through unchanged, so callers must already give the decimal
        // form, for example "12.34".
        transactionInfo.put("totalPrice", price);
        // FINAL marks the amount as the settled total, and the currency is always EUR regardless
        // of the caller.
        transactionInfo.put("totalPriceStatus", "FINAL");
        transactionInfo.put("currencyCode", "EUR");

        return transactionInfo;
    }

    /**
     * Information about the merchant requesting payment information
     */
    private static JSONObject getMerchantInfo(String merchantName) throws JSONException {
        return new JSONObject().put("merchantName", merchantName);
    }

    /**
     * Generate a Google API PaymentsClient instance
     */
    static PaymentsClient createPaymentsClient(Activity activity, EnvironmentUtils.Environment environment) {
        // The wallet environment is picked from the SDK environment, so test and production
        // clients never share settings.
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(Constants.getPaymentsEnvironment(environment)).build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    /**
     * @return JSONArray of array supported card networks
     */
    private static JSONArray getAllowedCardNetworks() {
        return new JSONArray(Constants.SUPPORTED_NETWORKS);
    }

    /**
     * @return JSONArray of array supported card auth methods
     */
    private static JSONArray getAllowedCardAuthMethods() {
        return new JSONArray(Constants.SUPPORTED_METHODS);
    }

    /**
     * Describe the expected returned payment data for the {@link #getCardPaymentMethod} fields
     * parameter.
     *
     * @throws JSONException
     */
    private static JSONObject getBaseCardPaymentMethod(JSONObject billingAddressParameters) throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", getAllowedCardAuthMethods());
        parameters.put("allowedCardNetworks", getAllowedCardNetworks());

        // A billing address is requested only when parameters are given, and null leaves both keys
        // out.
        if (billingAddressParameters != null) {
            parameters.put("billingAddressRequired", true);
            parameters.put("billingAddressParameters", billingAddressParameters);
        }
        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    /**
     * Describe a card payment method including its tokenization specification
     */
    private static JSONObject getCardPaymentMethod(String gatewayName, JSONObject billingAddressParameters) throws JSONException {

        JSONObject cardPaymentMethod = getBaseCardPaymentMethod(billingAddressParameters);
        // Only the payment data request adds tokenization, while the readiness check uses the base
        // card method without it.
        cardPaymentMethod.put("tokenizationSpecification", getGatewayTokenizationSpecification(gatewayName));

        return cardPaymentMethod;
    }

    /**
     * Fills {@link JSONObject} that describes how a payment method should be tokenized
     *
     */
    private static JSONObject getGatewayTokenizationSpecification(String gatewayName) throws JSONException, RuntimeException {
        JSONObject tokenizationSpecification = new JSONObject();

        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        // The gateway-specific tokenization parameters come from Constants and are wrapped as the
        // "parameters" object.
        tokenizationSpecification.put("parameters",
                new JSONObject(Constants.getPaymentGatewayTokenizationParams(gatewayName)));

        return tokenizationSpecification;
    }

    /**
     * An object describing accepted forms of payment by your app, used to determine a viewer's
     * readiness to pay
     *
     * @return JSONObject or null.
     */
    public static JSONObject getIsReadyToPayRequest(JSONObject billingAddressParameters) {
        // Any JSONException yields null instead of a partial request, so callers must check for
        // null.
        try {
            JSONObject baseRequest = getBaseRequest();
            baseRequest.put("allowedPaymentMethods",
                    new JSONArray()
                            .put(getBaseCardPaymentMethod(billingAddressParameters)));

            return baseRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * An object describing information requested in a Google Pay payment sheet
     *
     * @return Payment data expected by your app or null.
     */
    static JSONObject getPaymentDataRequest(String priceCents, String merchantName,
                                            String gatewayName, JSONObject billingAddressParameters, JSONObject shippingAddressParameters) {
        // Any JSONException yields null, so callers must check before passing the request to the
        // payments client.
        try {
            JSONObject paymentDataRequest = getBaseRequest();
            paymentDataRequest.put("allowedPaymentMethods",
                    new JSONArray()
                            .put(getCardPaymentMethod(gatewayName, billingAddressParameters)));

            paymentDataRequest.put("transactionInfo", getTransactionInfo(priceCents));

            paymentDataRequest.put("merchantInfo", getMerchantInfo(merchantName));

            // A shipping address is requested only when parameters are given, and null leaves both
            // keys out.
            if (shippingAddressParameters != null) {
                paymentDataRequest.put("shippingAddressRequired", true);
                paymentDataRequest.put("shippingAddressParameters", shippingAddressParameters);
            }

            return paymentDataRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The amount is divided by 100. For example, 1999 gives "19.99", 500 gives "5.00" and -150
     * gives "-1.50".
     */
    static String microsToString(long micros) {
        // Dividing a long by 100 always has an exact result with at most two decimals, so divide
        // cannot throw here.
        BigDecimal price = new BigDecimal(micros).divide(CENTS);
        // With at most two decimals already present, setScale never rounds and only pads to two
        // places.
        return price.setScale(2, RoundingMode.HALF_EVEN).toString();
    }
}
