package it.evroza.xpay.Models.WebApi.Errors;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Error response that carries the server's error object, read from the JSON key errore, plus an
 * optional map of extra parameters alongside the base response fields.
 */
public class ApiErrorResponse extends ApiBaseResponse {
    @SerializedName("errore")
    private Error error;

    private Map<String, String> extraParameters = new HashMap<>();

    public ApiErrorResponse(String timeStamp, String requestId, String macResponse, String cod, Error error, HashMap<String, String> extraParameters) {
        this(timeStamp, requestId, macResponse, cod, error);
        // Replaces the default empty map with the caller's map as given, so a null argument makes
        // getExtraParameters return null.
        this.extraParameters = extraParameters;
    }

    public ApiErrorResponse(String timeStamp, String requestId, String macResponse, String urlRedirect, Error error) {
        super(timeStamp, requestId, macResponse, urlRedirect);
        this.error = error;
    }

    public ApiErrorResponse(Error error){
        this.error = error;
    }

    @Override
    public Error getError(){
        return this.error;
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }
}
