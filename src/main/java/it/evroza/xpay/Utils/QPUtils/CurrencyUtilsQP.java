/*
 * Holds the ISO 4217 alphabetic code for the euro as a string constant.
 */
package it.evroza.xpay.Utils.QPUtils;

public class CurrencyUtilsQP {

    public static final String EUR = "EUR";
}
