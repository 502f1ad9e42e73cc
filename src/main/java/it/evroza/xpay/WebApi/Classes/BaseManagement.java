/*
 * Base for the API client classes. It holds the Android context, target environment and timeout
 * that subclasses pass on each request. The environment and domain setters assign the static
 * APIUrls.BASE_DOMAIN, so one call changes the host for every instance.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;
import android.os.Parcel;

import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;

public abstract class BaseManagement {

    protected Context context;
    protected EnvironmentUtils.Environment selectedEnvironment = EnvironmentUtils.Environment.PROD;
    protected int timeout = 30000;

    protected BaseManagement(Context context) {
        this.context = context;
    }

    /**
     * Leaves context null and the other fields at their initial values.
     */
    protected BaseManagement(Parcel in) {

    }

    public void setEnvironment(EnvironmentUtils.Environment environment) {
        selectedEnvironment = environment;

        switch (environment) {
            case PROD:
                APIUrls.BASE_DOMAIN = "https://ecommerce.gateway.example";
                break;
            case TEST:
                APIUrls.BASE_DOMAIN = "https://int-ecommerce.gateway.example";
                break;
            case INTEG:
                // TEST and INTEG select the same host.
                APIUrls.BASE_DOMAIN = "https://int-ecommerce.gateway.example";
                break;
            case COLL:
                APIUrls.BASE_DOMAIN = "https://coll-ecommerce.gateway.example";
                break;
            // Other environments keep the previous domain, while selectedEnvironment is still
            // updated.
            default:
                break;
        }

    }

    /**
     * Replaces the host without changing selectedEnvironment. A later setEnvironment call
     * overwrites it.
     */
    public void setDomain(String domain) {
        APIUrls.BASE_DOMAIN = domain;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
