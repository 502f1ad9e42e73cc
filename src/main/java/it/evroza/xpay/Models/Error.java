package it.evroza.xpay.Models;

import com.google.gson.annotations.SerializedName;

/** Error reported by the gateway or by the SDK. */
public class Error {

    /**
     * The gateway sends its error text under "messaggio"; Gson fills this field only under that
     * key.
     */
    @SerializedName("messaggio")
    private String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
