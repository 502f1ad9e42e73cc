package it.evroza.xpay.Models.WebApi.Responses.FrontOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.WebApi.Annotations.MacParameter;
import it.evroza.xpay.WebApi.Annotations.MacParameterBaseExclusion;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;

/** The gateway's return from the hosted page; its MAC covers codTrans, esito, importo, divisa and codAut. */
@MacParameterBaseExclusion
public class ApiFrontOfficeQPResponse extends ApiBaseResponse {

    @SerializedName("codTrans")
    @MacParameter(priority = 1)
    private String codTrans;

    /** "OK" when the payment is authorized */
    @SerializedName("esito")
    @MacParameter(priority = 2)
    private String esito;

    /**
     * This is a String, so the amount joins the MAC exactly as the gateway sent it, not
     * reformatted as a number.
     */
    @SerializedName("importo")
    @MacParameter(priority = 3)
    private String amount;

    @SerializedName("divisa")
    @MacParameter(priority = 4)
    private String currency;

    /** Authorization code */
    @SerializedName("codAut")
    @MacParameter(priority = 5)
    private String authCode;

    @SerializedName("messaggio")
    private String message;

    /**
     * @return true when the payment is authorized and the return's MAC is the one of the merchant's secret key
     */
    public boolean isValid() {
        try {
            // esito is checked first. A missing MAC fails before equals. The expected MAC is
            // recomputed from this response's own fields with the merchant key.
            return "OK".equals(esito) && getMac() != null && getMac().equals(XPay.macConfig.getParametricMAC(this));
        } catch (UnsupportedEncodingException e) {
            // An encoding failure while computing the MAC counts as an invalid return instead of
            // reaching the caller.
            return false;
        }
    }

    public String getCodTrans() {
        return codTrans;
    }

    @Override
    public Error getError() {
        // A new Error on each call, or null when the return carried no message.
        return message != null ? new Error(message) : null;
    }
}
