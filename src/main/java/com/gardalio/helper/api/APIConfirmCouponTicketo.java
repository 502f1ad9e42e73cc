/*
 * Confirms the promo cart held in the state manager by sending a SOAP _confirmCouponTicketo call,
 * and reports the outcome through a callback on the UI thread. confirmCoupon builds the envelope
 * on the calling thread. An AsyncTask then shows a progress dialog, posts the envelope with Basic
 * authentication and flattens the XML reply into a map. Its onPostExecute closes the dialog, then
 * calls the Ok callback only when Status/Success is "true", and otherwise calls the Error callback
 * with the server's message or a generic text.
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

import org.apache.http.HttpEntity;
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

public class APIConfirmCouponTicketo {

    //Istanza mFragmentCallback
    private APIConfirmCouponTicketoCallback mFragmentCallback;
    //Interfaccia mFragmentCallback
    public interface APIConfirmCouponTicketoCallback {
        /**
         * Receives the parsed reply: a Status map, plus every other leaf element that has
         * non-empty text, keyed by tag name.
         */
        public void onAPIConfirmCouponTicketoOk(HashMap<String, Object> ret);
        /**
         * Receives the server's Status message, or the ServerError string when the reply has none.
         */
        public void onAPIConfirmCouponTicketoError(String errmsg);
    }

    //Url
    private static String url = "";
    //Context che arriva da chi chiama la classe
    protected Context context;

    //Costruttore
    public APIConfirmCouponTicketo(Context context, final APIConfirmCouponTicketoCallback fragment) {
        // The context must be an AppCompatActivity, because onPostExecute casts it to run the
        // callbacks on the UI thread. It also supplies the dialog and the string resources.
        this.context = context;
        this.mFragmentCallback = fragment;
    }

    /**
     * Escapes markup characters so promo values cannot break the envelope, for example A&B is
     * written as A&amp;B.
     */
    private static String escapeXml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Each call sends one request and returns at once; the outcome arrives later through the
     * callback. As with any AsyncTask, it must be started from the UI thread.
     */
    public void confirmCoupon(){

        //State manager
        final MyStateManager sm = ((DataManager) context.getApplicationContext()).getStateManager();

        //URL
        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx";

        // The URL is a static field shared by all instances, and doInBackground reads it later, so
        // the value set just above is the one posted.
        if (Constants.DEBUG){
            Log.d("APIConfirmCouponTicketo",url);
        }

        //SOAP Envelope
        String mysoapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";

        //SOAP Body request
        mysoapMessage += " <soap:Body>\n";

        // The method element and the SOAPAction header below name the same operation in the same
        // namespace.
        mysoapMessage += "  <_confirmCouponTicketo xmlns=\"http://ticketing.example/\">\n";

        //Carrello acquistato, bloccato da _lockCouponTicketo (gli identificativi del carrello in promo)
        mysoapMessage += "   <cartTicketo>\n";
        // Keys are written in this fixed order, and any key that is missing or null is left out.
        // With no promo map at all, the cartTicketo element is sent empty.
        for (String key : new String[]{"LocalId", "PerformanceId", "idPacchetto", "idTariffa", "dataOra", "CouponId"}) {
            if (sm.getPromo() != null && sm.getPromo().get(key) != null) {
                // Each value is converted to text and escaped, for example a CouponId of 5 becomes
                // <CouponId>5</CouponId>.
                mysoapMessage += "    <" + key + ">" + escapeXml(sm.getPromo().get(key).toString()) + "</" + key + ">\n";
            }
        }
        mysoapMessage += "   </cartTicketo>\n";

        mysoapMessage += "  </_confirmCouponTicketo>\n";

        mysoapMessage += " </soap:Body>\n";

        mysoapMessage += "</soap:Envelope>\n";

        //Fetch del risultato
        new XMLParse(mysoapMessage).execute();
    }

    //Task asincrono
    private class XMLParse extends AsyncTask<String, String, HashMap<String, Object> > {

        /**
         * The envelope travels in this field because execute is called with no arguments.
         */
        String  soapMessage = "";
        /**
         * Each task creates its own dialog in onPreExecute. The user cannot cancel it, so only
         * onPostExecute closes it.
         */
        private ProgressDialog pDialog;

        public XMLParse(String soap) {
            this.soapMessage = soap;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            //Avvio la progress dialog
            if( pDialog == null || (pDialog != null && pDialog.isShowing() == false)){
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        /**
         * Runs off the UI thread. It returns null on any network or parse failure, and otherwise
         * the reply map, which lacks a Status entry when the reply has no Status element.
         */
        protected HashMap<String, Object>  doInBackground(String... urls) {

            //Return
            HashMap<String, Object> ret = new HashMap<String, Object>();

            //Status
            HashMap<String, String> status = new HashMap<String, String>();

            // Network errors return null, which onPostExecute reports with the generic ServerError
            // text.
            try {

                // Esecuzione di richiesta
                HttpParams httpParameters = new BasicHttpParams();
                // Connecting and waiting for data are each limited to 30 seconds. A timeout ends
                // as an IOException and a null result.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);

                // Creazione del client con i timeout impostati
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                // Preparazione richieste POST
                HttpPost httpPost = new HttpPost(url);

                //Basic Auth e credenziali
                httpPost.addHeader(
                        BasicScheme.authenticate(
                                new UsernamePasswordCredentials("USERNAME", "PASSWORD"),
                                "UTF-8", false));

                //Creazione SOAPMESSAGE
                httpPost.setEntity(new StringEntity(soapMessage, "UTF-8"));
                // The server routes a SOAP 1.1 call by this header, so it must match the operation
                // named in the body.
                httpPost.addHeader("SOAPAction", "http://ticketing.example/_confirmCouponTicketo");
                httpPost.addHeader("Content-Type", "text/xml");

                //Esecuzione risposta
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();

                //Risposta XML
                String responseXML = EntityUtils.toString(resEntity);

                // Instanzio il parser XML
                try {
                    // The reply is parsed flat: each element with non-empty text is stored under
                    // its tag name, so a repeated tag keeps only its last value.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(responseXML));

                    int eventType = parser.getEventType();

                    String text = null;
                    // True between <Status> and </Status>, so that the children of Status are
                    // stored in the status map instead of in ret.
                    boolean isStatus = false;

                    while (eventType != XmlPullParser.END_DOCUMENT){

                        String name;

                        switch (eventType){

                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if(name.equals("Status")){
                                    isStatus = true;
                                }
                                // Text is cleared at each start tag, so an empty element such as
                                // <Message/> stores nothing.
                                text = "";
                                break;

                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Closing Status stores the whole status map in ret under
                                // "Status".
                                if(isStatus && name.equals("Status")){
                                    ret.put(name, status);
                                    isStatus = false;
                                }
                                else if (text != null && !text.equals("")){
                                    //Figli di Status nella mappa dello stato, gli altri al primo livello
                                    if (isStatus){
                                        status.put(name, text);
                                    }
                                    else{
                                        ret.put(name, text);
                                    }
                                }
                                break;

                            case XmlPullParser.TEXT:
                                text = parser.getText();
                                break;
                        }

                        eventType = parser.next();
                    }

                } catch (Throwable t) {
                    // Any parse failure, including a malformed reply, discards the whole result
                    // and leads to the error callback.
                    t.printStackTrace();
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // A reply with no Status element still returns a map, and onPostExecute treats it as a
            // failure.
            return ret;
        }
        /**
         * Runs on the UI thread after doInBackground. It closes the dialog first, then calls
         * exactly one of the two callbacks.
         */
        protected void onPostExecute(final HashMap<String, Object> result) {

            //Chiudo la progress dialog
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if (pDialog != null && pDialog.isShowing()){
                            pDialog.dismiss();
                        }
                    }
                });
            }
            catch (Exception e){}

            if (Constants.DEBUG) {
                Log.d("APIConfirmCouponTicketo", String.valueOf(result));
            }

            // Only the exact string "true" in Status/Success counts as success. For example,
            // "True" or a missing Success element goes to the error branch.
            if (result != null
                    && result.containsKey("Status")
                    && "true".equals(((HashMap<String, String>)result.get("Status")).get("Success"))) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // With no callback set, the reply is dropped.
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIConfirmCouponTicketoOk(result);
                        }
                    }
                });
            }

            else {
                //Messaggio di errore generico
                String ret = context.getString(R.string.ServerError);

                //Se negli status ho un messaggio lo mostro
                if (result != null
                        && result.containsKey("Status")
                        && ((HashMap<String, String>)result.get("Status")).get("Message") != null
                        && !((HashMap<String, String>)result.get("Status")).get("Message").equals("")) {
                    // A non-empty Message replaces the generic text. For example, a Status with
                    // Success false and Message "Coupon scaduto" passes "Coupon scaduto" to the
                    // callback.
                    ret = ((HashMap<String, String>)result.get("Status")).get("Message");
                }

                //Messaggio di errore
                final String finalMsg = ret;

                ((AppCompatActivity) context).runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIConfirmCouponTicketoError(finalMsg);
                        }
                    }
                });
            }
        }
    }
}
