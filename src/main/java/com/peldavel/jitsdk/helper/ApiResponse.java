/*
 * Holds one server reply as an error code, a text result and a message, with toString printing all
 * three for logs.
 */
package com.peldavel.jitsdk.helper;

public class ApiResponse {
    public Double ErrorCode;
    public String Result;
    public String Message;

    public ApiResponse(Double errorCode, String result, String message) {
        this.ErrorCode = errorCode;
        this.Result = result;
        this.Message = message;
    }

    @Override
    public String toString() {
        return "ErrorCode: " + ErrorCode + " - Result: " + Result + " - Message: " + Message;
    }
}
