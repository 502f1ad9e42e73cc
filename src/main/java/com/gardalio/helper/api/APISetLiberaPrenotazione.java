/*
 * Releases a booking's seats one at a time by POSTing each seat number to a fixed web-service
 * endpoint, chaining each request from the previous reply. liberaPrenotazione splits the booking's
 * seat list and starts the first request. The fields curPosto, curPreno and postiArray carry
 * progress between requests, so one instance should handle one booking at a time. Each XMLParse
 * task shows a progress dialog and collects the reply's Prenotazione elements into a list. On
 * completion it releases the next seat, reports success after the last one, or stops with the
 * error callback.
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

@SuppressWarnings("deprecation")
public class APISetLiberaPrenotazione 
{
    protected Context context;
    private APISetLiberaPrenotazioneCallback mFragmentCallback;
    public interface APISetLiberaPrenotazioneCallback {
        void onAPISetLiberaPrenotazioneOk(ArrayList<HashMap<String,String>> val);
        void onAPISetLiberaPrenotazioneError(String error);
    }
	
	/**
	 * Static and shared by all instances; liberaPosto sets it before each task reads it in
	 * doInBackground.
	 */
	private static String url 			= "";
    /**
     * Index into postiArray of the seat whose release request is in flight.
     */
    private int curPosto = 0;
    private HashMap<String, Object> curPreno = null;
    private String[] postiArray = null;

    public APISetLiberaPrenotazione(Context context, APISetLiberaPrenotazioneCallback callback)
	{
        this.context = context;
        this.mFragmentCallback = callback;
    }

    /**
     * listaPosti must be a non-null String; "4-7-9" gives three requests with aiProgPosti "4", "7"
     * and "9", each trimmed, and an empty string still gives one request with an empty seat.
     */
    public void liberaPrenotazione(HashMap<String, Object> preno)
    {
        curPosto = 0;
        curPreno = preno;

        postiArray = ((String)preno.get("listaPosti")).split("-");
        liberaPosto(postiArray[curPosto].trim());
    }

    // Releases one seat; on success onPostExecute moves on to the next one
    private void liberaPosto(String posto) {

        DataManager dataManager = (DataManager) context.getApplicationContext();
        MyStateManager stateManager = dataManager.getStateManager();

        String idcinema = "0";
        // With Constants.SingleCinema set, "0" is sent and no current cinema is read.
        if(!Constants.SingleCinema) idcinema = stateManager.getCurCinema().get("id_cinema");

        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/setLiberaPrenotazione";
        if(Constants.DEBUG) Log.d("APISetLiberaPrenotazione", url);

        List<NameValuePair> param1 = new ArrayList<NameValuePair>();
        param1.add(new BasicNameValuePair("idcinema", idcinema));
        param1.add(new BasicNameValuePair("termType", "ANDROID"));
        param1.add(new BasicNameValuePair("userid", stateManager.getUsername()));
        // The event id comes from the booking passed to liberaPrenotazione, not from the state
        // manager.
        param1.add(new BasicNameValuePair("idPerformance", (String) curPreno.get("iCodEvento")));
        param1.add(new BasicNameValuePair("aiProgPosti", posto));

        new XMLParse(param1).execute();
    }

	
	/**
	 * A new task per seat, since an AsyncTask runs only once; only the seat number differs between
	 * parameter lists.
	 */
	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		private List<NameValuePair> param;
        private ProgressDialog pDialog;
		public XMLParse(List<NameValuePair> all) {
			this.param=all;
		}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            if (pDialog == null || !pDialog.isShowing())
            {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
        
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
			int event;
			String text = null;
			HashMap<String, String> map = null;
            ArrayList<HashMap<String,String>> hash = new ArrayList<HashMap<String,String>>();
			try {
                final HttpParams httpParams = new BasicHttpParams();
                // Connect and read timeouts of 30 seconds; a timeout is an IOException and ends in
                // the error callback.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                
				HttpPost post = new HttpPost(url);
                post.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_HTTP_USER", "YOUR_HTTP_PASSWORD"), "UTF-8", false));
                
				if (args!=null) {
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(param);
					post.setEntity(ent);
				}	                
               	HttpResponse responsePOST = client.execute(post);
		    	String xml = EntityUtils.toString(responsePOST.getEntity());

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(xml));

				event = parser.getEventType();
            	// START_TAG resets text, TEXT captures it, END_TAG stores it under the element
            	// name in the current Prenotazione map.
            	while(event != XmlPullParser.END_DOCUMENT) {
    				String name = parser.getName();
    				switch(event) {
    					case XmlPullParser.START_TAG:
	    					text = "";
	    					if (name.equals("Prenotazione")) {
	    						map = new HashMap<String,String>();
	    					}
    						break;
    					case XmlPullParser.TEXT:
    						text = parser.getText();
    						break;
    					case XmlPullParser.END_TAG:
    						// Maps without fields are skipped. map is not reset after being added,
    						// so elements closing between two Prenotazione elements land in the
    						// already added map.
    						if(name.equals("Prenotazione")){
    							if (!map.isEmpty()) {
                                    hash.add(map);
                                }
    						} else if (name.equals("InfoPrenotazioni")){
    							// The list is returned only when InfoPrenotazioni closes; without
    							// that closing tag the loop ends and null is returned.
    							return hash;
    						} else{
    							if (map!=null && name!=null && text!=null)
        							map.put(name,text);
    						}
    						break;
    				}
    				event = parser.next();
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
            }
			// Null on any exception or a missing InfoPrenotazioni, which onPostExecute treats as
			// failure.
			return null;
		}
        
		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            try {
                AppCompatActivity activity = ((AppCompatActivity) context);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch (Exception e) {
            }

			// Success means the first entry's msg_status_prenotazione is exactly "Prenotazione
			// Eliminata"; other entries are not checked.
			if (result!=null && result.size() > 0 && result.get(0)!=null && result.get(0).get("msg_status_prenotazione")!=null && result.get(0).get("msg_status_prenotazione").equals("Prenotazione Eliminata")) {
                curPosto++;
                // With "4-7-9" the next request starts after the replies for 4 and 7, and the
                // third success passes only the last reply to the callback.
                if(curPosto < postiArray.length) {
                    liberaPosto(postiArray[curPosto].trim());
                } else {
                    ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (mFragmentCallback != null)
                                mFragmentCallback.onAPISetLiberaPrenotazioneOk(result);
                        }
                    });
                }
			} else {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPISetLiberaPrenotazioneError("");
                    }
                });
			}
		}
	}
	
}
