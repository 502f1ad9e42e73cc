package it.evroza.xpay;

import android.content.Context;

import it.evroza.xpay.Models.WebApi.Config.MacConfig;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.WebApi.Classes.FrontOffice;
import it.evroza.xpay.WebApi.Classes.PagamentiSincroni;

/**
 * Entry point of the SDK: holds the merchant's MAC settings and the managers of each group of services.
 */
public class XPay {

    /** MAC settings built on the merchant's secret key, read by {@link MacConfig}. */
    public static MacConfig macConfig;

    /** Payments on the gateway's hosted page. */
    public final FrontOffice FrontOffice;

    /** Synchronous payments (environment, domain and timeout settings). */
    public final PagamentiSincroni PagamentiSincroni;

    /**
     * macConfig is static: each new XPay replaces the key that every request and response MAC
     * uses.
     */
    public XPay(Context context, String secretKey) {
        macConfig = new MacConfig(secretKey);
        this.FrontOffice = new FrontOffice(context);
        this.PagamentiSincroni = new PagamentiSincroni(context);
        // The domain is shared by every manager: a new instance starts on production, as their selectedEnvironment says
        this.FrontOffice.setEnvironment(EnvironmentUtils.Environment.PROD);
    }
}
