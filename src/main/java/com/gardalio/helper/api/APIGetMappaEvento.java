/*
 * Fetches the seat map of the current event from a web service and turns its XML reply into nested
 * maps for a listener. getFullData builds the request URL from the application's state manager
 * (current cinema and event) and the reservation type, stores it in the url field, and starts an
 * XMLParse task that reads that field on a background thread. The task shows a blocking progress
 * dialog, downloads and pull-parses the reply into sector, price, seat and extra data, then
 * dismisses the dialog and reports success or an error to the callback on the UI thread. The
 * context must be an AppCompatActivity whose application object is a DataManager, because both
 * casts are made without checks.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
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

public class APIGetMappaEvento {

	//### INTERFACE FRAGMENT <-> ACTIVITY ###
	public interface APIGetMappaEventoCallback 
	{
		/**
		 * Called with an empty message whenever the download or the parse throws, so it carries no
		 * detail about the failure.
		 */
		void onAPIGetMappaEventoError(String message);
		/**
		 * Receives the parsed map. "settori" and "other" are set only when a closing SalaEvento
		 * tag is reached after some text has been read. "values" appears only once a settore tag
		 * with attributes has been seen.
		 */
		void onAPIGetMappaEventoOk(HashMap<String,Object> dati);
	}
	//### INTERFACE FRAGMENT <-> ACTIVITY ###

	protected Context context = null;
	/**
	 * Checked for null before each call, so a null listener simply drops the result.
	 */
	private APIGetMappaEventoCallback 	mFragmentCallback = null;
    /**
     * Written by getFullData just before the task starts and read by doInBackground, so it has to
     * be set before execute is called.
     */
    private String url = "";

	public APIGetMappaEvento(Context act, APIGetMappaEventoCallback v)
	{
		//### INTERFACE FRAGMENT <-> ACTIVITY ###
		this.context = act;
		this.mFragmentCallback = (APIGetMappaEventoCallback) v;
	}
    /**
     * reservation_type is concatenated into the query string without URL encoding, so it must
     * already be URL-safe.
     */
    public void getFullData(String reservation_type)
	{
		// Throws ClassCastException if the application object is not a DataManager.
		MyStateManager state_manager = ((DataManager)this.context.getApplicationContext()).getStateManager();

		String id_cinema = "";
		// Single-cinema builds send id "0" and never call getCurCinema, so they need no current
		// cinema to be selected.
		if (Constants.SingleCinema == true) id_cinema = "0";
		else id_cinema = state_manager.getCurCinema().get("id_cinema");

		url = "https://mobile.boxoffice.example/mobile/WSC_Iphone.asmx/_getMappaPerformanceIPH?idcinema="+id_cinema+"&icodevento="+state_manager.getCurEvento().get("iCodEvento")+"&reservation_type="+reservation_type;
        // When either HaveTicketo or HaveBorsellino is set, the IPHST endpoint replaces the
        // default one. Both endpoints take the same three query parameters.
        if (Constants.HaveTicketo || Constants.HaveBorsellino) url = "https://mobile.boxoffice.example/mobile/WSC_Iphone.asmx/_getMappaPerformanceIPHST?idcinema="+id_cinema+"&icodevento="+state_manager.getCurEvento().get("iCodEvento")+"&reservation_type="+reservation_type;
        if (Constants.DEBUG) Log.d("APIGetMappaEvento", url);
        // Each call starts a fresh task, because an AsyncTask instance can be executed only once.
        new XMLParse().execute();
	}

	//###########################
    //### XML PARSER TASK ###
    //###########################
    private class XMLParse extends AsyncTask<String,String,HashMap<String,Object>>
    {
    	/**
    	 * Belongs to one task instance. Because every call creates a new task, this field is still
    	 * null in onPreExecute, so a dialog is always created.
    	 */
    	private ProgressDialog pDialog;
    	@Override
        protected void onPreExecute() 
    	{
            super.onPreExecute();
            if (pDialog == null || (pDialog != null && pDialog.isShowing() == false))
            {
                pDialog	= new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                // Not cancelable, so the dialog stays on screen until onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
    	
    	@Override
		protected HashMap<String, Object> doInBackground(String... arg0)
    	{
    		//STRUTTURA DATI 
    		HashMap<String, Object> dati = new HashMap <String, Object>();
    		
    		ArrayList <HashMap <String, Object>> settori = new ArrayList <HashMap <String, Object>> ();
    		ArrayList <HashMap <String, String>> prezzi = new ArrayList <HashMap <String, String>> ();
    		ArrayList <HashMap <String, String>> posti = new ArrayList <HashMap <String, String>> ();
    		ArrayList <String> regole_calendario = new ArrayList <String> ();
    		HashMap <String, Object> other = new HashMap <String, Object> ();
    		// The sector currently being built. It is replaced at each settore start tag that has
    		// attributes, then filled by the closing tags of min/max rows and columns, prezzi and
    		// posti.
    		HashMap <String, Object> item = new HashMap <String, Object> ();

    		// pricor collects one map per borsellino seatprice, and pix is the map currently being
    		// filled.
    		ArrayList <HashMap <String, String>> pricor = new ArrayList <HashMap <String, String>> ();
    		HashMap <String, String> pix = new HashMap <String, String> ();

            // Holds the content of the most recent TEXT event and is never cleared between tags. A
            // closing tag with no text of its own therefore sees the previous element's text, and
            // text != null is false only before the first text node.
            String text =null;
    		
            // These flags record that parsing is inside a price_list_ticketo or
            // price_list_borsellino section, and they decide which branch handles each tag.
            boolean is_price_list_ticketo = false;
            boolean is_price_list_borsellino = false;

			try 
			{
				HttpParams httpParameters = new BasicHttpParams();
				// Connect and read timeouts of 30 s each. When one expires an IOException is
				// thrown, the task returns null, and the error callback fires.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet get = new HttpGet(url);
				
				String username = "YOUR_USERNAME";
				String password = "YOUR_PASSWORD";

				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
				// The Basic authorization header is added up front instead of waiting for a 401
				// challenge.
				Header authorizationHeader = BasicScheme.authenticate(creds, "UTF-8", false);
				get.addHeader(authorizationHeader);

				HttpResponse response = client.execute(get);
				HttpEntity httpentity = response.getEntity();
				// The whole body is buffered into a string and parsed whatever the HTTP status
				// code is.
				String result = EntityUtils.toString(httpentity);

				try 
				{
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
					parser.setInput(new StringReader(result));
					int event = parser.getEventType();
					while( event != XmlPullParser.END_DOCUMENT)
					{
                        // getName returns null for TEXT events. name is only dereferenced in the
                        // START_TAG and END_TAG cases, where it is set.
                        String name = parser.getName();
						switch (event)
						{
						case XmlPullParser.START_TAG:
                            if (name.equals("price_list_ticketo")) is_price_list_ticketo = true;
                            else if (name.equals("price_list_borsellino")) is_price_list_borsellino = true;
                            else
                            {
                                // Start tags inside a ticketo price list are ignored.
                                if (is_price_list_ticketo == true)
                                {

                                }
                                else if (is_price_list_borsellino == true)
                                {
                                    //<seatprice>
                                    if (name.equals("seatprice"))
                                    {
                                        // Each seatprice start tag begins a new map. The closing
                                        // tags of its children fill it, and the closing seatprice
                                        // tag appends it to pricor.
                                        pix = new HashMap <String,String>();
                                    }
                                }
                                else
                                {
                                    // On the first settore that has attributes, the initial item
                                    // map is stored under "values" before being replaced. That map
                                    // holds whatever min/max tags closed before any sector, for
                                    // example min_fila=1. Later sectors skip this step because
                                    // "values" is already set.
                                    if (name.equals("settore") && dati.get("values") == null && parser.getAttributeCount() > 0) { dati.put("values", item); item = new HashMap <String, Object> (); }
                                    // A new sector map starts here, with all the tag's attributes
                                    // copied into its "attributes" entry.
                                    if (name.equals("settore") && parser.getAttributeCount() > 0)
                                    {
                                        item = new HashMap <String, Object> ();
                                        HashMap<String, String> arg = new HashMap <String, String>();
                                        for(int i = 0; i < parser.getAttributeCount(); i++) arg.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                                        item.put("attributes", arg);
                                    }
                                    else if (name.equals("prezzi")) prezzi = new ArrayList <HashMap <String, String>> ();
                                    else if (name.equals("prezzo"))
                                    {
                                        HashMap<String, String> arg = new HashMap <String, String>();
                                        for(int i = 0; i < parser.getAttributeCount(); i++) arg.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                                        // Each prezzo's attributes become one map in the current
                                        // prezzi list. That list is replaced at every prezzi start
                                        // tag, so each sector gets its own list.
                                        prezzi.add(arg);
                                    }
                                    else if (name.equals("posti")) posti = new ArrayList <HashMap <String, String>> ();
                                    else if (name.equals("posto"))
                                    {
                                        HashMap<String, String> arg = new HashMap <String, String>();
                                        for(int i = 0; i < parser.getAttributeCount(); i++) arg.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                                        posti.add(arg);
                                    }

                                    else if (name.equals("skin_filmtype")) regole_calendario = new ArrayList <String> ();
                                    else if (name.equals("regole_calendario")) regole_calendario = new ArrayList <String> ();
                                }
                            }
							break;
						case XmlPullParser.END_TAG:
                            // Inside a ticketo section, only the section's own closing tag has an
                            // effect.
                            if (is_price_list_ticketo == true)
                            {
                                if (name.equals("price_list_ticketo")) is_price_list_ticketo = false;
                                else if (name.equals("price_list_borsellino")) is_price_list_borsellino = false;
                            }
                            else if (is_price_list_borsellino == true)
                            {
                                if (name.equals("price_list_borsellino")) is_price_list_borsellino = false;
                                else
                                {
                                    // Inside a borsellino section, ticket_type and descr_biglietto
                                    // are stored as "tipo" and "biglietto". A closing seatprice
                                    // appends pix to pricor, and a closing seatprices stores
                                    // pricor in "other".
                                    if (name.equals("ticket_type") && text != null) pix.put("tipo", text);
                                    else if (name.equals("descr_biglietto") && text != null) pix.put("biglietto", text);
                                    else if (name.equals("seatprice")) pricor.add(pix);
                                    else if (name.equals("seatprices")) other.put("price_list_borsellino",pricor);
                                    else
                                    {
                                        // Any other closing tag in the section, including wrapper
                                        // tags, is stored in pix under its own name with the last
                                        // text read.
                                        if (name != null && text != null) pix.put(name, text); // STRUTTURA OK
                                    }
                                }
                            }
                            else
                            {
                                // Outside price lists, closing tags are acted on only after some
                                // text has been read somewhere in the document.
                                if (text != null)
                                { 
                                    // For example, </min_colonna> after "3" sets
                                    // item.min_colonna=3. A closing settore appends item to
                                    // settori, a closing prezzi or posti attaches the current list
                                    // to item, and a closing SalaEvento publishes settori and
                                    // other into dati.
                                    if (name.equals("min_colonna") || name.equals("max_colonna") || name.equals("min_fila") || name.equals("max_fila")) item.put(name, text);
                                    else if (name.equals("settore")) settori.add(item);
                                    else if (name.equals("prezzi")) item.put("prezzi", prezzi);
                                    else if (name.equals("posti")) item.put("posti", posti);
                                    else if (name.equals("SalaEvento")) { dati.put("settori", settori); dati.put("other", other); }

                                    else if (name.equals("skin_filmtype"))
                                    {
                                        // skin_filmtype and regole_calendario share one list
                                        // variable. Their start tag replaces it with a new list,
                                        // codice_proprieta or sub_regole_calendario closing tags
                                        // append text to it, and the end tag stores it under its
                                        // own key. An earlier stored list is not affected by this
                                        // reuse.
                                        other.put("skin_filmtype", regole_calendario);
                                    }
                                    else if (name.equals("codice_proprieta")) regole_calendario.add(text);
                                    else if (name.equals("regole_calendario"))
                                    {
                                        other.put("regole_calendario", regole_calendario);
                                    }
                                    else if (name.equals("sub_regole_calendario")) regole_calendario.add(text);

                                    else if (name.equals("skin_subfilmtype") || name.equals("isSkin") == true ) { /* NON FACCIO NULLA */ }
                                    else if (text != null && name != null) other.put(name, text); // STRUTTURA OK
                                }
                            }
							break;
						case XmlPullParser.TEXT:
							// Saves the text so that the next closing tag can use it.
							text = parser.getText();
							break;
						default:
							break;
						}
						
						// Advances to the next parse event. A malformed document throws here and
						// is caught as Throwable, which returns null.
						event = parser.next();
					}
				} 
				catch ( UnsupportedEncodingException e) { e.printStackTrace(); return null; } 
				catch (Throwable t) { t.printStackTrace(); return null; }
			} 
			catch ( UnsupportedEncodingException e) { e.printStackTrace(); return null; } 
			catch ( ClientProtocolException e) { e.printStackTrace(); return null; } 
			catch ( IOException e) { e.printStackTrace(); return null; }
    		
    		// A map is returned even if none of the expected tags appeared. Only exceptions
    		// produce null.
    		return dati;
		}

        @Override
        protected void onPostExecute(final HashMap <String, Object> result)
    	{
            // The dismissal is wrapped so that a failure here, for example a context that is no
            // longer valid, still lets the callback below run.
            try 
            {
            	((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (pDialog != null)
			            {
			                if (pDialog.isShowing()) pDialog.dismiss();
			            }
					}
				});
			} catch (Exception e) { }

            // A null result leads to the error callback with an empty message. Any non-null map,
            // even an empty one, counts as success.
            if (result == null)
            {
            	((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null)	mFragmentCallback.onAPIGetMappaEventoError("");
					}
				});
    		}
            else
            {
                if (Constants.DEBUG) Log.d("APIGetMappaEvento", result.toString());

            	((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null)	mFragmentCallback.onAPIGetMappaEventoOk(result);
					}
				});
            }
    	}
    }
    
}
