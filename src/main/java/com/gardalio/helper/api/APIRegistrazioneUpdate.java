/*
 * Posts changed user data to the web service and reports the integer code it returns through a
 * callback. didModifica stores the endpoint in the static url field and starts an XMLParse task
 * with the caller's pairs. onPreExecute shows a blocking dialog. doInBackground sends the form
 * with Basic authentication and keeps the text seen when the int element closes. onPostExecute
 * dismisses the dialog and calls onAPIRegistrazioneUpdateOk with that raw text, or
 * onAPIRegistrazioneUpdateError with an empty string when nothing was found.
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// Modifica dei dati dell'utente (email e pwd lo identificano): <int>1</int> se modificati
public class APIRegistrazioneUpdate {

    /**
     * Optional listener; when null, both outcomes are silently ignored.
     */
    private APIRegistrazioneUpdateCallback mFragmentCallback;
    /**
     * Static, shared by all instances, written by didModifica right before the task that reads it
     * is started.
     */
    private static String url = "";
    protected Context context;

    /**
     * The Ok method receives the server's code as text, not a message, and the Error method always
     * receives an empty string.
     */
    public static interface APIRegistrazioneUpdateCallback {
        public void onAPIRegistrazioneUpdateOk(String message);
        public void onAPIRegistrazioneUpdateError(String message);
    }

    public APIRegistrazioneUpdate(Context context, APIRegistrazioneUpdateCallback listener) {
        this.context = context;
        this.mFragmentCallback = listener;
    }

    /**
     * The pairs are encoded later on the background thread from the same list object, so it must
     * not be modified after the call. Call from the UI thread.
     */
    public void didModifica(List<BasicNameValuePair> param) {
        APIRegistrazioneUpdate.url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/_registrazioneUpdate";
        if (Constants.DEBUG) Log.d("APIRegistrazioneUpdate", APIRegistrazioneUpdate.url);
        new XMLParse(param).execute();
    }

    private class XMLParse extends AsyncTask<String, String, String> {

        private List<BasicNameValuePair> param;
        private ProgressDialog pDialog;
        public XMLParse(List<BasicNameValuePair> param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each didModifica call builds a new XMLParse, so pDialog starts null and the dialog
            // is always created and shown here.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                String username = "YOUR_API_USERNAME";
                String pwd = "YOUR_API_PASSWORD";
                HttpPost request = new HttpPost(url);
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials(username, pwd), "UTF-8", false));

                // Connect and read timeouts are both 30000 ms; exceeding either throws an
                // IOException that ends in the error callback.
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                HttpClient client = new DefaultHttpClient(httpParams);

                // With execute() called without arguments, args is an empty array rather than
                // null, so the form entity is always set, in UrlEncodedFormEntity's default
                // charset.
                if (args != null)
                    request.setEntity(new UrlEncodedFormEntity(param));
                HttpResponse response = client.execute(request);

                String body= EntityUtils.toString(response.getEntity());

                try	{
                    String text = null;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(body));
                    int eventType = parser.getEventType();
                    // The result is the text of the closing <int> element
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // Null for text events, but the name is only compared on end tags, which
                        // always carry one.
                        String tagname = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                break;
                            case XmlPullParser.TEXT:
                                text = parser.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                if (tagname.equals("int")) {
                                    // For <int>1</int> the returned string is 1, untrimmed.
                                    // Without a closing int element the loop runs to the end of
                                    // the document and null is returned.
                                    return text;
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                }
                catch (Throwable t) {
                    // Any parser exception is printed and the method falls through to return null.
                    t.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {

            // Because onPostExecute runs on the UI thread, the dismiss executes immediately and
            // precedes the callback. Exceptions here are swallowed.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch (Exception e) {
            }

            // Null covers both a failed request and a reply without an int element. Every other
            // value, even one the caller treats as a refusal, is passed to the Ok callback
            // unchanged.
            if (result==null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIRegistrazioneUpdateError("");
                    }
                });
                return;
            }

            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFragmentCallback != null)
                        mFragmentCallback.onAPIRegistrazioneUpdateOk(result);
                }
            });
        }
    }
}
