/*
 * Fetches the ad content for one app id with an HTTP GET and hands the raw response text to a
 * callback. getAdvForApp builds the request address into the url field and starts an XMLParse
 * task. The task shows a blocking progress dialog, downloads in the background, then closes the
 * dialog and calls either the success or the error callback. url is the state shared between the
 * public method and the task, so it is set before execute is called.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.webtic2.R;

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

public class APIMobileADV {

    /**
     * Request address built by getAdvForApp and read by XMLParse.doInBackground on the worker
     * thread.
     */
    private String url = "";

    /**
     * Must be an AppCompatActivity: it hosts the progress dialog, and onPostExecute casts it to
     * call runOnUiThread.
     */
    protected Context context;

    /**
     * May be null; every call through it is guarded.
     */
    private APIMobileADVCallback mFragmentCallback;

    public APIMobileADV(Context context, APIMobileADVCallback callback) {
        this.context = context;
        mFragmentCallback = callback;
    }

    /**
     * id_app is appended as-is as the last path segment.
     */
    public void getAdvForApp(String id_app) {
        url = "https://adv.example/mobileadv/index/" + id_app;

        if (Constants.DEBUG) Log.d("APIMobileADV", url);

        // A new task is needed for each call, because an AsyncTask instance can only be executed
        // once.
        new XMLParse().execute();
    }

    /**
     * Both methods are invoked on the main thread through runOnUiThread.
     */
    public interface APIMobileADVCallback {
        void onAPIMobileADVOk(String xml);
        void onAPIMobileADVError(String message);
    }

    /**
     * Downloads the body as text; nothing is parsed, and the caller receives the raw string.
     */
    private class XMLParse extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each new task starts with a null pDialog, so this branch creates and shows a dialog
            // every time.
            if ((pDialog == null) || (!pDialog.isShowing())) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                // Not cancelable, so the user cannot close it; only onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpParams params = new BasicHttpParams();
                // Both limits are 30000 ms: 30 seconds to connect and 30 seconds of silence while
                // reading.
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 30000);
                HttpClient clientHttp = new DefaultHttpClient(params);

                HttpGet get = new HttpGet(url);
                HttpResponse httpresponse = clientHttp.execute(get);
                // The body is read before the status check, so it is consumed whatever the status
                // is.
                String result = EntityUtils.toString(httpresponse.getEntity());

                int statuscode = httpresponse.getStatusLine().getStatusCode();

                // Any other status, for example 404, falls through to return null and is reported
                // as an error.
                if ((statuscode == 200) && (result != null)) {
                    return result;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null signals failure to onPostExecute; exceptions are only printed, so the caller
            // never learns the cause.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs the Runnable at
            // once; an exception from the cast or the dismiss is ignored here.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((pDialog != null) && (pDialog.isShowing())) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {}

            // Every failure reaches the error callback with an empty message.
            if (result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIMobileADVError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIMobileADVOk(result);
                        }
                    }
                });
            }
        }
    }
}
