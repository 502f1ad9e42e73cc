/*
 * A checked, memberless subtype that a catch of InvalidCardException also handles.
 */
package it.evroza.xpay.Utils.Exceptions.card;

public class InvalidExpiryDateException extends InvalidCardException {
}
