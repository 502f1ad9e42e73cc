package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

/**
 * Manager of the synchronous payments; its settings (environment, domain, timeout) come from {@link BaseManagement}.
 */
public final class PagamentiSincroni extends BaseManagement {

    /**
     * XPay sets the shared environment through FrontOffice, not through this manager.
     */
    public PagamentiSincroni(Context context) {
        super(context);
    }
}
