package it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Card-check request with raw card data. pan, expire and cvc carry MacParameter priorities 2, 3
 * and 4 in declaration order. The contract and customer fields carry none.
 */
public class ApiVerificaCartaSSLRequest extends ApiBaseRequest {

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

    /** XPay identification number of the contract */ // Contract Number
    @SerializedName("numeroContratto")
    private String nContract;

    /** A code that you can use to identify a group of products or an event. */ // Group Code
    @SerializedName("codiceGruppo")
    private String groupCode;

    /** Expiry date of the contract in DD/MM/YYYY format */ // Contract Date Expiry
    @SerializedName("scadenzaContratto")
    private String contractExpire;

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
    public ApiVerificaCartaSSLRequest(
            String apiKey,
            Card paymentCard,
            String nContract,
            String groupCode,
            Date contractExpire,
            String email,
            String description,
            String taxCode
    ) {
        super(apiKey);
        // Card values are read once here, so later changes to the Card do not reach this request.
        this.pan = paymentCard.getPan();
        this.expire = paymentCard.getExpiry();
        this.cvc = paymentCard.getCvc();
        this.nContract = nContract;
        this.groupCode = groupCode;
        // A fresh SimpleDateFormat is made on each call because the class is not thread-safe. The
        // day is taken in the JVM default time zone, so an instant near midnight can format
        // differently across machines.
        this.contractExpire = new SimpleDateFormat("dd/MM/yyyy").format(contractExpire);
        this.email = email;
        this.description = description;
        this.taxCode = taxCode;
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

    public String getNContract() {
        return nContract;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getContractExpire() {
        return contractExpire;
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
}
