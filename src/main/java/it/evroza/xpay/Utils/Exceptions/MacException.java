/*
 * A checked exception whose message is the text passed to its only constructor.
 */
package it.evroza.xpay.Utils.Exceptions;

public class MacException extends Exception {

    public MacException(String messaggio) {
        super(messaggio);

    }
}
