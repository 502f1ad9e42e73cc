/*
 * Asks the server to send the password for an email address, and passes the server's reply message
 * to a callback. sendEmail puts the encoded address into the query string and starts an XMLParse
 * task. The task shows a blocking progress dialog, fetches the JSON reply in the background and
 * extracts userdata.Message. onPostExecute closes the dialog, then calls the success callback with
 * that message, or the error callback with an empty string when anything failed.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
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
import org.json.JSONObject;

public class APIPassRecovery {

    /**
     * Set by sendEmail before the task starts, and read by doInBackground.
     */
    private String url = "";

    /**
     * Must be an AppCompatActivity: it hosts the progress dialog and is cast to call
     * runOnUiThread.
     */
    protected Context context;

    /**
     * May be null; every call through it is guarded.
     */
    private APIPassRecoveryCallback mFragmentCallback;

    public APIPassRecovery(Context context, APIPassRecoveryCallback callback) {
        this.context = context;
        mFragmentCallback = callback;
    }

    public void sendEmail(String email) {
        url = "https://secure.example/api/wtjsonservices.ashx?wtid=sendPasswordAccount&email=" + Uri.encode(email);

        if (Constants.DEBUG) Log.d("APIPassRecovery", url);

        new XMLParse().execute();
    }

    public interface APIPassRecoveryCallback {
        /**
         * Receives the userdata Message text taken from the reply, not the reply itself.
         */
        void onAPIPassRecoveryOk(String xml);
        void onAPIPassRecoveryError(String message);
    }

    private class XMLParse extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A fresh task has no dialog yet, so this creates and shows one each time.
            if ((pDialog == null) || (!pDialog.isShowing())) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                // Not cancelable; the dialog stays up until onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                // Both limits are 30000 ms, for connecting and for waiting on data.
                HttpConnectionParams.setSoTimeout(params, 30000);
                HttpClient clientHttp = new DefaultHttpClient(params);

                HttpGet get = new HttpGet(url);
                HttpResponse httpresponse = clientHttp.execute(get);
                String result = EntityUtils.toString(httpresponse.getEntity());

                // The HTTP status is not checked, so any reply body with a valid userdata.Message
                // counts as success.
                if (result != null) {
                    try {
                        // A reply of {"userdata":{"Message":"Sent"}} yields "Sent". A missing key,
                        // a wrong type or a non-JSON body throws, is swallowed, and ends in null.
                        JSONObject obj = (JSONObject) new JSONObject(result).get("userdata");
                        if (obj != null) {
                            return obj.getString("Message");
                        }
                    } catch (Exception e) {}
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null means a network error or a reply without userdata.Message.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The dialog is closed before either callback runs; runOnUiThread runs the Runnable at
            // once because onPostExecute is already on the main thread.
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

            // The error callback always receives an empty message, whatever the cause.
            if (result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIPassRecoveryError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIPassRecoveryOk(result);
                        }
                    }
                });
            }
        }
    }
}
