/*
 * Asks a payment web service which credit cards the current cinema accepts and passes the list to
 * a callback. getFullData chooses the cinema id, builds the address and starts an XMLParse task.
 * That task shows a blocking progress dialog, then downloads and parses the XML off the main
 * thread. Afterwards it dismisses the dialog and calls back. An empty list is reported as an
 * error, so the success callback always gets at least one record.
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
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetCardEnabled {

    protected Context context;
    /**
     * Belongs to this instance and is set by getFullData before the task starts.
     */
    private String url = "";
    private APIGetCardEnabledCallback mFragmentCallback;

    public APIGetCardEnabled (Context context, APIGetCardEnabledCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }

    public void getFullData () {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        // In single-cinema mode the id is "0"; otherwise it is the id_cinema entry of the state
        // manager's current cinema, cast to String.
        url = "https://checkout.cinema-tickets.example/iphone/WSC_Payment_SSB.asmx/getCardEnabled?idcinema=" +
                (Constants.SingleCinema ? "0" :(String) stateManager.getCurCinema().get("id_cinema"));
        if (Constants.DEBUG)
            Log.d("APIGetCardEnabled", url);
        new XMLParse().execute();
    }

    /**
     * The result is a list of card records mapping element names to text, or null on failure.
     */
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

        /**
         * Not cancelable, so it blocks the screen until onPostExecute dismisses it.
         */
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
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {

            ArrayList<HashMap<String, String>> arr = new ArrayList<>();
            // Stays null until the first CreditCard start tag creates a record.
            HashMap<String, String> map = null;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                // Allows 30 seconds to connect and 30 seconds of read inactivity.
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(url);
                // Sent with no Authorization header, so the reply depends only on the cinema id.
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                String xml = EntityUtils.toString(httpEntity);

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(xml));
                    int eventType;
                    eventType = xpp.getEventType();
                    // Holds the latest text since the last start tag; the reset to "" at each
                    // start tag makes an empty element store "".
                    String tag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        final String nodeName = xpp.getName();
                        if(eventType == XmlPullParser.START_TAG){
                            tag = "";
                            if(nodeName.equals("CreditCard")) {
                                map = new HashMap<>();
                            }
                        }
                        else if(eventType == XmlPullParser.END_TAG){
                            // Closing CreditCard keeps the record only if it has fields. Closing
                            // gruppiList returns the list straight away; without it the loop
                            // reaches the end of the document and returns null.
                            if(nodeName.equals("CreditCard")) {
                                if(!map.isEmpty()){
                                    arr.add(map);
                                }
                            } else if(nodeName.equals("gruppiList")) {
                                // fine della lista delle carte
                                return arr;
                            }
                            else if (map != null && nodeName !=null && tag != null){
                                // Each other closing element stores its text under its name, so
                                // <Name>Visa</Name> gives Name = "Visa".
                                map.put(nodeName, tag);
                            }
                        }
                        else if(eventType == XmlPullParser.TEXT){
                            tag = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                    // documento terminato senza la chiusura della lista
                    return null;
                } catch (Throwable t) {
                    // Any parse failure, including Errors, returns null.
                    t.printStackTrace();
                    return null;
                }

            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                // Network and encoding failures also return null and drop any partial data.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> arr) {
            // The dialog is dismissed whatever the outcome, and failures there are swallowed.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception ignore) {}

            // Both a failed request (null) and a reply with no cards lead to the error callback.
            if (arr == null || arr.size() == 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            // The error callback always gets an empty message.
                            mFragmentCallback.onAPIGetCardEnabledError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            // Passes the parsed list unchanged: no deduplication or sorting.
                            mFragmentCallback.onAPIGetCardEnabledOk(arr);
                        }
                    }
                });
            }
        }
    }

    /**
     * For each finished task, at most one of these methods is called, on the UI thread.
     */
    public interface APIGetCardEnabledCallback {
        void onAPIGetCardEnabledOk(ArrayList<HashMap<String, String>> arr);
        void onAPIGetCardEnabledError(String str);
    }

}
