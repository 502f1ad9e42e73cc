/*
 * Maps the leading digits of a card number to a brand. The checks run in order, so the first match
 * wins.
 */
package it.evroza.xpay.nativeForm.view;

import it.evroza.xpay.Utils.Constants;

public class CardFormInteractor {

    /** The brand of a card from the first digits of its PAN. */
    public Constants.CardBrand decodeBrand(String pan) {
        // A null number is UNKNOWN rather than a NullPointerException.
        if (pan == null) {
            return Constants.CardBrand.UNKNOWN;
        } else if (pan.startsWith("4")) {
            return Constants.CardBrand.VISA;
        } else if (pan.matches("^(5[1-5]|2[2-7]).*")) {
            return Constants.CardBrand.MASTERCARD;
        } else if (pan.matches("^3[47].*")) {
            return Constants.CardBrand.AMEX;
        } else if (pan.matches("^(5[06-9]|6).*")) {
            // Reached only after the Mastercard test, so 5012 gives MAESTRO and 5212 gives
            // MASTERCARD.
            return Constants.CardBrand.MAESTRO;
        }
        return Constants.CardBrand.UNKNOWN;
    }
}
