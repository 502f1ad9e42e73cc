/*
 * Asks a fixed payment endpoint about the state of an order and reports the answer to a callback.
 * checkOrdine builds a GET URL from the cinema id, order id, transaction code and the signed-in
 * user's email from the application's DataManager, then starts XMLParse with it. The task shows a
 * progress dialog, fetches the reply off the main thread and flattens its XML into a map from
 * element name to text. onPostExecute closes the dialog and calls onAPICheckOrdineXPayOk with that
 * map only when Error is "false" and esito is "OK"; every other outcome calls
 * onAPICheckOrdineXPayError with an empty message.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APICheckOrdineXPay {

    private APICheckOrdineXPayCallback mFragmentCallback;
    /**
     * Static and shared across instances; here it is only written, because the URL reaches the
     * task as the argument to execute.
     */
    private static String url = "";
    protected Context context;

    public static interface APICheckOrdineXPayCallback {
        public void onAPICheckOrdineXPayOk(HashMap<String,Object>  result);
        public void onAPICheckOrdineXPayError(String message);
    }

    public APICheckOrdineXPay(Context context, APICheckOrdineXPayCallback listener) {
        this.context = context;
        this.mFragmentCallback = listener;
    }

    public void checkOrdine(String idCinema, String idOrdine, String codiceTransazione) {
        // Each value is URL-encoded so spaces or ampersands in an id cannot split the query; the
        // application context must be a DataManager or the cast throws ClassCastException.
        url = "https://checkout.ticketing.example/iphone/WSC_Payment_SSB.asmx/_checkOrdineXPay" +
                "?idcinema=" + encode(idCinema) +
                "&idordine=" + encode(idOrdine) +
                "&codiceTransazione=" + encode(codiceTransazione) +
                "&email=" + encode(((DataManager) context.getApplicationContext()).getStateManager().getUsername());
        new XMLParse().execute(url);
    }

    // Encodes a query parameter value; null becomes "null"
    private static String encode(String value) {
        try {
            // Uses form encoding, so a space becomes + and & becomes %26; Java requires every
            // platform to support UTF-8.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * The result is the parsed map, or null when the request itself failed.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String,Object>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String,Object>  doInBackground(String... args) {

            // Created before the request so that a parse failure can still return the entries
            // collected so far.
            HashMap<String,Object> output = new HashMap<String,Object>();

            try {
                // args[0] is the full URL passed in by checkOrdine.
                HttpGet request = new HttpGet(args[0]);

                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                HttpClient client = new DefaultHttpClient(httpParams);

                HttpResponse response = client.execute(request);

                String body= EntityUtils.toString(response.getEntity());

                try	{
                    String text = null;
                    String tagname = null;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(body));
                    
                    int eventType = parser.getEventType();
                    // Each closing tag is stored with the last text seen
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        tagname = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Resetting on every opening tag means an empty element such as
                                // <msg/> is stored as an empty string instead of inheriting
                                // earlier text.
                                text = "";
                                break;
                            case XmlPullParser.TEXT:
                                text = parser.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                if (tagname != null && text != null) {
                                    // Later elements with the same name overwrite earlier ones;
                                    // e.g. <r><Error>false</Error><esito>OK</esito></r> gives
                                    // Error=false, esito=OK and also r=OK, since no text follows
                                    // esito.
                                    output.put(tagname, text);
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    return output;
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    // A parse error returns the partial map, which onPostExecute rejects unless
                    // both status keys were already read.
                    return output;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null is returned only for transport errors, such as a timeout after 30 seconds.
            return null;
        }

        @Override
        protected void onPostExecute(final HashMap<String,Object>  result) {

            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();

            if (Constants.DEBUG && result !=null)
                Log.d("APICheckOrdineXPay", result.toString());

            // Both checks must pass: Error=false with esito=KO, or a reply missing either key,
            // goes to the error callback.
            if (result ==null ||
                    result.get("Error")==null || !result.get("Error").equals("false") ||
                    result.get("esito")==null || !result.get("esito").equals("OK")
               ) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPICheckOrdineXPayError("");
                    }
                });
                return;
            }

            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFragmentCallback != null)
                        mFragmentCallback.onAPICheckOrdineXPayOk(result);
                }
            });
        }
    }
}
