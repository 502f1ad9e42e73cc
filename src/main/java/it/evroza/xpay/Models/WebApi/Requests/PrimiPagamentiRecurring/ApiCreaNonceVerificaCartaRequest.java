package it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

/**
 * Card-check nonce request. pan, expire and cvc are the only fields with MacParameter priorities
 * (2, 3, 4). resultUrl is fixed by its initializer.
 */
public class ApiCreaNonceVerificaCartaRequest extends ApiBaseRequest {

    /** Url where to redirect the result page of transaction */
    @SerializedName("urlRisposta")
    private String resultUrl = "https://sdk.xpay.it/result";

    /** Credit card PAN */ // Card Number
    @SerializedName("pan")
    @MacParameter(priority = 2)
    private String pan;

    /** Credit card expiry date */ // Card Expires
    @SerializedName("scadenza")
    @MacParameter(priority = 3)
    private String expire;

    /** Credit card CVC */ // Card CVC
    @SerializedName("cvv")
    @MacParameter(priority = 4)
    private String cvc;

    /**
     * paymentCard must be non-null. Its values are copied once, at construction.
     */
    public ApiCreaNonceVerificaCartaRequest(String apiKey, Card paymentCard) {
        super(apiKey);
        this.pan = paymentCard.getPan();
        this.expire = paymentCard.getExpiry();
        this.cvc = paymentCard.getCvc();
    }

    public String getPan() {
        return pan;
    }

    public String getExpire() {
        return expire;
    }

    public String getCvc() {
        return cvc;
    }
}
