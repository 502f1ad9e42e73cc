/*
 * Holds one server reply whose result is a map from names to values, next to the error code and
 * message; toString prints all three.
 */
package com.peldavel.jitsdk.helper;

import java.util.HashMap;

public class ApiResponseDic {
    public Double ErrorCode;
    public HashMap<String, Object> Result;
    public String Message;

    public ApiResponseDic(Double errorCode, HashMap<String, Object> result, String message) {
        this.ErrorCode = errorCode;
        this.Result = result;
        this.Message = message;
    }

    @Override
    public String toString() {
        return "ErrorCode: " + ErrorCode + " - Result: " + Result + " - Message: " + Message;
    }
}
