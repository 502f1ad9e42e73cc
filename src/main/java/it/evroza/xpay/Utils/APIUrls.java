package it.evroza.xpay.Utils;

public class APIUrls {

    /** Gateway domain, set by BaseManagement.setEnvironment / setDomain (XPay starts it on PROD). */
    public static String BASE_DOMAIN;

    /** Hosted payment page, on BASE_DOMAIN */
    public static final String FRONT_OFFICE_QP = "/ecomm/hosted/paga";

    /** Where the gateway returns after a payment and after a cancel; the SDK's page screen stops there. */
    public static final String RESULT_URL = "https://sdk.xpay.it/result";
    /**
     * FrontOffice.paga sends this encoded as url_back, and RESULT_URL as url.
     */
    public static final String CANCEL_URL = "https://sdk.xpay.it/cancel";
}
