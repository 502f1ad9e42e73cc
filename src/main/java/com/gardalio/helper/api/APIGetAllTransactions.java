/*
 * Loads the signed-in user's reservations from a remote XML service and hands them to a callback.
 * getFullData builds the request from the username held by the application's state manager plus a
 * hashed token, then starts an XMLParse task. That task shows a blocking progress dialog, then
 * downloads and parses the reply off the main thread. In onPostExecute it dismisses the dialog,
 * rewrites matching cinema names and delivers either the list or an error. The application context
 * is cast to DataManager and the context itself to AppCompatActivity, so both casts must hold.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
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

public class APIGetAllTransactions {

    protected Context context;
    /**
     * Belongs to this instance and is rebuilt by every getFullData call before the task reads it.
     */
    private String url = "";
    private APIGetAllTransactionsCallback mFragmentCallback;

    public APIGetAllTransactions (Context context, APIGetAllTransactionsCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }

    public void getFullData () {
        // Reads the state manager from the Application object; the cast throws if the application
        // is not a DataManager.
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        String token = "";
        try {
            String plainToken = "0&" + stateManager.getUsername() + "&TOKEN_SALT";
            token = stateManager.computeHash(plainToken);
        } catch (Exception ignored) {}
        // Uri.encode percent-escapes the username, so "@" becomes %40; the token is added exactly
        // as computeHash returned it.
        url = "https://mobile.cinema-tickets.example/mobile/WSC_Iphone.asmx/_getAllTransactionFromWebDbByEmail?idgroup=0&" +
                "email=" + Uri.encode(stateManager.getUsername()) +
                "&token=" + token +
                "&tokenId=1";
        if (Constants.DEBUG)
            Log.d("APIGetAllTransactions", url);
        new XMLParse().execute();
    }

    /**
     * Each record maps element names to their text; values are typed Object but hold Strings from
     * the parser.
     */
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No try block here, so an exception from creating or showing the dialog propagates
            // out of onPreExecute.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {

            // One map is built for each Reservation element.
            ArrayList<HashMap<String, Object>> arr = new ArrayList<>();
            HashMap<String, Object> map = null;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(url);

                Credentials c = new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD");
                // The Basic Authorization header is attached up front, so the server never needs
                // to send a challenge.
                Header basicScheme = BasicScheme.authenticate(c, "UTF-8", false);
                httpget.addHeader(basicScheme);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                String xml = EntityUtils.toString(httpEntity);

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(xml));
                    int eventType;
                    eventType = xpp.getEventType();
                    // Holds the latest text seen since the last start tag. The reset to "" at each
                    // start tag makes an empty element store "".
                    String tag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        final String nodeName = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                            tag = "";
                            if (nodeName.equals("Reservation")) {
                                map = new HashMap<>();
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Closing Reservation keeps the record only if it holds fields.
                            // Closing InfoReservations returns the list at once; without that
                            // element the loop runs to the end of the document and returns null.
                            if (nodeName.equals("Reservation")) {
                                if (!map.isEmpty()) {
                                    arr.add(map);
                                }
                            } else if (nodeName.equals("InfoReservations")) {
                                // fine della lista delle prenotazioni
                                return arr;
                            } else if (map != null && nodeName !=null && tag != null) {
                                // Each other closing element stores its text under its name, so
                                // <cinema>X</cinema> gives cinema = "X".
                                map.put(nodeName, tag);
                            }
                        } else if (eventType == XmlPullParser.TEXT) {
                            tag = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                    // documento terminato senza la chiusura della lista
                    return null;

                } catch (Throwable t) {
                    // Any parse failure, including Errors, returns null, and records parsed so far
                    // are discarded.
                    t.printStackTrace();
                    return null;
                }

            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                // Network and encoding failures give null as well, so the error callback runs.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> arr) {
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception ignore) {}

            // Only null is treated as failure; an empty list is delivered as success.
            if (arr == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllTransactionsError("");
                        }
                    }
                });
            } else {

                // normalizza i nomi dei cinema UCI
                MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
                // Runs on the UI thread and changes the parsed maps in place before the callback
                // receives them. "UCI Roma" matches because its lowercase form contains "uci "
                // with the trailing space; a name ending in "uci" does not.
                for (int i = 0; i < arr.size(); i++) {
                    HashMap<String, Object> h = arr.get(i);
                    if (h.get("cinema").toString().toLowerCase().contains("uci ")) {
                        String newCinemaName = stateManager.normalizeUciCinemaName(h.get("cinema").toString());
                        // The normalized name replaces the old value under the same key.
                        h.remove("cinema");
                        h.put("cinema", newCinemaName);
                    }
                }

                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllTransactionsOk(arr);
                        }
                    }
                });
            }
        }
    }

    /**
     * For each finished task, at most one of these methods is called, on the UI thread.
     */
    public interface APIGetAllTransactionsCallback {
        void onAPIGetAllTransactionsOk(ArrayList<HashMap<String, Object>> arr);
        void onAPIGetAllTransactionsError(String str);
    }

}
