package it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

/**
 * Request carrying raw card data with amount, currency and transaction ID. Only codTrans (2),
 * currency (3) and amount (4) carry MacParameter priorities, so priority order runs opposite to
 * declaration order and the card fields have none. resultUrl is fixed by its initializer, since no
 * constructor or setter changes it.
 */
public class ApiCreaNoncePrimoPagamento3DSRequest extends ApiBaseRequest {

    /** Url to receive the payment result through API */
    @SerializedName("urlNotifica")
    private String notificationUrl;

    /** Url where to redirect the result page of transaction*/
    @SerializedName("urlRisposta")
    private String resultUrl = "https://sdk.xpay.it/result";


    /** Credit card PAN */ // Card Number
    @SerializedName("pan")
    private String pan;

    /** Card expire data */ // Card Expires
    @SerializedName("scadenza")
    private String expire;

    /** Card CVC */ // Card CVC
    @SerializedName("cvv")
    private String cvc;

    /** Transaction Amount in euro cents */ // Amount
    @SerializedName("importo")
    @MacParameter(priority = 4)
    private long amount;

    /** Transaction currency, use 978 for EUR */ // Currency Code
    @SerializedName("divisa")
    @MacParameter(priority = 3)
    private int currency;

    /** It refers to the transaction ID on merchant's system
     * <br> For each transaction must be sent an ID different from others */ // Transaction ID
    @SerializedName("codiceTransazione")
    @MacParameter(priority = 2)
    private String codTrans;


    /**
     * paymentCard must be non-null. Its values are read once here, so later changes to the Card do
     * not reach this request. Amount is in cents: 10.50 EUR is passed as 1050.
     */
    public ApiCreaNoncePrimoPagamento3DSRequest(String apiKey, Card paymentCard, long amount, int currency, String codTrans) {
        super(apiKey);
        this.pan = paymentCard.getPan();
        this.expire = paymentCard.getExpiry();
        this.cvc = paymentCard.getCvc();
        this.amount = amount;
        this.currency = currency;
        this.codTrans = codTrans;
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getCodTrans() {
        return codTrans;
    }
}
