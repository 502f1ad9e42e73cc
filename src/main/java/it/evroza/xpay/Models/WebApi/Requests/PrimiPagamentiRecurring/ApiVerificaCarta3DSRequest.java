package it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Card-check 3DS request. Only the nonce carries a MacParameter priority (2). Contract and
 * customer fields have none.
 */
public class ApiVerificaCarta3DSRequest extends ApiBaseRequest {

    /** Payment nonce */
    @SerializedName("xpayNonce")
    @MacParameter(priority = 2)
    private String nonce;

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
     * contractExpire must be non-null, or formatting throws NullPointerException. The remaining
     * strings are stored as given, nulls included.
     */
    public ApiVerificaCarta3DSRequest(
            String apiKey,
            String nonce,
            String nContract,
            String groupCode,
            Date contractExpire,
            String email,
            String description,
            String taxCode
    ) {
        super(apiKey);
        this.nonce = nonce;
        this.nContract = nContract;
        this.groupCode = groupCode;
        // A new SimpleDateFormat is made per call because the class is not thread-safe. The date
        // is rendered in the JVM default time zone with zero-padded two-digit day and month, so
        // the same instant may give a different day on a machine in another zone.
        this.contractExpire = new SimpleDateFormat("dd/MM/yyyy").format(contractExpire);
        this.email = email;
        this.description = description;
        this.taxCode = taxCode;
    }

    public String getNonce() {
        return nonce;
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
