/*
 * Sends a Stripe payment-capture request to a SOAP web service and reports the parsed reply to a
 * callback. capture reads the current cinema, seat list and username from the application's state
 * manager, builds the SOAP envelope with a hashed request token, stores the endpoint in the static
 * url field and starts an XMLParse task. The task shows a blocking progress dialog and POSTs the
 * envelope on a background thread. It then flattens the reply's XML elements into a name-to-text
 * map, dismisses the dialog and calls onAPIGetStripeCaptureOk or onAPIGetStripeCaptureError on the
 * UI thread.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetStripeCapture {
    /**
     * Shared by all instances; capture sets it just before starting the task, and doInBackground
     * reads it when it builds the POST.
     */
    private static String url = "";
    protected Context context;
    /**
     * May be null; every callback dispatch checks it first, so a null callback just drops the
     * result.
     */
    private APIGetStripeCaptureCallback mFragmentCallback;

    /**
     * Both methods are invoked on the UI thread from onPostExecute; the error path passes an empty
     * message.
     */
    public interface APIGetStripeCaptureCallback {
        void onAPIGetStripeCaptureError(String message);

        void onAPIGetStripeCaptureOk(HashMap<String, String> result);
    }

    /**
     * One-shot task that carries the finished SOAP envelope; the String varargs of doInBackground
     * go unused, since capture calls execute with none.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
        private ProgressDialog pDialog;
        private String soapMessage;

        public XMLParse(String soapMessage) {
            this.soapMessage = soapMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialog progressDialog = this.pDialog;
            // A freshly built task has no dialog yet, so this creates one; it is not cancelable,
            // so the user is blocked until onPostExecute dismisses it.
            if (progressDialog == null || !progressDialog.isShowing()) {
                this.pDialog = new ProgressDialog(APIGetStripeCapture.this.context);
                this.pDialog.setMessage(APIGetStripeCapture.this.context.getString(R.string.Sending));
                this.pDialog.setIndeterminate(true);
                this.pDialog.setCancelable(false);
                this.pDialog.show();
            }
        }

        @Override
        protected HashMap<String, String> doInBackground(String... string) {
            // Starts as an empty map so that, unlike the ephemeral-key request, element pairs are
            // collected even if no ResponseStripe element appears.
            HashMap<String, String> result = new HashMap<>();
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Both the connect and the read timeout are 30 seconds; a timeout surfaces as an
                // IOException and ends in the error callback.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(APIGetStripeCapture.url);
                // Preemptive HTTP Basic credentials encoded as UTF-8; the false flag marks the
                // header as meant for the server, not a proxy.
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false));
                httpPost.setEntity(new StringEntity(this.soapMessage, "UTF-8"));
                httpPost.addHeader("SOAPAction", "http://services.example/_captureStripePayment");
                httpPost.addHeader("Content-Type", "text/xml");
                String responseString = EntityUtils.toString(client.execute(httpPost).getEntity());
                String tag = null;
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(new StringReader(responseString));
                    int eventType = parser.getEventType();
                    // Pull-parser event codes: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
                    // Any text node, whitespace included, overwrites tag, and each closing element
                    // other than ResponseStripe is stored with the last text seen. For
                    // <Error>false</Error> the map gets Error=false; a later element with the same
                    // name replaces the earlier value.
                    while (eventType != 1) {
                        String tagname = parser.getName();
                        if (eventType == 2) {
                            if (tagname.equals("ResponseStripe")) {
                                // An opening ResponseStripe discards pairs gathered from elements
                                // before it.
                                result = new HashMap<>();
                            }
                        } else if (eventType != 3) {
                            if (eventType == 4) {
                                tag = parser.getText();
                            }
                        } else if (tagname.equals("ResponseStripe")) {
                            // A closing ResponseStripe ends parsing, so elements after it are
                            // ignored.
                            break;
                        } else if (!(tagname == null || tag == null)) {
                            result.put(tagname, tag);
                        }
                        eventType = parser.next();
                    }
                } catch (Throwable th) {
                    // Parsing errors keep whatever was read so far
                    th.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Network and encoding failures return null, which onPostExecute turns into the
                // error callback.
                return null;
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                return null;
            } catch (IOException e3) {
                e3.printStackTrace();
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            // Any exception from the cast or the dismiss is swallowed so the result is still
            // delivered; the dispatch below casts again without a guard, so context must be an
            // AppCompatActivity.
            try {
                ((AppCompatActivity) APIGetStripeCapture.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (XMLParse.this.pDialog != null && XMLParse.this.pDialog.isShowing()) {
                            XMLParse.this.pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
            }
            if (Constants.DEBUG && result != null) {
                Log.d("StripePaymentCapture", result.toString());
            }
            // Success needs a non-empty map whose Error entry exists and is not the string "true":
            // Error=false succeeds, while Error=true, a missing Error entry or a null result all
            // take the error branch.
            if (result != null && result.size() != 0 && result.get("Error") != null && !result.get("Error").equals("true")) {
                ((AppCompatActivity) APIGetStripeCapture.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (APIGetStripeCapture.this.mFragmentCallback != null) {
                            APIGetStripeCapture.this.mFragmentCallback.onAPIGetStripeCaptureOk(result);
                        }
                    }
                });
            } else {
                ((AppCompatActivity) APIGetStripeCapture.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (APIGetStripeCapture.this.mFragmentCallback != null) {
                            APIGetStripeCapture.this.mFragmentCallback.onAPIGetStripeCaptureError("");
                        }
                    }
                });
            }
        }
    }

    /**
     * ctx must be an AppCompatActivity whose application object is a DataManager, since both casts
     * happen later without checks.
     */
    public APIGetStripeCapture(Context ctx, APIGetStripeCaptureCallback callback) {
        this.context = ctx;
        this.mFragmentCallback = callback;
    }

    /**
     * Escapes markup characters through TextUtils.htmlEncode; a null input returns null, which
     * string concatenation then writes as the text "null".
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Must be called on the UI thread because it starts an AsyncTask whose dialog is shown from
     * onPreExecute. amount is written to the envelope and to the token as the same plain integer,
     * with no scaling.
     */
    public void capture(String orderid, int amount, String customerId, String piKey) {
        MyStateManager manager = ((DataManager) this.context.getApplicationContext()).getStateManager();
        String idcinema = "0";
        url = "https://checkout.example/iphone/WSC_Payment_SSB.asmx";
        // Multi-cinema builds use the current cinema's id_cinema; single-cinema builds, or a
        // missing cinema or id, keep "0".
        if (!Constants.SingleCinema && manager != null && manager.getCurCinema() != null && manager.getCurCinema().get("id_cinema") != null) {
            idcinema = (String) manager.getCurCinema().get("id_cinema");
        }
        String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soapMessage += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soapMessage += " <soap:Body>\n";
        soapMessage += "  <_captureStripePayment xmlns=\"http://services.example/\">\n";
        soapMessage += "   <idcinema>" + escapeXml(idcinema) + "</idcinema>\n";
        soapMessage += "   <pi_key>" + escapeXml(piKey) + "</pi_key>\n";
        soapMessage += "   <paymentRequest>\n";
        soapMessage += "    <IdOrdine>" + escapeXml(orderid) + "</IdOrdine>\n";
        soapMessage += "    <Amount>" + amount + "</Amount>\n";
        soapMessage += "    <ExtraTicketAmount>0</ExtraTicketAmount>\n";
        // TiketsCount is the number of entries in the state manager's current seat list.
        soapMessage += "    <TiketsCount>" + manager.getCurPosti().size() + "</TiketsCount>\n";
        soapMessage += "    <Currency>eur</Currency>\n";
        soapMessage += "    <CustomerID>" + escapeXml(customerId) + "</CustomerID>\n";
        soapMessage += "    <CustomerEmail>" + escapeXml(manager.getUsername()) + "</CustomerEmail>\n";
        soapMessage += "    <IdDoc>0</IdDoc>\n";
        soapMessage += "   </paymentRequest>\n";
        // Request token: hash of the request fields followed by the shared salt
        String token = "";
        // The string hashed, before the salt, is idcinema, a fixed code, orderid, username and
        // amount joined by "&"; for cinema "0", order "123", user "a@b" and amount 500 it is
        // "0&M40A3&123&a@b&500". Exceptions are swallowed so the envelope is still sent.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(idcinema);
            sb.append("&");
            sb.append("M40A3");
            sb.append("&");
            sb.append(orderid);
            sb.append("&");
            sb.append(manager.getUsername());
            sb.append("&");
            sb.append(amount);
            sb.append("YOUR_TOKEN_SALT");
            token = sb.toString();
            token = manager.computeHash(token);
        } catch (Exception e) {
        }
        soapMessage += "   <token>" + escapeXml(token) + "</token>\n";
        soapMessage += "   <tokenId>1</tokenId>\n";
        soapMessage += "  </_captureStripePayment>\n";
        soapMessage += " </soap:Body>\n";
        soapMessage += "</soap:Envelope>\n";
        if (Constants.DEBUG) {
            Log.d("StripePaymentCapture", url + "\n" + soapMessage);
        }
        // Sending starts only once the whole envelope is built; the outcome arrives later through
        // the callback.
        new XMLParse(soapMessage).execute();
    }
}
