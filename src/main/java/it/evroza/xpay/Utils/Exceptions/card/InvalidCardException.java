/*
 * The empty checked base that the CVV, expiry and PAN exceptions extend.
 */
package it.evroza.xpay.Utils.Exceptions.card;

public class InvalidCardException extends Exception {
}
