/*
 * The enum's toString returns "SI" for ACCEPTED and "NO" for NOT_ACCEPTED, not the constant names,
 * so text built from a value carries the short label.
 */
package it.evroza.xpay.Utils.Varie;

public class DCCGenericUtils {

    public enum ExchangeRate {

        ACCEPTED("SI"),
        NOT_ACCEPTED("NO");

        private final String text;

        ExchangeRate(String s) {
            text = s;
        }

        public String toString() {
            return text;
        }
    }
}
