package it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * First SSL payment carrying raw card data. Priorities 2 to 8 cover contract number, transaction
 * ID, amount, currency and the card fields. Group code, contract expiry and customer fields carry
 * none.
 */
public class ApiPrimoPagamentoSSLRequest extends ApiBaseRequest {

    /** Optional. XPay identification number of the contract */ // Contract Number
    @SerializedName("numeroContratto")
    @MacParameter(priority = 2)
    private String nContract;
    /** A code that you can use to identify a group of products or an event. */ // Group Code
    @SerializedName("codiceGruppo")
    private String groupCode;
    /** It is the transaction ID on the merchant's system <br>
     * For each transaction an ID must be sent which is different from others */ //Transaction ID
    @SerializedName("codiceTransazione")
    @MacParameter(priority = 3)
    private String codTrans;

    /** Transaction amount in euro cents */ // Amount
    @SerializedName("importo")
    @MacParameter(priority = 4)
    private long amount;

    /** Transaction currency, use 978 for EUR */ // Currency Code
    @SerializedName("divisa")
    @MacParameter(priority = 5)
    private int currency;

    // Card
    @SerializedName("pan")
    @MacParameter(priority = 6)
    private String pan;
    /**
     * expire has priority 8 and cvc 7, so priority order does not follow declaration order. Keep
     * the numbers unchanged when moving fields.
     */
    @SerializedName("scadenza")
    @MacParameter(priority = 8)
    private String expire;
    @SerializedName("cvv")
    @MacParameter(priority = 7)
    private String cvc;

    /** Expiry date of the contract in DD/MM/YYYY format */
    @SerializedName("scadenzaContratto")
    private String contractExpires;

    /** Optional. Email that X Pay will use to send the transaction receipt */
    @SerializedName("mail")
    private String email;

    /** Optional. Description added to the transaction */
    @SerializedName("descrizione")
    private String description;

    /** Optional. Tax code of the customer */
    @SerializedName("codiceFiscale")
    private String taxCode;


    /**
     * paymentCard and contractExpire must be non-null, or construction throws
     * NullPointerException. nContract, email, description and taxCode may be null.
     */
    public ApiPrimoPagamentoSSLRequest(
            String apiKey,
            String nContract,
            String groupCode,
            String codTrans,
            long amount,
            int currency,
            Card paymentCard,
            Date contractExpire,
            String email,
            String description,
            String taxCode
    ) {
        super(apiKey);
        this.nContract = nContract;
        this.groupCode = groupCode;
        this.codTrans = codTrans;
        // Amount is in cents: 10.50 EUR is passed as 1050.
        this.amount = amount;
        this.currency = currency;
        //card
        this.pan = paymentCard.getPan();
        // Card values are copied once here. Later changes to the Card are not reflected.
        this.expire = paymentCard.getExpiry();
        this.cvc = paymentCard.getCvc();
        // A fresh SimpleDateFormat is made per call because the class is not thread-safe. The date
        // is rendered in the JVM default time zone, with two-digit day and month and a four-digit
        // year.
        this.contractExpires = new SimpleDateFormat("dd/MM/yyyy").format(contractExpire);
        this.email = email;
        this.description = description;
        this.taxCode = taxCode;
    }

    public String getNContract() {
        return nContract;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getContractExpires() {
        return contractExpires;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getPan() {
        return pan;
    }

    public String getCvc() {
        return cvc;
    }

    public String getExpire() {
        return expire;
    }
}
