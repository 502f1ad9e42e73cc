/*
 * Fetches the signed-in user's registration data and delivers it as a map of element name to text.
 * getFullData reads the stored username and password from the application's state manager and
 * sends them as the email and pwd fields of a form POST. The request runs in an AsyncTask behind a
 * non-cancelable progress dialog. Only elements inside DatiIscrizione are kept, and the map is
 * returned at that element's closing tag. On the UI thread the task dismisses the dialog, and the
 * callback gets the map, or an empty error message when nothing was parsed.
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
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

// I dati di iscrizione dell'utente loggato (email e pwd dallo state manager)
public class APIGetDatiIscrizione {
    
    /**
     * Both methods run inside runOnUiThread from onPostExecute, and the error method always
     * receives an empty string.
     */
    public interface APIGetDatiIscrizioneCallback {
        void onAPIGetDatiIscrizioneOk(HashMap<String,String> data);
        void onAPIGetDatiIscrizioneError(String msg);
    }
    
    protected Context context;
    /**
     * Static and shared by every instance; getFullData sets it before the task starts, and
     * doInBackground reads it when building the request.
     */
    private static String url = "";
    
    private APIGetDatiIscrizioneCallback mFragmentCallback;
    public APIGetDatiIscrizione(Context context, APIGetDatiIscrizioneCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }
    
    /**
     * Requires the application object to be a DataManager. An exception while reading the
     * credentials or starting the task is reported synchronously through the error callback,
     * before any dialog is shown.
     */
    public void getFullData() {
        try {
            MyStateManager stateSaver = ((DataManager)this.context.getApplicationContext()).getStateManager();

            List<NameValuePair> param = new ArrayList<NameValuePair>();
            param.add(new BasicNameValuePair("email", stateSaver.getUsername()));
            param.add(new BasicNameValuePair("pwd", stateSaver.getPassword()));
            url = "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/_getDatiIscrizione";
            if(Constants.DEBUG){
                Log.d("APIGetDatiIscrizione",url);
            }
            new XMLParse(param).execute();
        }catch (Exception e) {
            if(mFragmentCallback!=null) mFragmentCallback.onAPIGetDatiIscrizioneError("");
        }
    }
    
    private class XMLParse extends AsyncTask<String, String, HashMap<String,String>> {
    
        private List<NameValuePair> param;
        private ProgressDialog pDialog;

        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }
        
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
        protected HashMap<String, String> doInBackground(String... urls) {
            HashMap<String, String> map = null;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters,30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(url);
                // The header is added preemptively, and false selects Authorization rather than
                // Proxy-Authorization; the connect and read timeouts above are both 30000 ms.
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"),"UTF-8", false));
                httpPost.setEntity(new UrlEncodedFormEntity(param));
                HttpResponse resp = httpClient.execute(httpPost);
                // The body is parsed as XML whatever the HTTP status code.
                String respString = EntityUtils.toString(resp.getEntity());
    
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(respString));
    
                int eventType = parser.getEventType();
                String currentTag = null;
    
                while (eventType != XmlPullParser.END_DOCUMENT) {
    
                    String tag = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tag.equals("DatiIscrizione")) {
                            // End tags before this start tag are dropped because map is still
                            // null; a second DatiIscrizione would start a new map.
                            map = new HashMap();
                        }
                        // un elemento vuoto vale "" (es. datanascita non impostata)
                        currentTag = "";
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Returning here ends parsing at the first closing DatiIscrizione, so that
                        // tag itself is never stored. Example:
                        // <DatiIscrizione><a>x</a><b/></DatiIscrizione> yields {a=x, b=""}.
                        if (tag.equals("DatiIscrizione")) {
                            return map;
                        }
                        if(map!=null && tag!=null && currentTag!=null){
                            map.put(tag, currentTag);
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Whitespace between child elements also lands here, but the next start
                        // tag resets it to "" before it can be stored.
                        currentTag = parser.getText();
                    }
                    eventType = parser.next();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Reached on any exception, or when the document ends without a closing
            // DatiIscrizione; onPostExecute reports null as an error.
            return null;
        }
        
        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            // The dismissal is wrapped so that a failed cast or dialog error does not stop the
            // callback. The later casts are not wrapped, so context must be an AppCompatActivity.
            try {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            }catch (Exception e){
            }
            // An empty map, as from <DatiIscrizione/>, is treated the same as a failed request.
            if (result == null || result.size()==0) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback!=null) mFragmentCallback.onAPIGetDatiIscrizioneError("");
                    }
                });
                return;
            }
            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                public void run() {
                    if(mFragmentCallback!=null) mFragmentCallback.onAPIGetDatiIscrizioneOk(result);
                }
            });
        }
    }
}
