/*
 * Asks a SOAP payment service to create a Stripe payment intent for the current order and hands
 * the parsed reply to a callback. getIntent reads the shared state, builds the SOAP envelope and a
 * hashed request token, stores the endpoint in the static url, and starts an XMLParse task. That
 * task shows a blocking progress dialog, posts the envelope with Basic authentication on a worker
 * thread, and flattens the children of the ResponseStripe element into a map. On the UI thread it
 * then reports success or an empty-message error, depending on the "Error" entry.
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

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetStripePaymentIntent {

    /**
     * Static, so every instance shares it. getIntent writes it before starting the task, and
     * doInBackground reads it later on the worker thread.
     */
    private static String url = "";

    /**
     * In this class the error method is only ever called with an empty string, so no server
     * message reaches the caller.
     */
    public interface APIGetStripePaymentIntentCallback {
        public void onAPIGetStripePaymentIntentOk(HashMap<String, String> values);
        public void onAPIGetStripePaymentIntentError(String errorMessage);
    }

    /**
     * Can be null. Each delivery checks for null first, so a null callback just drops the result.
     */
    private APIGetStripePaymentIntentCallback mFragmentCallback;
    protected Context context;

    public APIGetStripePaymentIntent(Context _context, APIGetStripePaymentIntentCallback callback) {
        this.context = _context;
        this.mFragmentCallback = callback;

    }

    /**
     * The application context must be a DataManager, or the cast throws. The method returns as
     * soon as the task starts, and the result arrives later through the callback.
     */
    public void getIntent(String idTransazione, int amount, String userStripeId) {

        DataManager dataManager = ((DataManager)context.getApplicationContext());
        MyStateManager sharedState = dataManager.getStateManager();

        url = "https://checkout.ticketing.example/iphone/WSC_Payment_SSB.asmx";

        // Stays "0" in single-cinema mode or when no current cinema with an "id_cinema" entry is
        // set. Otherwise the current cinema's id is used.
        String idcinema="0";
        if (!Constants.SingleCinema &&  sharedState!=null && sharedState.getCurCinema()!=null && sharedState.getCurCinema().get("id_cinema")!=null)
            idcinema = (String) sharedState.getCurCinema().get("id_cinema");

        String soapMessage = "";
        soapMessage += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soapMessage += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soapMessage += " <soap:Body>\n";
        soapMessage += "  <_intentStripePayment xmlns=\"http://services.ticketing.example/\">\n";
        soapMessage += "   <idcinema>"+xmlText(idcinema)+"</idcinema>\n";
        soapMessage += "   <paymentRequest>\n";
        soapMessage += "    <IdOrdine>"+xmlText(idTransazione)+"</IdOrdine>\n";
        soapMessage += "    <Amount>"+amount+"</Amount>\n";
        soapMessage += "    <ExtraTicketAmount>0</ExtraTicketAmount>\n";
        // The ticket count is the size of sharedState.getCurPosti(), read when the request is
        // built.
        soapMessage += "    <TiketsCount>"+sharedState.getCurPosti().size()+"</TiketsCount>\n";
        soapMessage += "    <Currency>eur</Currency>\n";
        soapMessage += "    <CustomerID>"+xmlText(userStripeId)+"</CustomerID>\n";
        soapMessage += "    <CustomerEmail>"+xmlText(sharedState.getUsername())+"</CustomerEmail>\n";
        soapMessage += "    <IdDoc>0</IdDoc>\n";
        soapMessage += "   </paymentRequest>\n";
        // request token: hash of the request fields plus the shared salt
        String psw="";
        try {
            // For idcinema "12", transaction "T1", user "u" and amount 500, the input is
            // "12&AK47&T1&u&500" followed by the fixed suffix, and computeHash turns it into the
            // token.
            psw = idcinema + "&AK47&" + idTransazione + "&" + sharedState.getUsername() + "&" + amount + "YOUR_TOKEN_SALT";
            psw = sharedState.computeHash(psw);
        }
        catch (Exception e) {}
        soapMessage += "   <token>"+xmlText(psw)+"</token>\n";
        soapMessage += "   <tokenId>1</tokenId>\n";
        soapMessage += "  </_intentStripePayment>\n";
        soapMessage += " </soap:Body>\n";
        soapMessage += "</soap:Envelope>\n";

        if (Constants.DEBUG)
            Log.d("StripePaymentIntent", url + "\n" + soapMessage);
        // The envelope is passed to the task's constructor because the task takes no execute
        // arguments.
        new XMLParse(soapMessage).execute();
    }

    /**
     * Escapes XML-special characters so that field values cannot break the envelope, for example
     * "a&b" becomes "a&amp;b". A null value is written as the text "null".
     */
    private static String xmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Runs one request per instance. AsyncTask calls onPreExecute and onPostExecute on the UI
     * thread and doInBackground on a worker thread.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String,String>> {
        private ProgressDialog pDialog;
        private String soapMessage;

        public XMLParse(String _soapMessage) {
            soapMessage = _soapMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            if (pDialog==null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String,String> doInBackground(String... data) {

            // Starts empty rather than null, so a reply that fails to parse before any element
            // closes yields an empty map, and onPostExecute treats that as an error.
            HashMap<String,String> values = new HashMap<String,String>();
            String responseStr;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // A 30-second limit for both connecting and waiting for data, so a stalled server
                // ends in IOException and a null result.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppostreq = new HttpPost(url);

                UsernamePasswordCredentials creds = new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD");
                // Adds the Basic credentials up front instead of waiting for a challenge from the
                // server.
                Header bs = BasicScheme.authenticate(creds, "UTF-8", false);
                httppostreq.addHeader(bs);

                StringEntity se;
                se = new StringEntity(soapMessage,"UTF-8");

                httppostreq.setEntity(se);
                httppostreq.addHeader("SOAPAction", "http://services.ticketing.example/_intentStripePayment");
                httppostreq.addHeader("Content-Type", "text/xml");
                HttpResponse httpresponse;
                httpresponse = httpclient.execute(httppostreq);
                responseStr = EntityUtils.toString(httpresponse.getEntity());
            }
            catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                // Returning null for any transport failure makes onPostExecute take the error
                // branch.
                return null;
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                return null;
            } catch (IOException e3) {
                e3.printStackTrace();
                return null;
            }

            // a parse failure keeps the values read so far
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                String nameTag=null, currentValue=null;
                parser.setInput(new StringReader(responseStr));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    nameTag = parser.getName();
                    if(eventType == XmlPullParser.START_TAG) {
                        currentValue = "";
                        // Drops anything gathered from elements that closed before ResponseStripe,
                        // so only its children remain.
                        if(nameTag.equals("ResponseStripe")){
                            values = new HashMap<String,String>();
                        }
                    }
                    else if(eventType == XmlPullParser.END_TAG) {
                        if (nameTag.equals("ResponseStripe")) {
                            // For
                            // <ResponseStripe><Error>false</Error><Key>abc</Key></ResponseStripe>
                            // this returns {Error=false, Key=abc}.
                            return values;
                        }
                        else {
                            // If no ResponseStripe element exists, every closing tag is stored,
                            // including the SOAP wrapper names, each with the last text seen.
                            if (nameTag!=null && currentValue!=null)
                                values.put(nameTag, currentValue);
                        }
                    }
                    else if(eventType == XmlPullParser.TEXT){
                        // Whitespace text between tags also lands here, so a parent's closing tag
                        // can be stored with that whitespace.
                        currentValue = parser.getText();
                    }
                    eventType = parser.next();
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            return values;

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

            if (Constants.DEBUG && result!=null)
                Log.d("StripePaymentIntent",result.toString());

            // Success needs a non-empty map whose "Error" value exists and is not exactly "true".
            // For example, "false" or "0" counts as success, while a missing key counts as
            // failure.
            if (result!=null && result.size()!=0 && result.get("Error")!=null && !result.get("Error").equals("true")) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetStripePaymentIntentOk(result);
                        }
                    }
                });
            }
            else {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetStripePaymentIntentError("");
                    }
                });
            }

        }
    }


}
