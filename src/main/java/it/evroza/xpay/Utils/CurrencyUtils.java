/*
 * Declares no members and has no behaviour of its own.
 */
package it.evroza.xpay.Utils;

public class CurrencyUtils {
}
