package com.dradalor.airbi;

import android.content.Context;

import com.google.gson.Gson;
import com.dradalor.airbi.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ABConfigUtilities
 * This class loads the required configuration from an encrypted asset file at application startup
 */
class ABConfigUtilities {
    // Static fields
    private static ABConfigUtilities instance = null;

    // Private fields
    private String TAG = "ABConfigUtilities";
    private String CONFIG_JSON_FILE_NAME = "caligoo_configuration.license";
    private Context context = null;             // Reference to context

    /**
     * Stays null if the asset cannot be read, decrypted or parsed, which isConfigurationCompleted
     * reports as false.
     */
    private ABConfigParameters configParameters = null;

    /**
     * ABConfigParameters
     * Inner class storing configuration parameters coming from the decrypted JSON asset file
     */
    private class ABConfigParameters {
        /**
         * Gson matches JSON keys to these field names, so renaming a field stops that key from
         * being read.
         */
        private String appName = "";
        private String androidToken = "";
    }

    /**
     * Private constructor, use getInstance
     * @param ctx Context
     */
    private ABConfigUtilities(Context ctx) {
        Logger.d(TAG, "ABConfigUtilities Created !", Logger.DEBUG_LOG);

        // Store context reference
        this.context = ctx;

        // Loads application configurations...
        try {
            Gson gson = new Gson();
            // A null result covers every decryption failure and leaves configParameters null.
            String CONFIG_JSON_DEFINITION_STRING = decryptConfigJSONFile();
            if (CONFIG_JSON_DEFINITION_STRING != null) {
                configParameters = gson.fromJson(CONFIG_JSON_DEFINITION_STRING, ABConfigParameters.class);
            }
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
        }

    }

    /**
     * Returns the shared instance, creating it on first use
     * @param ctx Context
     * @return The shared instance
     */
    public static ABConfigUtilities getInstance(Context ctx) {
        // Only the first caller's context is stored; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new ABConfigUtilities(ctx);
        }

        return instance;
    }

    /**
     * Decrypts the configuration asset file
     * @return The decrypted JSON content, or null on failure
     */
    private String decryptConfigJSONFile() {
        try {
            byte[] keyBytes = new byte[16]; // AES key placeholder
            byte[] ivBytes = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
            String CIPHER_NAME = "AES/CBC/PKCS5Padding";
            SecretKeySpec key = new SecretKeySpec(keyBytes,"AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher = null;
            cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            InputStream is = context.getResources().getAssets().open(CONFIG_JSON_FILE_NAME);
            int tmp;
            ByteArrayOutputStream  arraybuffer = new ByteArrayOutputStream();
            // Reads the whole asset into memory, because doFinal needs the complete ciphertext to
            // check the padding.
            while ((tmp = is.read()) != -1) {
                arraybuffer.write(tmp);
            }

            final byte[] dec = cipher.doFinal(arraybuffer.toByteArray());
            // Bytes are decoded with the platform default charset.
            return new String(dec);
        } catch (Exception e) {
            // Any failure, such as a missing asset or bad padding, yields null instead of an
            // exception.
            return null;
        }
    }

    /**
     * @return True if the configuration has been loaded
     */
    boolean isConfigurationCompleted() {
        return (configParameters != null);
    }


    /**
     * Requires isConfigurationCompleted() to be true first; otherwise configParameters is null and
     * this throws NullPointerException.
     */
    String getAppName() {
        return configParameters.appName;
    }

    /**
     * Same precondition as getAppName: check isConfigurationCompleted() before calling.
     */
    String getToken() {
        return configParameters.androidToken;
    }
}
