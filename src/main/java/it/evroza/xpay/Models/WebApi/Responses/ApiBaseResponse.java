/*
 * Holds the fields every gateway response shares, which Gson fills by their SerializedName keys.
 * Subclasses add their own fields and may override getError.
 */
package it.evroza.xpay.Models.WebApi.Responses;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Error;

public class ApiBaseResponse {

    @SerializedName("timeStamp")
    private String timeStamp;

    @SerializedName("idOperazione")
    private String requestId;

    @SerializedName("mac")
    private String macResponse;

    @SerializedName("urlRedirect")
    private String urlRedirect;

    public ApiBaseResponse() {
    }

    public ApiBaseResponse(String timeStamp, String requestId, String macResponse, String urlRedirect) {
        this.timeStamp = timeStamp;
        this.requestId = requestId;
        this.macResponse = macResponse;
        this.urlRedirect = urlRedirect;
    }

    public String getMac() {
        return macResponse;
    }

    /** @return the error of the response, null when there is none */
    public Error getError() {
        // Default for responses with no error field. ApiFrontOfficeQPResponse overrides it to
        // build an Error from its message.
        return null;
    }
}
