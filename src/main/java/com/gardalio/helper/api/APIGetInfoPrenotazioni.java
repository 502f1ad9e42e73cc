/*
 * Retrieves every booking transaction for the current user at a given cinema from a remote XML web
 * service and returns them as a list of per-order maps. getFullData builds a hashed token from the
 * cinema id and the stored username, stores the request URL in a field and starts the background
 * task. The task shows a blocking dialog, performs an authenticated GET, collects one map per
 * Ordini element until InfoIdordini closes, and then on the UI thread sorts the list by
 * CODICE_RITIRO and hands it to the callback. Unlike the single-record lookups, an empty list
 * counts as success.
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
import java.util.Collections;
import java.util.Comparator;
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

/**
 * Silences the deprecation warnings raised by the Apache HTTP client and ProgressDialog calls
 * below.
 */
@SuppressWarnings("deprecation")
public class APIGetInfoPrenotazioni {
    
    /**
     * The Ok method receives the orders sorted by CODICE_RITIRO, possibly none; this class always
     * passes an empty string to the Error method.
     */
    public interface APIGetInfoPrenotazioniCallback {
        void onAPIGetInfoPrenotazioniOk(ArrayList<HashMap<String,String>> data);
        void onAPIGetInfoPrenotazioniError(String msg);
    }
    
    protected Context context;
    /**
     * Instance field, read directly by the background task instead of being passed as a task
     * argument.
     */
    private String url = "";
    
    private APIGetInfoPrenotazioniCallback mFragmentCallback;
    
    public APIGetInfoPrenotazioni(Context context, APIGetInfoPrenotazioniCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }
    
    /**
     * The stored username serves twice: as the email query parameter and inside the token, so both
     * must describe the same user for the server to accept the token.
     */
    public void getFullData(String idCinema) {
        MyStateManager stateSaver = ((DataManager)this.context.getApplicationContext()).getStateManager();
    
        // token = hash of cinema id, user e-mail and the shared salt
        String token = "";
        // Exceptions while building or hashing the token are swallowed, and the request is sent
        // regardless.
        try {
            token = idCinema + "&" + stateSaver.getUsername() + "&YOUR_TOKEN_SALT";
            token = stateSaver.computeHash(token);
        }catch(Exception e){
        }
        
        // For cinema 3 the query carries idcinema=3, the username as email, the computed token and
        // a fixed tokenId of 1, all appended unencoded.
        url = "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/_getAllTransactionFromEmail?idcinema=" + idCinema + "&email=" + stateSaver.getUsername() + "&token=" + token + "&tokenId=1";
        if(Constants.DEBUG){
            Log.d("APIGetInfoPrenotazioni",url);
        }
        // No argument is passed, so doInBackground ignores urls and reads the url field set just
        // above.
        new XMLParse().execute();
    }
    
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
        
        private ProgressDialog pDialog;
        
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
        protected ArrayList<HashMap<String, String>> doInBackground(String... urls) {
            HashMap<String, String> map = null;
            // Collects one map per Ordini element, in document order.
            ArrayList<HashMap<String, String>> maplOrds = new ArrayList<HashMap<String, String>>();
    
            try {
    
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters,30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);
                httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"),"UTF-8", false));
                HttpResponse resp = httpClient.execute(httpGet);
                String respString = EntityUtils.toString(resp.getEntity());
                
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(respString));
                
                int eventType = parser.getEventType();
                String currentTag = null;
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    
                    String tag = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // Each start tag resets the text to an empty string, so an element with no
                        // text is stored with value ""; end tags do not clear it, so a value lasts
                        // until the next text event or start tag.
                        currentTag = "";
                        // Each Ordini start creates a fresh map, so fields never carry over from
                        // one order to the next.
                        if (tag.equals("Ordini")) {
                            map = new HashMap();
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (tag.equals("Ordini")) {
                            // An Ordini with no recorded fields is dropped; e.g. two orders where
                            // only the second has children yield a one-element list.
                            if(!map.isEmpty()) {
                                maplOrds.add(map);
                            }
                        } else {
                            if (tag.equals("InfoIdordini")) {
                                // Closing InfoIdordini ends parsing and returns the list collected
                                // so far, possibly empty; if it never closes, the loop reaches the
                                // end of the document and null is returned.
                                return maplOrds;
                            }
                            // Every other end tag, nested containers included, stores the current
                            // text under its own name in the order being filled.
                            if(map!=null && tag!=null && currentTag!=null){
                                map.put(tag, currentTag);
                            }
                        }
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
            return null;
        }
        
        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            try {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            }catch (Exception e){
            }
            // Only null means failure here; an empty list goes to the Ok callback.
            if (result == null) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetInfoPrenotazioniError("");
                    }
                });
                return;
            }
            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                public void run() {
                    // Sorting is done in place on the UI thread right before delivery, so the
                    // callback always sees the list ordered by CODICE_RITIRO.
                    Collections.sort(result, new CustomComparator());
                    if (mFragmentCallback != null)
                        mFragmentCallback.onAPIGetInfoPrenotazioniOk(result);
                }
            });
        }
    }
    
    /**
     * Orders two bookings by their CODICE_RITIRO values ignoring case, e.g. "ab2" before "AC1";
     * both maps need that key, since the values are dereferenced directly.
     */
    public class CustomComparator implements Comparator<HashMap<String,String>> {
        @Override
        public int compare(HashMap<String,String> o1, HashMap<String,String> o2) {
            return o1.get("CODICE_RITIRO").compareToIgnoreCase(o2.get("CODICE_RITIRO"));
        }
    }
}
