/*
 * Fetches the screening schedule for the currently selected film from a remote web service and
 * passes it to a caller-supplied callback as a list of string maps, one per film element that
 * yields at least one field. getFullData reads the selected cinema and film from the application's
 * state manager, writes the request address into the url field and starts a background task. That
 * task shows a blocking progress dialog, performs an authenticated GET, pull-parses the XML body,
 * and then reports either a non-empty list or an error on the UI thread. The Context must be an
 * AppCompatActivity whose application is a DataManager, because both casts are unchecked.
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

public class APIGetProgrammazione{

    /**
     * Used for the progress dialog, the loading text, reaching the state manager and posting
     * results to the UI thread.
     */
    protected Context context;
    /**
     * May be null, in which case results and errors are dropped without notice.
     */
    private APIGetProgrammazioneCallback mFragmentCallback;

    /**
     * Written by getFullData and read later by the background task, so it has to be set before the
     * task is executed.
     */
    private String url = "";

    /**
     * Each finished request reports through one of these methods on the UI thread; the error text
     * passed is an empty string.
     */
    public interface APIGetProgrammazioneCallback {
        void onAPIGetProgrammazioneOk(ArrayList<HashMap<String, String>> programmazione);
        void onAPIGetProgrammazioneError(String errorMsg);
    }

    public APIGetProgrammazione(Context context, APIGetProgrammazioneCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    public void getFullData() {

        MyStateManager w = ((DataManager) context.getApplicationContext()).getStateManager();

        // With a single-cinema build the service is queried with cinema id "0"; otherwise the id
        // comes from the selected cinema map, which then has to be present.
        String nIdCinema = (Constants.SingleCinema) ? "0" : (String) w.getCurCinema().get("id_cinema");

        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/_getProgrammazione?id_cinema="
                + nIdCinema + "&id_film=" + w.getCurFilm().get("iCodFilm");

        if (Constants.DEBUG) Log.d("APIGetProgrammazione", url);
        // A new task is needed per call because an AsyncTask instance can be executed only once.
        new XMLParse().execute();

    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A fresh task starts with pDialog null, so a dialog is built here; it cannot be
            // cancelled, so the screen stays blocked until onPostExecute dismisses it.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }

        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
            ArrayList<HashMap<String, String>> lal = new ArrayList<HashMap<String, String>>();
            try {

                HttpParams httpParams = new BasicHttpParams();
                // Connect and read timeouts are both 30000 ms; a timeout surfaces as an
                // IOException and ends in the error callback.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);

                HttpGet httpGet = new HttpGet(url);
                // Sends a preemptive Basic Authorization header, encoded as UTF-8 and not as a
                // proxy header, rather than waiting for a challenge.
                httpGet.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"),
                        "UTF-8", false)
                );
                HttpResponse response = defaultHttpClient.execute(httpGet);
                String xml = EntityUtils.toString(response.getEntity());

                // Any failure while parsing ends the task with no result
                try {
                    // Setup XML PULL Parser
                    HashMap<String, String> map = null;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();

                    parser.setInput(new StringReader(xml));
                    int eventType = parser.getEventType();
                    String xText = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Clearing the text at each start tag makes an empty element like
                                // <sala/> store "" and stops whitespace between tags from leaking
                                // into the next field.
                                xText = "";
                                if (name.equals("film")) {
                                    // Fields seen before the first film element are skipped by the
                                    // null-map check below.
                                    map = new HashMap<String, String>();
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                if (name.equals("film")) {
                                    // A film element with no child fields is not added.
                                    if (!map.isEmpty()) lal.add(map);
                                } else if (name.equals("programmazioneList")) {
                                    // Closing programmazioneList is the only way a list is
                                    // returned; any other path ends at the final return null.
                                    return lal;
                                } else {
                                    if (map==null || name==null || xText==null) break;
                                    // Stores the last text under the tag name, so
                                    // <film><ora>21:00</ora></film> yields the map {ora=21:00},
                                    // and a tag repeated inside one film keeps only its last
                                    // value.
                                    map.put(name, xText);
                                }
                                break;

                            case XmlPullParser.TEXT:
                                xText = parser.getText();
                                break;
                        }
                        eventType = parser.next();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on network or parse errors, or when the document ends without a closing
            // programmazioneList.
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {

            // onPostExecute already runs on the UI thread, so runOnUiThread runs the Runnable at
            // once; any exception from this block is swallowed.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
            }

            // An empty list, such as a programmazioneList with no film entries, is reported as an
            // error just like null.
            if (result != null && result.size()!= 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback!=null) mFragmentCallback.onAPIGetProgrammazioneOk(result);
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback!=null) mFragmentCallback.onAPIGetProgrammazioneError("");
                    }
                });
            }

        }
    }
}
