/*
 * Computes a request MAC. Reflection gathers name/value pairs from the request's fields, and
 * createMessage joins them with the configured separators and appends the secret key. A
 * MessageDigest hashes the message, and MACpuro turns the digest into lowercase hex. Optional
 * Base64 encoding, URL-encoding and uppercasing then follow, in that order. getParametricMAC reads
 * the algorithm, flags and separators from the static XPay.macConfig and takes only the secret key
 * from this instance, so settings take effect only when applied to that shared instance.
 */
package it.evroza.xpay.Models.WebApi.Config;

import android.util.Base64;

import it.evroza.xpay.Utils.GenericUtils;
import it.evroza.xpay.WebApi.Annotations.MacParameterBaseExclusion;
import it.evroza.xpay.WebApi.Utils.ApiUtils;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MacConfig {
    private static final String TAG = "MacConfig";

    /**
     * With these defaults, the pairs a=1 and b=2 give the message a=1b=2 followed by the secret
     * key.
     */
    private String internalSeparator = "=";
    private String externalSeparator = "";

    /**
     * Must be a name that MessageDigest.getInstance accepts, otherwise getParametricMAC throws a
     * RuntimeException.
     */
    private String algorithm = "SHA1";
    private boolean isUppercase;
    private String secretKey;
    private boolean isBase64Encode;
    private boolean isUrlEncode;
    private boolean isOnlyValues;

    public MacConfig(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Set the separator symbol between keys and values.
     *
     * @param internalSeparator Separator between the name of the param and the value.
     */
    public void setInternalSeparator(String internalSeparator) {
        this.internalSeparator = internalSeparator;
    }

    /**
     * Set the separator symbol between keys set.
     *
     * @param externalSeparator Separator between the keys.
     */
    public void setExternalSeparator(String externalSeparator) {
        this.externalSeparator = externalSeparator;
    }

    /**
     * Set the algorithms used to calculate the MAC.
     *
     * @param algorithm The algorithm
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Set if the MAC must be calculated in uppercase.
     * default -> false
     */
    public void setUppercase(boolean uppercase) {
        this.isUppercase = uppercase;
    }

    public String getInternalSeparator() {
        return internalSeparator;
    }

    public String getExternalSeparator() {
        return externalSeparator;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isUppercase() {
        return isUppercase;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public boolean isbase64Encode() {
        return isBase64Encode;
    }

    public void setBase64Encode(boolean base64Encode) {
        isBase64Encode = base64Encode;
    }

    public boolean isUrlEncode() {
        return isUrlEncode;
    }

    public void setUrlEncode(boolean urlEncode) {
        isUrlEncode = urlEncode;
    }

    public boolean isOnlyValues() {
        return isOnlyValues;
    }

    public void setOnlyValues(boolean onlyValues) {
        isOnlyValues = onlyValues;
    }

    /**
     * Return the parametric calculation of the mac for the given request.
     *
     * @param parameters  The request whose MAC parameters are used
     * @param <T>         The type of request
     *
     * @return The encoded MAC string
     */
    public <T> String getParametricMAC(T parameters) throws UnsupportedEncodingException {
        MacPair[] orderMac;
        // When the request class carries MacParameterBaseExclusion, only its own declared fields
        // are scanned. Otherwise the declared fields of its direct superclass are scanned as well.
        if (parameters.getClass().getAnnotation(MacParameterBaseExclusion.class) != null) {
            orderMac = ApiUtils.getParametersByAPI(parameters.getClass().getDeclaredFields(), parameters);
        } else {
            orderMac = ApiUtils.getParametersByAPI(GenericUtils.joinArrayGeneric(new Field[][]{parameters.getClass().getSuperclass().getDeclaredFields(), parameters.getClass().getDeclaredFields()}), parameters);
        }

        String[] parNames = new String[orderMac.length];
        String[] parValues = new String[orderMac.length];
        for (int i = 0; i < orderMac.length; i++) {
            parNames[i] = orderMac[i].getKey();
            parValues[i] = orderMac[i].getValue();
        }

        String message = createMessage(parNames, parValues, secretKey);

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(XPay.macConfig.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Algoritmo per il MAC (" + XPay.macConfig.getAlgorithm() + ") non trovato");
        }

        // The message is encoded as ISO-8859-15 before hashing, so any character outside that
        // charset is replaced and no longer affects the MAC.
        byte[] hash = MACpuro(md, message, "ISO-8859-15");
        String encodedMac;
        // Base64 encodes the hex text, not the raw digest. Without this flag, the hex text is
        // returned as is.
        if (XPay.macConfig.isbase64Encode()) {
            encodedMac = Base64.encodeToString(hash, Base64.NO_WRAP);
        } else {
            encodedMac = new String(hash);
        }

        if (XPay.macConfig.isUrlEncode()) {
            // Runs after Base64, so the characters '+', '/' and '=' become percent escapes.
            encodedMac = URLEncoder.encode(encodedMac);
        }

        // Runs last, so it also uppercases percent escapes and Base64 letters.
        if (XPay.macConfig.isUppercase()) {
            return encodedMac.toUpperCase();
        }

        return encodedMac;
    }

    /**
     * Each pair becomes name, internal separator, value, external separator. isOnlyValues drops
     * the name and the internal separator, a null value adds nothing, and the secret key ends the
     * message. For example, with isOnlyValues set and '|' as the external separator, values 1 and
     * 2 give 1|2|key.
     */
    private String createMessage(String[] parNames, String[] parValues, String secKey) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < parValues.length; i++) {
            if (!XPay.macConfig.isOnlyValues) {
                message.append(parNames[i]);
                message.append(XPay.macConfig.getInternalSeparator());
            }
            if (parValues[i] != null) {
                message.append(parValues[i]);
            }
            message.append(XPay.macConfig.getExternalSeparator());
        }
        message.append(secKey);

        return message.toString();
    }

    /**
     * Hex-encodes the digest as two characters per byte. toHexString sign-extends a negative byte:
     * -102 gives ffffff9a, and only the last two characters, 9a, are kept. A byte of 5 gives 5 and
     * is padded to 05, so a 20-byte SHA1 digest yields 40 characters.
     */
    private byte[] MACpuro(MessageDigest md, String msginput, String encode)
            throws UnsupportedEncodingException {
        byte[] digest = md.digest(msginput.getBytes(encode));
        String md5 = "";
        for (byte b : digest) {
            String hexString = Integer.toHexString(b);
            String s;
            if (hexString.length() > 2) {
                s = Integer.toHexString(b).substring(hexString.length() - 2);
            } else {
                if (hexString.length() == 2) {
                    s = Integer.toHexString(b);
                } else {
                    //hexString.length() == 1
                    s = "0" + Integer.toHexString(b);
                }
            }
            md5 = md5 + s;
        }
        return md5.getBytes();
    }
}
