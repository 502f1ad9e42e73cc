/*
 * Fetches payment parameters for one cinema over HTTP GET and turns the XML reply into a flat map
 * of element names to their text. getToken stores the request URL in a field and starts the
 * XMLParse task, which reads that URL on a background thread. The task shows a blocking progress
 * dialog while it runs and dismisses it when it finishes. Its result goes to the callback as
 * success only when the reply holds an Error element whose text is "false"; any other outcome
 * reports an error with an empty message.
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
import java.util.HashMap;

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

public class APIGetXPayParams {

    /**
     * Receives the outcome on the UI thread; the success map has String values even though it is
     * typed as Object.
     */
    public interface APIGetXPayParamsCallback {
        void onAPIGetXPayParamsOk(HashMap<String, Object> response);
        void onAPIGetXPayParamsError(String message);
    }

    /**
     * Written by getToken before the task starts, and read by doInBackground, so a task must not
     * run before getToken sets it.
     */
    private String url = "";
    /**
     * Must be an AppCompatActivity, because onPostExecute casts it to post the callback, and it
     * must be able to host a dialog.
     */
    protected Context context;

    private APIGetXPayParams.APIGetXPayParamsCallback mFragmentCallback;

    public APIGetXPayParams(Context context, APIGetXPayParamsCallback callback) {
        this.context = context;
        mFragmentCallback = callback;
    }

    public void getToken(String id_cinema) {
        DataManager dataManager = (DataManager) context.getApplicationContext();
        dataManager.getStateManager();
        // The cinema id is appended as-is, so it is not URL-encoded.
        url = "https://checkout.cinema-tickets.example/iphone/WSC_Payment_SSB.asmx/_getXPayParams?idcinema="+id_cinema;
        new APIGetXPayParams.XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
        /**
         * Belongs to one task instance, so it is always null when onPreExecute runs, and a new
         * dialog is shown for each call.
         */
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if ((pDialog == null) || (!pDialog.isShowing())) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                // Not cancelable, so the user cannot dismiss it before the request finishes.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... arg0) {
            HashMap<String, Object> responseArrayList = new HashMap<>();
            DefaultHttpClient httpclient;
            HttpResponse response;
            String XMLString;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Both the connect and the read timeout are 30000 ms (30 s); a timeout raises an
                // IOException and the result becomes null.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000); //Set Params request
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                httpclient = new DefaultHttpClient(httpParameters);

                response = httpclient.execute(new HttpGet(url));
                XMLString = EntityUtils.toString(response.getEntity());
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    // Set is as Input the XML String
                    xpp.setInput(new StringReader(XMLString));
                    int eventType = xpp.getEventType();
                    String name;
                    String text = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        name = xpp.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Starting each element with an empty string means an element with
                                // no text maps to "". Only the latest text event is kept, so a
                                // parent that closes right after a child can take the child's
                                // text. A later element with the same name overwrites an earlier
                                // one.
                                text = "";
                                break;
                            case XmlPullParser.TEXT:
                                text = xpp.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                if (name != null && text != null) {
                                    responseArrayList.put(name, text);
                                }
                                break;
                        }
                        eventType = xpp.next();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Network and read failures return null, which onPostExecute reports as an error.
                responseArrayList = null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                responseArrayList = null;
            } catch (IOException e) {
                e.printStackTrace();
                responseArrayList = null;
            }
            return responseArrayList;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> response) {
            if ((pDialog != null) && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (Constants.DEBUG && response != null) {
                Log.d("APIGetXPayParams", response.toString());
            }

            // Success needs the literal string "false" under "Error". A null map, a missing key or
            // any other value all take the error branch.
            if ((response != null) && (response.get("Error") != null) && (response.get("Error").equals("false"))) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetXPayParamsOk(response);
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetXPayParamsError("");
                        }
                    }
                });
            }
        }
    }
}
