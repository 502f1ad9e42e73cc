/*
 * Asks the web service whether social distancing is active for the current cinema and reports the
 * answer to a callback. checkSocialDistance builds the request URL from the current cinema id into
 * the static url field, then starts an XMLParse task. The task shows a blocking progress dialog
 * and performs an authenticated GET on a background thread. It then takes the text of the
 * <boolean> element from the XML reply. Back on the UI thread it dismisses the dialog and calls
 * onAPISocialDistanceOk only when that text is exactly "true"; network and parse failures, like
 * any other reply, end in onAPISocialDistanceError with an empty message.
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

import org.apache.http.HttpEntity;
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

// Distanziamento sociale attivo nel cinema corrente: <boolean>true</boolean>
public class APISocialDistance {
    protected Context context;
    /**
     * Static, so it is shared by every instance: checkSocialDistance writes it just before
     * starting the task and doInBackground reads it, which is why the URL is not passed through
     * execute().
     */
    private static String url = "";
    /**
     * May be null; each callback invocation checks it before use.
     */
    private APISocialDistanceCallback mFragmentCallback;

    /**
     * Both methods are invoked on the UI thread from onPostExecute; the error variant always
     * receives an empty string.
     */
    public interface APISocialDistanceCallback {
        void onAPISocialDistanceOk(String message);
        void onAPISocialDistanceError(String message);
    }

    /**
     * The context must be an activity extending AppCompatActivity, since onPostExecute casts it to
     * reach runOnUiThread, and its application context must be the DataManager.
     */
    public APISocialDistance(Context c, APISocialDistanceCallback callback) {
        context = c;
        mFragmentCallback = callback;
    }

    public void checkSocialDistance() {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        url = "https://mobile.tickets.example/mobile/WSC_Iphone.asmx/_checkSocialDistance?idcinema=";
        // In single-cinema builds the id stays "0", so the URL ends in "?idcinema=0"; otherwise
        // the id_cinema entry of the current cinema map is appended, which requires a current
        // cinema to be set.
        String id_cinema = "0";
        if (!Constants.SingleCinema)
            id_cinema = (String) stateManager.getCurCinema().get("id_cinema");
        url += id_cinema;
        if (Constants.DEBUG)
            Log.d("APISocialDistance", url);
        // A fresh task per call, since an AsyncTask instance can be executed only once.
        new XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task object starts with no dialog, so this branch always runs; the dialog is
            // not cancelable, so the user waits until onPostExecute dismisses it.
            if (pDialog==null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog((Context)context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Both limits are 30000 ms: 30 seconds to connect and 30 seconds of socket
                // inactivity while reading.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

                HttpGet request = new HttpGet(url);
                String user = "USERNAME";
                String password = "PASSWORD";
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(user, password), "UTF-8", false));

                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();

                String responseString = EntityUtils.toString(entity);

                // result keeps the text of the most recent TEXT event, so when the closing boolean
                // tag arrives it holds that element's content; for "<boolean>true</boolean>" the
                // events are START_TAG, TEXT "true", END_TAG boolean, and the loop stops with
                // result "true".
                String result = null;
                boolean done = false;
                try
                {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = pullParserFactory.newPullParser();

                    parser.setInput(new StringReader(responseString));

                    int eventType = parser.getEventType();

                    // done stops the scan at the first closing boolean tag, ignoring anything
                    // after it.
                    while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                break;
                            case XmlPullParser.TEXT:
                                result = parser.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equals("boolean")) {
                                    done = true;
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                }
                catch (Throwable e)
                {
                    // Parse errors are only logged; done then stays false, so the method returns
                    // null.
                    e.printStackTrace();
                }

                // Only the text of a closed <boolean> element counts as a result
                return done ? result : null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after a network or encoding exception.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // onPostExecute already runs on the UI thread, so this Runnable runs at
                        // once; exceptions from the cast or the dismissal are swallowed so the
                        // callback below still runs.
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch(Exception ex) {}
            if (result!=null && Constants.DEBUG)
                Log.d("APISocialDistance", result);
            // The comparison is exact and case-sensitive: "false", "True", a null from a failed
            // request or a reply without a closed boolean element all take the error branch.
            if (result!=null && result.equals("true")) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPISocialDistanceOk(result);
                        }
                    }
                });
            }
            else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPISocialDistanceError("");
                        }
                    }
                });
            }
        }
    }
}
