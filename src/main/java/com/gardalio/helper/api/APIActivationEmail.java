/*
 * Asks a web service to send a confirmation mail to a given address and reports the outcome to a
 * callback. sendEmail builds the request URL into the url field and starts an AsyncTask. The task
 * shows a blocking progress dialog, fetches the JSON reply in the background and pulls
 * userdata.Message from it. Back on the UI thread the dialog is dismissed, and the callback gets
 * either that message or an empty error string.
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

import org.apache.http.HttpEntity;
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

public class APIActivationEmail {
    /**
     * Cast to AppCompatActivity when results are delivered, so it must be such an activity. It
     * also hosts the progress dialog.
     */
    protected Context context;
    /**
     * Written by sendEmail just before the task starts, and read by the task's background step.
     */
    private String url = "";
    private APIActivationEmailCallback mFragmentCallback;

    public interface APIActivationEmailCallback {
        void onAPIActivationEmailOk(String message);
        void onAPIActivationEmailError(String message);
    }

    public APIActivationEmail(Context c, APIActivationEmailCallback callback) {
        context = c;
        mFragmentCallback = callback;
    }

    public void sendEmail(String email) {
        url = "https://secure.ticketservice.example/api/wtjsonservices.ashx?wtid=sendConfirmMail&email="+Uri.encode(email);
        if (Constants.DEBUG)
            Log.d("APIActivationEmail", url);
        new XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made non-cancelable so the user cannot dismiss it while the request runs.
            if (pDialog==null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog((Context)context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpGet httpGet = new HttpGet(url);

                HttpParams httpParameters = new BasicHttpParams();
                // The connection and the socket read each time out after 30 seconds. A timeout
                // surfaces as an IOException and ends in the error callback.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);

                HttpResponse response = httpclient.execute(httpGet);
                HttpEntity entity = response.getEntity();

                String responseString = EntityUtils.toString(entity);

                // Any JSON problem, such as a missing userdata object or Message field, is
                // swallowed here and falls through to the null return.
                if (responseString!=null) {
                    try {
                        JSONObject jObject = new JSONObject(responseString);
                        JSONObject object = (JSONObject) jObject.get("userdata");
                        if (object != null)
                            return object.getString("Message");
                    } catch (Exception e) {
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null tells onPostExecute that the request failed.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Exceptions while dismissing the dialog are ignored, so delivery of the result still
            // runs.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch(Exception ex) {}
            // A non-null message goes to the success callback. Every kind of failure reports an
            // empty string, so the caller gets no detail.
            if (result!=null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIActivationEmailOk(result);
                        }
                    }
                });
            }
            else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIActivationEmailError("");
                        }
                    }
                });
            }
        }
    }
}
