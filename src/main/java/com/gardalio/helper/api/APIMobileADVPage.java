/*
 * Downloads page settings for a fixed package identifier as JSON and passes the object under
 * "data" to a callback. getPages builds the address into url and starts an XMLParse task. In the
 * background the task checks the HTTP status and the "status" field, then unwraps "data".
 * onPostExecute routes a non-null object to the success callback and null to the error callback.
 * No progress dialog is shown for this request.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class APIMobileADVPage {

    private String url = "";

    /**
     * Must be an AppCompatActivity, because onPostExecute casts it to call runOnUiThread.
     */
    protected Context context;

    /**
     * May be null; it is checked before each call.
     */
    private APIMobileADVPageCallback mFragmentCallback;

    public APIMobileADVPage(Context context, APIMobileADVPageCallback callback) {
        this.context = context;
        mFragmentCallback = callback;
    }

    public void getPages() {
        // replace swaps every occurrence of "it.", so "it.example.demoapp" becomes
        // "com.example.demoapp", which becomes the last path segment.
        String packageCinema = "it.example.demoapp".replace("it.", "com.");
        url = "https://adv.example/api/mobileadv/1/" + packageCinema;
        if (Constants.DEBUG) Log.d("APIMobileADVPage", url);

        // A fresh task is needed each time, because one AsyncTask can only execute once.
        new XMLParse().execute();
    }

    public interface APIMobileADVPageCallback {
        /**
         * data is the inner "data" object, not the whole response.
         */
        void onAPIMobileADVPageOk(JSONObject data);
        void onAPIMobileADVPageError(String message);
    }

    private class XMLParse extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 30000);
                HttpClient clientHttp = new DefaultHttpClient(params);

                HttpGet get = new HttpGet(url);
                HttpResponse httpresponse = clientHttp.execute(get);
                String result = EntityUtils.toString(httpresponse.getEntity());

                int statuscode = httpresponse.getStatusLine().getStatusCode();
                // A reply with any status other than 200 is never parsed and ends in null.
                if ((statuscode == 200) && (result != null)) {
                    if (Constants.DEBUG) Log.d("APIMobileADVPage", result);
                    try {
                        // Expected shape: an object whose "status" is "ok" and whose "data" is an
                        // object. A reply with status "error", for example, skips to return null.
                        JSONObject objStatus = new JSONObject(result);
                        // getString throws when "status" is missing, and the catch below handles
                        // it.
                        String strStatus = objStatus.getString("status");
                        if ((strStatus != null) && (strStatus.equals("ok"))) {
                            JSONObject obj = objStatus.getJSONObject("data");
                            if (obj != null) {
                                return obj;
                            }
                        }
                    } catch (final Exception e) {
                        // Malformed JSON, a missing key or a wrong value type is logged and
                        // treated as failure.
                        Log.e("ApiMobileAdvPage", e.getLocalizedMessage());
                    }

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null covers every failure: a network error, a status other than 200, bad JSON, or a
            // "status" other than "ok".
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject data) {
            // The error callback always receives an empty message.
            if (data == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIMobileADVPageError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIMobileADVPageOk(data);
                        }
                    }
                });
            }
        }
    }
}
