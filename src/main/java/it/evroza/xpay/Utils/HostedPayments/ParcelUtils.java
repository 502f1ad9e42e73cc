/*
 * Declares three enums of caller identifiers, with one or two constants each. The constants have
 * no fields, so only their name and ordinal tell them apart.
 */
package it.evroza.xpay.Utils.HostedPayments;

public class ParcelUtils {

    public enum HPCaller{
        API_CREA_NONCE
    }

    public enum PrimiPagamentiCaller {
        API_CREA_NONCE_VERIFICA_CARTA,
        API_CREA_NONCE_PRIMO_PAGAMENTO_3DS
    }

    public enum RicorrenzeCaller{
        API_CREA_NONCE_PAGA_RICO_3DS
    }

}
