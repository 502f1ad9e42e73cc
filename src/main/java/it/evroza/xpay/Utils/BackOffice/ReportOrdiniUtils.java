/*
 * Holds the two label enums for order reports, one for transaction states and one for payment
 * channels. Each constant carries a text label that toString returns in place of its name.
 */
package it.evroza.xpay.Utils.BackOffice;

public class ReportOrdiniUtils {

    public enum Status {

        AUTHORIZED("Autorizzato"),
        UNAUTHORIZED("Negato"),
        CANCELED("annullato"),
        BUILT_IN("incassato"),
        REFUNDED("rimborsato"),
        NOT_CREATED("nonCreato"),
        BUILT_PARTIAL("incParziale"),
        PARTIAL_REFUND("rimbParziale");

        private final String text;

        Status(String s) {
            text = s;
        }

        /**
         * Returns the constructor label, so BUILT_IN prints as "incassato". name() still gives
         * "BUILT_IN".
         */
        public String toString() {
            return text;
        }
    }

    public enum Channel {

        ALL("All"),
        MYSI("MySi"),
        MYBANK("MyBank"),
        CREDIT_CARD("CartaCredito"),
        PAYPAL("PayPal");

        private final String text;

        Channel(String s) {
            text = s;
        }

        /**
         * String concatenation yields "CartaCredito" for CREDIT_CARD.
         */
        public String toString() {
            return text;
        }
    }
}
