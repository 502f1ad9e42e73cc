/*
 * Holds card details, derives an expiry string and a brand once at construction, checks basic
 * validity, and prints a masked form that hides the CVC and all but the last four digits of the
 * PAN.
 */
package it.evroza.xpay.Models;

import it.evroza.xpay.Utils.Constants;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.GenericUtils;
import it.evroza.xpay.nativeForm.view.CardFormInteractor;

import java.util.Calendar;

public class Card {

    private static final String TAG = "Card";
    private String pan;
    private int month;
    private int year;
    private String expiry;
    private String cvc;
    private Constants.CardBrand brand;

    public Card(String pan, int month, int year, String cvc) {
        this.pan = pan;
        this.month = month;
        this.year = year;
        // Built from the year followed by the month text from GenericUtils.addZeroToDate; it stays
        // fixed because the class has no setters.
        this.expiry = year + GenericUtils.addZeroToDate(String.valueOf(month));
        this.cvc = cvc;
        this.brand = new CardFormInteractor().decodeBrand(pan);
    }

    public boolean isValid(){
        try{
            // Any exception, such as Integer.valueOf throwing on a null or non-numeric CVC, yields
            // false. Only the year is compared with today's date.
            return !"".equals(pan) && EnvironmentUtils.isStringLong(pan)
                    && (month > 0 && month < 13)
                    && (year >= Calendar.getInstance().get(Calendar.YEAR))
                    && Integer.valueOf(cvc) > 0;
        } catch (Exception e){
            return false;
        }
    }

    public String getExpiry() {
        return expiry;
    }

    public String getCvc() {
        return cvc;
    }

    public String getPan() {
        return pan;
    }

    public Constants.CardBrand getBrand(){
        return this.brand;
    }

    @Override
    public String toString() {
        // A 16-digit PAN ending in 1111 prints as ****1111. A null PAN, or one of four or fewer
        // characters, prints as ****.
        return String.format("Card details:" +
                        " \nPAN: %s" +
                        "\nBRAND: %s" +
                        "\nEXPIRY: %s" +
                        "\nCVV: %s",
                (pan != null && pan.length() > 4) ? "****" + pan.substring(pan.length() - 4) : "****",
                brand, expiry, "***");
    }
}
