/*
 * Reserves the seats currently chosen in the state manager for the current cinema and event, and
 * returns the server's result fields through a callback. getFullData builds the seat list,
 * computes a token over the cinema, event and seat ids, and packs everything into form pairs. It
 * then starts an XMLParse task that shows a progress dialog and posts the form with Basic
 * authentication. The task collects each element closed inside results into a map. On the UI
 * thread it dismisses the dialog and calls onAPISetReservationOk with a non-empty map, or
 * onAPISetReservationError with an empty message.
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
import com.gardalio.helper.SeatMap;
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

// Prenotazione dei posti scelti (senza pagamento) a nome dell'utente loggato: risposta results{status,message}
@SuppressWarnings("deprecation")
public class APISetReservation 
{
    protected Context context;
	/**
	 * Static and shared across instances; getFullData sets it before starting the task whose
	 * doInBackground reads it.
	 */
	private static String url 			= "";
    private APISetReservationCallback mFragmentCallback;
    /**
     * The Ok method gets a map from element name to text for the elements closed inside results;
     * the Error method always gets an empty string.
     */
    public interface APISetReservationCallback {
        void onAPISetReservationOk(HashMap<String, String> val);
        void onAPISetReservationError(String error);
    }
	
    public APISetReservation(Context context, APISetReservationCallback callback)
    {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    /**
     * Needs the current cinema, event and at least one seat in the state manager, and must be
     * called on the UI thread. With no seats, elencoPosti stays empty and substring(0, -1) throws
     * StringIndexOutOfBoundsException before any request starts.
     */
    public void getFullData()
    {
        DataManager dataManager = (DataManager) context.getApplicationContext();
        MyStateManager stateManager = dataManager.getStateManager();
        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/_setReservationTrackId";
        String token = "";
        // elencoPosti: "idposto[idbiglietto];" per seat, baseList: "idposto&" per seat
        String elencoPosti = "";
        String baseList = "";
        for(int i = 0; i < stateManager.getCurPosti().size(); i++) {
            SeatMap curPosto = stateManager.getCurPosti().get(i);
            // Two seats with idposto 12, idbiglietto 3 and idposto 15, idbiglietto 4 give
            // elencoPosti 12[3];15[4]; and baseList 12&15&.
            elencoPosti	 			+= (String)curPosto.getPosto().get("idposto") + "[" + curPosto.idbiglietto + "];";
            baseList = baseList + (String)curPosto.getPosto().get("idposto") + "&";
        }
        // Drops only the final semicolon, giving 12[3];15[4]. baseList keeps its trailing &
        // because it enters the hash input exactly as built.
        elencoPosti = elencoPosti.substring(0, elencoPosti.length()-1);
        try {
            // For cinema 5 and event 900 with the seats above, the hashed string is 5&900&12&15&
            // followed by the fixed literal suffix.
            String dataToHash = stateManager.getCurCinema().get("id_cinema") + "&" + stateManager.getCurEvento().get("iCodEvento") + "&" +
                    baseList + "YOUR_TOKEN_SALT";
            // If computeHash throws, the exception is swallowed and token stays the empty string,
            // which is still sent in the form.
            token = stateManager.computeHash(dataToHash);
        } catch (Exception v) {
        }

        List<NameValuePair> param1 = new ArrayList<NameValuePair>();
        param1.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
        param1.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
        param1.add(new BasicNameValuePair("termType", "ANDROID"));
        // The udid field carries the username held by the state manager.
        param1.add(new BasicNameValuePair("udid", stateManager.getUsername()));
        param1.add(new BasicNameValuePair("elencoPosti", elencoPosti));
        param1.add(new BasicNameValuePair("trackid", "11"));
        param1.add(new BasicNameValuePair("token", token));
        param1.add(new BasicNameValuePair("tokenId", "1"));

        if(Constants.DEBUG) Log.d("APISetReservation", url);
        new XMLParse(param1).execute();
    }

	
	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
		private List<NameValuePair> param;
        private ProgressDialog pDialog;
		public XMLParse(List<NameValuePair> all) {
			this.param=all;
		}

        @Override
        protected void onPreExecute() {
            // A new task is created per getFullData call, so pDialog is null below and the dialog
            // is always built and shown.
            super.onPreExecute();
            // Showing progress dialog
            if (pDialog == null || !pDialog.isShowing())
            {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
        
		@Override
		protected HashMap<String, String> doInBackground(String... args) {
			int event;
			String text = null;
			HashMap<String, String> map = null;
            
			try {
                
                final HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(url);
                post.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_HTTP_USER", "YOUR_HTTP_PASSWORD"), "UTF-8", false));
                
				// execute() passes no arguments, so args is an empty array and never null; the
				// form entity is therefore always attached.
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
            	// text is reset to the empty string at every start tag, so an empty child such as
            	// <message/> is stored as an empty string instead of inheriting the previous
            	// element's text.
            	while(event != XmlPullParser.END_DOCUMENT) {
    				String name = parser.getName();
    				switch(event) {
    					case XmlPullParser.START_TAG:
	    					text = "";
	    					// Elements before results are skipped, because map stays null until
	    					// this start tag creates it.
	    					if (name.equals("results")) {
	    						map = new HashMap<String,String>();
	    					}
    						break;
    					case XmlPullParser.TEXT:
    						text = parser.getText();
    						break;
    					case XmlPullParser.END_TAG:
    						// Returns as soon as results closes. For example,
    						// <results><status>0</status><message>ok</message></results> yields
    						// {status=0, message=ok}. A repeated element name overwrites the
    						// earlier value.
    						if(name.equals("results")){
    							return map;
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
			// Also reached when the body has no closing results element.
			return null;
		}
        
		@Override
		protected void onPostExecute(final HashMap<String, String> result) {
            // onPostExecute runs on the UI thread, so this dismiss happens immediately and before
            // the callback. A failure here is ignored.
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

			// A results element with no children produces an empty map, which is treated like null
			// and reported as an error.
			if (result!=null && result.size()!=0) {
                
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPISetReservationOk(result);
                    }
                });
                
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPISetReservationError("");
                    }
                });
                
			}
		}
	}
	
}
