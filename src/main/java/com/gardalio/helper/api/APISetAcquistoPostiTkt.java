/*
 * Buys the seats currently selected in the app's shared state by sending a SOAP request and
 * reporting the reply through a callback. acquistaPosti builds the envelope from the caller's
 * parameters and one cPosto per usable seat. It then adds a hashed token made from the cinema id,
 * the event code and the seat ids. XMLParse shows a non-cancelable progress dialog, posts the
 * envelope with basic authentication on a background thread and flattens the XML reply into a map.
 * onPostExecute dismisses the dialog and calls the success callback when esito is "true",
 * otherwise the error callback. The static url is written by acquistaPosti before the task starts
 * and is read in doInBackground.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APISetAcquistoPostiTkt {

    /**
     * Both methods are called through runOnUiThread from onPostExecute, so implementations may
     * touch views directly.
     */
    public interface APISetAcquistoPostiTktCallback {
        void onAPISetAcquistoPostiTktOk(HashMap<String, Object> result);
        void onAPISetAcquistoPostiTktError(String err);
    }

    private static String url = "";

    protected Context context;

    private APISetAcquistoPostiTktCallback mFragmentCallback;

    /**
     * The context must be an AppCompatActivity whose application context is a DataManager. Both
     * are cast without a check, and ProgressDialog needs an activity context.
     */
    public APISetAcquistoPostiTkt(Context context, APISetAcquistoPostiTktCallback pFragmentCallback )
    {
        this.context = context;
        mFragmentCallback = pFragmentCallback;
    }

    /**
     * Needs the state manager to hold a current cinema, a current event and the seat list. Returns
     * at once; the result arrives later through the callback.
     */
    public void acquistaPosti(List<? extends NameValuePair> p)
    {
        DataManager dataManager = (DataManager)this.context.getApplicationContext();
        final MyStateManager stateManager = dataManager.getStateManager();

        url = "https://mobile.booking.example/mobile/WSC_Iphone.asmx";
        if (Constants.DEBUG) Log.d("APISetAcquistoPostiTkt", url);

        String postData = "";
        postData+="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        postData+="<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        postData+=" <soap:Body>\n";
        postData+="  <setAcquistoPostiIPHTrackIdTKT xmlns=\"http://booking.example/\">\n";
        // elencoPosti is skipped because the seat list is rebuilt below from the state manager.
        // Values are escaped, but parameter names are used as element names unchanged.
        for(int i=0;i<p.size();i++) {
            if (!p.get(i).getName().equals("elencoPosti"))
                postData+="   <"+p.get(i).getName()+">"+escapeXml(p.get(i).getValue())+"</"+p.get(i).getName()+">\n";
        }

        postData+="   <listaPosti>\n";
        String hash = "";
        String codposti = "";

        // A seat without a sector "odp" or a seat "idposto" is left out of both listaPosti and the
        // token. For example, seats A1 and A2 give codposti "A1&A2&", with a trailing separator.
        for (int i=0;i<stateManager.getCurPosti().size();i++)
        {
            SeatMap uu = (SeatMap) stateManager.getCurPosti().get(i);
            if(uu.getSettore() != null && uu.getSettore().containsKey("odp") && uu.getPosto() != null && uu.getPosto().containsKey("idposto"))
            {
                codposti += (String) uu.getPosto().get("idposto") + "&";

                String idbiglietto = uu.idbiglietto;
                // A ticket PriceId, when present, replaces the seat's own idbiglietto.
                if (uu.getTicketo() != null && uu.getTicketo().get("PriceId") != null) {
                    idbiglietto = uu.getTicketo().get("PriceId").toString();
                }

                postData+="     <cPosto>\n";
                postData+="      <idBiglietto>"+escapeXml(idbiglietto)+"</idBiglietto>\n";
                postData+="      <settore>"+escapeXml(uu.getSettore().get("odp").toString())+"</settore>\n";
                postData+="      <codicePosto>"+escapeXml((String) uu.getPosto().get("idposto"))+"</codicePosto>\n";
                // The coupon elements are added only when CouponId and CustomerCharge are both
                // present, so the two are never sent apart.
                if (uu.getTicketo() != null && uu.getTicketo().get("CouponId") != null && uu.getTicketo().get("CustomerCharge") != null) {
                    postData += "      <codice_ticketo>" + escapeXml(uu.getTicketo().get("CouponId").toString()) + "</codice_ticketo>\n";
                    postData += "      <pagaCliente>" + escapeXml(uu.getTicketo().get("CustomerCharge").toString()) + "</pagaCliente>\n";
                }
                postData+="     </cPosto>\n";
            }
        }
        postData+="   </listaPosti>\n";
        try
        {
            // token: hash of cinema id, event code and seat ids plus a shared salt
            hash = (String)stateManager.getCurCinema().get("id_cinema")+"&"+(String)stateManager.getCurEvento().get("iCodEvento")+"&"+codposti+"YOUR_TOKEN_SALT";
            // Example: cinema "12", event "345" and seats A1, A2 give "12&345&A1&A2&" followed by
            // the salt, which is then hashed. If any step throws, hash stays "" and an empty token
            // is sent.
            hash = stateManager.computeHash(hash);
        } catch(Exception e) {}

        postData+="   <token>"+escapeXml(hash)+"</token>\n";
        postData+="   <tokenId>1</tokenId>\n";

        postData+="  </setAcquistoPostiIPHTrackIdTKT>\n";
        postData+=" </soap:Body>\n";
        postData+="</soap:Envelope>\n";

        if (Constants.DEBUG) Log.d("APISetAcquistoPostiTkt", url+"\n"+postData);

        // Each call runs a fresh task, so its progress dialog and parsed reply are not shared with
        // earlier calls.
        new XMLParse(postData).execute();
    }

    /**
     * Replaces the five XML special characters with entities, so "A&B" becomes "A&amp;B". Null
     * comes back as null, which string concatenation writes as "null".
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
	
	private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
		
		private ProgressDialog pDialog;
		private String soapMessage = "";
		
		public XMLParse(String soapMessage) {
			this.soapMessage = soapMessage;
		}
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
			if (pDialog == null || !pDialog.isShowing()) {
	        	pDialog = new ProgressDialog(context);
	        	pDialog.setMessage(context.getString(R.string.Sending));
	        	pDialog.setIndeterminate(true);
	        	pDialog.setCancelable(false);
	        	pDialog.show();
	        }
		}

		@Override
	    protected HashMap<String, Object> doInBackground(String... params) {
			
			HashMap<String, Object> result = new HashMap<String, Object>();
			
			try {
				// 30 seconds apply to both the connection attempt and each socket read.
				int timeout = 30000;
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpPost post = new HttpPost(url);				
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD");
				// The Authorization header is added before sending, so the server receives the
				// credentials without first issuing a challenge.
				post.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));
				StringEntity postData=null;

				postData=new StringEntity(soapMessage,HTTP.UTF_8);
												
				post.setEntity(postData);			
				// The SOAPAction value names the same operation as the body element
				// setAcquistoPostiIPHTrackIdTKT.
				post.addHeader("SOAPAction", "http://booking.example/setAcquistoPostiIPHTrackIdTKT");
				post.addHeader("Content-Type", "text/xml");
				final HttpResponse responses = client.execute(post);
				String responsePost = EntityUtils.toString(responses.getEntity());
				
				try {
					// isShort is true only between the iListVendite start and end tags. While it
					// is set, leaf elements go into the current sale item instead of the top-level
					// result.
					boolean isShort = false;
					HashMap<String, String> item = new HashMap<String, String>();
					List<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();
					XmlPullParserFactory pullParserFactory;
					pullParserFactory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = pullParserFactory.newPullParser();
					parser.setInput(new StringReader(responsePost));
					int eventType = parser.getEventType();
					String name = null;
					// strValue is reset at each start tag, so a leaf with no text is stored as "".
					// An enclosing element's end tag stores the last text seen inside it.
					String strValue = "";
					while (eventType != XmlPullParser.END_DOCUMENT){
						name = parser.getName();
						switch (eventType){
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								strValue = "";
								if (name.equals("iListVendite")) {
									isShort = true;
								}
								else if (name.equals("cVend")) {
									item = new HashMap<String, String>();
								}
								break;
							case XmlPullParser.END_TAG:
								// Example: <iListVendite><cVend><a>1</a></cVend></iListVendite>
								// puts "iListVendite" -> [{a=1}] into the result.
								if (name.equals("iListVendite")) {
									result.put(name, lista);
									 isShort = false;
								}
								else if (name.equals("cVend")) {
									lista.add(item);
								}
								else if (isShort) {
									item.put(name,strValue);
								}
								else if (name != null && strValue != null) {
									// Keys are local element names, so a later element with the
									// same name overwrites an earlier one.
									result.put(name,strValue);
								}
								break;
							case XmlPullParser.TEXT:
								strValue = parser.getText();
								break;
			              }
					      eventType = parser.next();
					    }
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
								
			return result;
	    }
		 
	    @Override
	    protected void onPostExecute(final HashMap<String, Object> result) {
		    try {
			    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
				    public void run() {
					    if(pDialog != null && pDialog.isShowing()) {
						    pDialog.dismiss();
					    }
				    }
			    });
		    } catch (Exception e) {
		    }

		    if (Constants.DEBUG) if (result != null) Log.d("SetAcquistoPostiTkt", result.toString());

	    	// The parser stores only strings, so success depends on the exact text "true".
	    	if (result != null && result.get("esito") != null && result.get("esito").equals("true")) {	            	

            	((AppCompatActivity) context).runOnUiThread(new Runnable() {
    			    public void run() {
    			    	if (mFragmentCallback != null) {
    			    		mFragmentCallback.onAPISetAcquistoPostiTktOk(result);
    			    	}
    			    }
    			});
	    	} else {            	

            	((AppCompatActivity) context).runOnUiThread(new Runnable() {
    			    public void run() {
    			    	if (mFragmentCallback != null) {
    			    		// DescrizioneErrore is passed on when the reply has it; otherwise the
    			    		// error message is the empty string.
    			    		if (result != null && result.get("DescrizioneErrore") != null) {
    			    			mFragmentCallback.onAPISetAcquistoPostiTktError(result.get("DescrizioneErrore").toString());
    			    		} else {
    			    			mFragmentCallback.onAPISetAcquistoPostiTktError("");
    			    		}    			    		
    			    	}
    			    }
    			});	            	
	    	}	    	
	    }
	}	
}
