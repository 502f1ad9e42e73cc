/*
 * Lists the gateway environments and tests whether text parses as a long.
 */
package it.evroza.xpay.Utils;

public class EnvironmentUtils {

    public enum Environment {
        PROD,
        TEST,
        INTEG,
        COLL
    }

    /**
     * Null, empty, decimal or out-of-range text makes parseLong throw, so the result is false.
     */
    public static boolean isStringLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
