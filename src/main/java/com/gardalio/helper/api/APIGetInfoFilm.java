/*
 * Looks up the details of one film from a remote XML web service, either by a title hash or by a
 * cinema and film id pair, and returns the fields of the evento element as a map. Both entry
 * points only differ in the URL they build; each starts a background task that shows a blocking
 * progress dialog, performs an authenticated GET, flattens evento's child elements into
 * name-to-text pairs and finally reports through the callback on the UI thread. An empty or
 * missing evento is reported as an error.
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

public class APIGetInfoFilm {
    
    /**
     * Exactly the same contract as the cinema lookup: the Ok method gets the flat field map, and
     * this class always passes an empty string to the Error method.
     */
    public interface APIGetInfoFilmCallback {
        void onAPIGetInfoFilmOk(HashMap<String,String> data);
        void onAPIGetInfoFilmError(String msg);
    }
    
    protected Context context;
    /**
     * Static, so every instance writes the same field; each call passes the current value into
     * execute, so a running task keeps its own URL.
     */
    private static String url = "";
    
    private APIGetInfoFilmCallback mFragmentCallback;
    public APIGetInfoFilm(Context context, APIGetInfoFilmCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }
    
    /**
     * Casts the application context to DataManager before anything else, so a different
     * application type throws a ClassCastException straight to the caller; the hash is appended to
     * the query without encoding.
     */
    public void getInfoFromHash(String hash) {
        ((DataManager)this.context.getApplicationContext()).getStateManager();
        
        url = "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/_getInfoFilmFromHash?hash_titolo=" + hash;
        if(Constants.DEBUG){
            Log.d("APIGetInfoFilm",url);
        }
        new XMLParse().execute(url);
    }
    
    /**
     * Both ids are placed into the query as given, unencoded; e.g. idCinema "5" and idFilm "77"
     * request idcinema=5&idfilm=77. No state manager is consulted on this path.
     */
    public void getInfoFromIdCinemaAndFilm(String idCinema, String idFilm) {
        url = "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/_getInfoFilm?idcinema=" + idCinema + "&idfilm=" + idFilm;
        if(Constants.DEBUG){
            Log.d("APIGetInfoFilm",url);
        }
        // Each call starts its own task with its own dialog, and every result reaches the same
        // callback.
        new XMLParse().execute(url);
    }
    
    private class XMLParse extends AsyncTask<String, String, HashMap<String,String>> {
        
        private ProgressDialog pDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pDialog belongs to this fresh task, so it is always null here and the dialog is
            // always shown; it cannot be dismissed by the user.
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
                HttpGet httpGet = new HttpGet(urls[0]);
                // Credentials go out as a preemptive Basic header with each request, combined with
                // 30-second connect and read timeouts set above.
                httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"),"UTF-8", false));
                HttpResponse resp = httpClient.execute(httpGet);
                String respString = EntityUtils.toString(resp.getEntity());
                
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(respString));
                
                int eventType = parser.getEventType();
                // Text is remembered from the latest text event and cleared at every start and end
                // tag, so only leaf elements get a value.
                String currentTag = null;
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    
                    String tag = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        currentTag = null;
                        // Fields before the evento start tag are ignored because map is still
                        // null.
                        if (tag.equals("evento")) {
                            map = new HashMap();
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (tag.equals("evento")) {
                            // Worked case: <evento><titolo>X</titolo><durata>90</durata></evento>
                            // returns {titolo=X, durata=90}; a document that never closes evento
                            // falls out of the loop and returns null.
                            return map;
                        }
                        if(map!=null && tag!=null && currentTag!=null){
                            map.put(tag, currentTag);
                        }
                        currentTag = null;
                    } else if (eventType == XmlPullParser.TEXT) {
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
            // Reached on any exception or when evento is never closed, and becomes the error
            // callback.
            return null;
        }
        
        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            // Runs on the UI thread already, so the dialog is dismissed before the callback fires;
            // a failed cast of context is ignored only in this block.
            try {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            }catch (Exception e){
            }
            // An evento that produced no fields is treated the same as a failed request.
            if (result == null || result.size()==0) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback!=null) mFragmentCallback.onAPIGetInfoFilmError("");
                    }
                });
                return;
            }
            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                public void run() {
                    if(mFragmentCallback!=null) mFragmentCallback.onAPIGetInfoFilmOk(result);
                }
            });
        }
    }
}
