/*
 * Fetches a Stripe ephemeral key from a web service with an authenticated GET and hands the parsed
 * reply to a callback. getKey builds the query from the current cinema, the username, the
 * requested API version and a hashed token, stores it in the static url field and starts an
 * XMLParse task. The task shows a blocking progress dialog and downloads and parses the XML reply
 * on a background thread. Then, on the UI thread, it dismisses the dialog and calls
 * onAPIGetStripeEphemeralKeyOk or onAPIGetStripeEphemeralKeyError. Failures while building the
 * request, fetching or parsing end in the error callback with an empty message.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetStripeEphemeralKey {
    /**
     * Written by getKey with the full query string and read by doInBackground; being static, it
     * holds whatever the latest getKey call set.
     */
    private static String url = "";
    protected Context context;
    /**
     * Null is allowed; each dispatch checks it before calling.
     */
    private APIGetStripeEphemeralKeyCallback mFragmentCallback;

    public interface APIGetStripeEphemeralKeyCallback {
        void onAPIGetStripeEphemeralKeyError(String message);

        void onAPIGetStripeEphemeralKeyOk(HashMap<String, String> result);
    }

    /**
     * Takes no input; the request comes entirely from the static url.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
        private ProgressDialog pDialog;

        private XMLParse() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialog progressDialog = this.pDialog;
            // A new task has no dialog yet, so one is created; it cannot be cancelled and stays up
            // until onPostExecute dismisses it.
            if (progressDialog == null || !progressDialog.isShowing()) {
                this.pDialog = new ProgressDialog(APIGetStripeEphemeralKey.this.context);
                this.pDialog.setMessage(APIGetStripeEphemeralKey.this.context.getString(R.string.Loading));
                this.pDialog.setIndeterminate(true);
                this.pDialog.setCancelable(false);
                this.pDialog.show();
            }
        }

        @Override
        protected HashMap<String, String> doInBackground(String... string) {
            // Holds the most recent text node, including whitespace between elements.
            String tag = null;
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(APIGetStripeEphemeralKey.url);
                httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false));
                String responseString = EntityUtils.toString(client.execute(httpGet).getEntity());
                // Stays null until an opening ResponseStripe tag appears, so elements outside that
                // wrapper are never stored.
                HashMap<String, String> result = null;
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(new StringReader(responseString));
                    int eventType = parser.getEventType();
                    // Event codes: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT. Each closing
                    // element inside ResponseStripe is stored with the last text seen, so
                    // <Error>false</Error> adds Error=false.
                    while (true) {
                        // End of document without a complete ResponseStripe element
                        if (eventType == 1) {
                            return null;
                        }
                        String tagname = parser.getName();
                        if (eventType == 2) {
                            if (tagname.equals("ResponseStripe")) {
                                result = new HashMap<>();
                            }
                        } else if (eventType != 3) {
                            if (eventType == 4) {
                                tag = parser.getText();
                            }
                        } else if (tagname.equals("ResponseStripe")) {
                            // The map is returned as soon as the wrapper closes; a reply that
                            // reaches END_DOCUMENT without this closing tag yields null.
                            return result;
                        } else if (!(result == null || tagname == null || tag == null)) {
                            result.put(tagname, tag);
                        }
                        eventType = parser.next();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    // Unlike the capture request, a parse error discards partial data and returns
                    // null.
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                return null;
            } catch (IOException e3) {
                e3.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            try {
                ((AppCompatActivity) APIGetStripeEphemeralKey.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (XMLParse.this.pDialog != null && XMLParse.this.pDialog.isShowing()) {
                            XMLParse.this.pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
            }
            // A null or empty map, a missing Error entry or Error equal to "true" counts as
            // failure; only an Error value other than "true" reaches the ok callback, which
            // receives the whole map.
            if (result == null || result.size() == 0 || result.get("Error") == null || result.get("Error").equals("true")) {
                ((AppCompatActivity) APIGetStripeEphemeralKey.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (APIGetStripeEphemeralKey.this.mFragmentCallback != null) {
                            APIGetStripeEphemeralKey.this.mFragmentCallback.onAPIGetStripeEphemeralKeyError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) APIGetStripeEphemeralKey.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (APIGetStripeEphemeralKey.this.mFragmentCallback != null) {
                            APIGetStripeEphemeralKey.this.mFragmentCallback.onAPIGetStripeEphemeralKeyOk(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * ctx must be an AppCompatActivity whose application object is a DataManager; a wrong type in
     * getKey is caught and reported as an error.
     */
    public APIGetStripeEphemeralKey(Context ctx, APIGetStripeEphemeralKeyCallback callback) {
        this.context = ctx;
        this.mFragmentCallback = callback;
    }

    /**
     * Form-encodes for a URL query in UTF-8, so a space becomes "+" and "@" becomes "%40"; null
     * stays null and is then written as "null".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Call on the UI thread, since it starts an AsyncTask. api_version goes into both the hashed
     * token and the query as given, without encoding.
     */
    public void getKey(String api_version) {
        try {
            MyStateManager manager = ((DataManager) this.context.getApplicationContext()).getStateManager();
            String idcinema = "0";
            // Multi-cinema builds use the current cinema's id_cinema; otherwise, or when the
            // cinema or id is missing, "0" is sent.
            if (!Constants.SingleCinema && manager != null && manager.getCurCinema() != null && manager.getCurCinema().get("id_cinema") != null) {
                idcinema = (String) manager.getCurCinema().get("id_cinema");
            }
            String email = manager.getUsername();
            // Request token: hash of the request fields followed by the shared salt
            String token = "";
            // For cinema "0", user "a@b" and version "v1", the string hashed before the salt is
            // "0&a@b&v1". Exceptions are swallowed so the request is still sent.
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(idcinema);
                sb.append("&");
                sb.append(email);
                sb.append("&");
                sb.append(api_version);
                sb.append("YOUR_TOKEN_SALT");
                token = sb.toString();
                token = manager.computeHash(token);
            } catch (Exception e) {
            }
            // Only email and token are URL-encoded; for user "a@b" the query carries email=a%40b.
            url = "https://checkout.example/iphone/WSC_Payment_SSB.asmx/_getStripeEphemeralKey?idcinema=" + idcinema + "&email=" + encodeParam(email) + "&ApiVersion=" + api_version + "&token=" + encodeParam(token) + "&tokenId=1";
            if (Constants.DEBUG) {
                Log.d("tStripeEphemeralKey", url);
            }
            new XMLParse().execute();
        } catch (Exception e) {
            APIGetStripeEphemeralKeyCallback callback = this.mFragmentCallback;
            if (callback != null) {
                callback.onAPIGetStripeEphemeralKeyError("");
            }
        }
    }
}
