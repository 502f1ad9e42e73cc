/*
 * Groups shared enums. CardBrand is the result type of CardFormInteractor.decodeBrand.
 */
package it.evroza.xpay.Utils;

public class Constants {

    public enum CardBrand {
        VISA,
        MASTERCARD,
        MAESTRO,
        AMEX,
        UNKNOWN
    }
}
