package it.evroza.xpay.Models.WebApi.Requests.FrontOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;
import it.evroza.xpay.WebApi.Annotations.MacParameterBaseExclusion;

/** Payment on the gateway's hosted page; its MAC covers codTrans, divisa and importo. */
@MacParameterBaseExclusion
public class ApiFrontOfficeQPRequest extends ApiBaseRequest {

    /** It refers to the transaction ID on merchant's system */ // Transaction ID
    @SerializedName("codTrans")
    @MacParameter(priority = 1)
    private String codTrans;

    /** Transaction currency, e.g. "EUR" */ // Currency Code
    @SerializedName("divisa")
    @MacParameter(priority = 2)
    private String currency;

    /** Transaction Amount in euro cents */ // Amount
    @SerializedName("importo")
    @MacParameter(priority = 3)
    private long amount;

    /**
     * The amount is in cents, so 12.50 EUR is 1250. codTrans, currency and amount join the MAC in
     * that priority order.
     */
    public ApiFrontOfficeQPRequest(String alias, String codTrans, String currency, long amount) {
        super(alias);
        this.codTrans = codTrans;
        this.currency = currency;
        this.amount = amount;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public String getCurrency() {
        return currency;
    }

    public long getAmount() {
        return amount;
    }
}
