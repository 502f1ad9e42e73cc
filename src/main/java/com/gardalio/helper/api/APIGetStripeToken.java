/*
 * Fetches a Stripe public key for the current cinema from the payment service and passes the
 * parsed reply to a callback. getToken builds a GET URL with the cinema id and starts an XMLParse
 * task. That task shows a progress dialog, sends the request with Basic authentication on a worker
 * thread, and keeps only the children of the ResponseStripe element. Back on the UI thread, the
 * "Error" entry decides whether the Ok or the error method is called. Unlike the payment-intent
 * request, url here belongs to each instance.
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
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetStripeToken {

    private String url = "";

    public interface APIGetStripeTokenCallback {
        public void onAPIGetStripeTokenOk(HashMap<String, String> values);
        public void onAPIGetStripeTokenError(String errorMessage);
    }

    /**
     * Can be null. Every delivery path checks for null before calling it.
     */
    private APIGetStripeTokenCallback mFragmentCallback;
    protected Context context;

    public APIGetStripeToken(Context _context, APIGetStripeTokenCallback callback) {
        this.context = _context;
        this.mFragmentCallback = callback;
    }

    /**
     * Any exception while reading the shared state or starting the task is turned into an
     * immediate error callback on the caller's thread.
     */
    public void getToken() {

        try {

            DataManager dataManager = ((DataManager)context.getApplicationContext());
            MyStateManager sharedState = dataManager.getStateManager();

            // Defaults to "0" in single-cinema mode or when the current cinema lacks an
            // "id_cinema" entry.
            String idcinema="0";
            if (!Constants.SingleCinema &&  sharedState!=null && sharedState.getCurCinema()!=null && sharedState.getCurCinema().get("id_cinema")!=null)
                idcinema = (String) sharedState.getCurCinema().get("id_cinema");

            // The cinema id travels in the query string, so this request has no body.
            url= "https://checkout.ticketing.example/iphone/WSC_Payment_SSB.asmx/_getStripePublicKey?idcinema="+idcinema;

            if (Constants.DEBUG)
                Log.d("APIGetStripeToken", url);
            new XMLParse().execute();

        } catch (Exception e) {
            if (mFragmentCallback!=null)
                mFragmentCallback.onAPIGetStripeTokenError("");
        }
    }

    /**
     * Each instance runs once. Only onPreExecute and onPostExecute touch the UI, and both run on
     * the main thread.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String,String>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            if (pDialog==null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String,String> doInBackground(String... data) {

            String responseStr;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // The same 30-second connect and read limits apply, so a timeout ends as
                // IOException and a null result.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpgetreq = new HttpGet(url);

                UsernamePasswordCredentials creds = new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD");
                Header bs = BasicScheme.authenticate(creds, "UTF-8", false);
                httpgetreq.addHeader(bs);

                HttpResponse httpresponse;
                httpresponse = httpclient.execute(httpgetreq);
                responseStr = EntityUtils.toString(httpresponse.getEntity());
            }
            catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                // A null return leads onPostExecute to the error callback.
                return null;
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                return null;
            } catch (IOException e3) {
                e3.printStackTrace();
                return null;
            }

            try {
                // Stays null until a ResponseStripe start tag appears, so elements outside it are
                // never stored.
                HashMap<String,String> values = null;

                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                String nameTag=null, currentValue=null;
                parser.setInput(new StringReader(responseStr));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    nameTag = parser.getName();
                    if(eventType == XmlPullParser.START_TAG) {
                        currentValue = "";
                        if(nameTag.equals("ResponseStripe")){
                            values = new HashMap<String,String>();
                        }
                    }
                    else if(eventType == XmlPullParser.END_TAG) {
                        if (nameTag.equals("ResponseStripe")) {
                            // For
                            // <ResponseStripe><Error>false</Error><Key>pk</Key></ResponseStripe>
                            // this returns {Error=false, Key=pk}.
                            return values;
                        }
                        else {
                            // The null check on values skips closing tags seen before
                            // ResponseStripe opens.
                            if (values!=null && nameTag!=null && currentValue!=null)
                                values.put(nameTag, currentValue);
                        }
                    }
                    else if(eventType == XmlPullParser.TEXT){
                        currentValue = parser.getText();
                    }
                    eventType = parser.next();
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            // Reached when the document ends without a closing ResponseStripe tag or when parsing
            // throws. Either way the result is null and an error is reported.
            return null;

        }

        @Override
        protected void onPostExecute(final HashMap<String,String> result) {

            // dismiss the dialog
            try {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog!=null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            }
            catch (Exception e) {}

            // Success requires an "Error" entry that is present and not exactly "true". A reply
            // without that key goes to the error method with an empty message.
            if (result!=null && result.size()!=0 && result.get("Error")!=null && !result.get("Error").equals("true")) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetStripeTokenOk(result);
                        }
                    }
                });
            }
            else {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetStripeTokenError("");
                    }
                });
            }

        }
    }


}
