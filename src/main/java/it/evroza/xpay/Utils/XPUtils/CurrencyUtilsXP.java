/*
 * Adds no members, so it offers exactly what CurrencyUtils declares.
 */
package it.evroza.xpay.Utils.XPUtils;

import it.evroza.xpay.Utils.CurrencyUtils;

public class CurrencyUtilsXP extends CurrencyUtils {
}
