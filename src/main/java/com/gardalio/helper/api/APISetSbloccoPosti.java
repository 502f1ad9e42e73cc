/*
 * Asks the web service to release the seats currently held in the state manager for a given
 * session, and reports the outcome through a callback. sbloccoPosti joins the seat ids, builds the
 * form pairs and starts an XMLParse task. The task shows a progress dialog, posts the form with
 * Basic authentication, and takes the text seen when the short element closes. On the UI thread it
 * dismisses the dialog and calls onAPISetSbloccoPostiOk only when that text is exactly 0.
 * Otherwise it calls onAPISetSbloccoPostiError with an empty message.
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

/**
 * Instances hold only the context and the callback; the endpoint lives in a static field that all
 * instances share.
 */
public class APISetSbloccoPosti {

    /**
     * Given the check in onPostExecute, onAPISetSbloccoPostiOk only ever receives the string 0,
     * and onAPISetSbloccoPostiError always receives an empty string.
     */
    public interface APISetSbloccoPostiCallback {
        void onAPISetSbloccoPostiOk(String result);
        void onAPISetSbloccoPostiError(String err);
    }

    /**
     * Written by sbloccoPosti just before it starts the task that reads it in doInBackground.
     */
    private static String url = "";

    protected Context context;

    private APISetSbloccoPostiCallback mFragmentCallback;

    public APISetSbloccoPosti(Context context, APISetSbloccoPostiCallback pFragmentCallback )
    {
        this.context = context;
        mFragmentCallback = pFragmentCallback;
    }

    /**
     * sessionId is sent unchanged as sSessionId. The current cinema, event and seats must already
     * be set in the state manager, and the call must come from the UI thread.
     */
    public void sbloccoPosti(String sessionId) {
        DataManager dataManager = (DataManager)this.context.getApplicationContext();
        final MyStateManager stateManager = dataManager.getStateManager();

        url = "https://mobile.booking.example/mobile/WSC_Iphone.asmx/setSbloccoPostiIPH";
        if (Constants.DEBUG) Log.d("APISetSbloccoPosti", url);

        String param = "";

        // Seats with idposto 12 and 15 build 12;15; here, which the trim below turns into 12;15.
        for (int i=0;i<stateManager.getCurPosti().size();i++)
        {
            SeatMap uu = (SeatMap) stateManager.getCurPosti().get(i);
            param += (String) uu.getPosto().get("idposto") + ";";
        }

        // Needs at least one seat: with an empty list, param stays empty and substring(0, -1)
        // throws StringIndexOutOfBoundsException before the task starts.
        param = param.substring(0, param.length() - 1);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("idcinema",(String) stateManager.getCurCinema().get("id_cinema")));
        parameters.add(new BasicNameValuePair("iCodEvento",(String) stateManager.getCurEvento().get("iCodEvento")));
        parameters.add(new BasicNameValuePair("sSessionId",sessionId));
        parameters.add(new BasicNameValuePair("listaPosti",param));

        new XMLParse(parameters).execute();
    }
	
	private class XMLParse extends AsyncTask<String, String, String> {
		
		private List<NameValuePair> param;
		private ProgressDialog pDialog;

		public XMLParse(List<NameValuePair> param) {
			this.param = param;
		}
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
			// Each sbloccoPosti call creates a new XMLParse, so pDialog is null and a new
			// non-cancelable dialog is always shown.
			if (pDialog == null || !pDialog.isShowing()) {
	        	pDialog = new ProgressDialog(context);
	        	pDialog.setMessage(context.getString(R.string.Sending));
	        	pDialog.setIndeterminate(true);
	        	pDialog.setCancelable(false);
	        	pDialog.show();
	        }
		}

		@Override
	    protected String doInBackground(String... sUrl) {
			try {
				// Used for both the connect and the socket read timeout; exceeding it raises an
				// IOException that ends in the error callback.
				int timeout = 30000;
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpPost post = new HttpPost(url);				
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD");
				post.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));
				UrlEncodedFormEntity postData = null;
				// execute() is called with no arguments, so sUrl is an empty array rather than
				// null, and the form body is always set.
				if (sUrl != null) {
					postData = new UrlEncodedFormEntity(param);
					post.setEntity(postData);
				}
			    final HttpResponse responses = client.execute(post);
			    String responsePost = EntityUtils.toString(responses.getEntity());
                try {
                    XmlPullParserFactory pullParserFactory;
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = pullParserFactory.newPullParser();
                    parser.setInput(new StringReader(responsePost));
                    int eventType = parser.getEventType();
                    String name = null;
                    String strValue = null;
                    // strValue keeps the last text event, so <short>0</short> returns 0 when the
                    // closing tag is reached. A body with no closing short element runs to the end
                    // and returns null. name is only dereferenced on end tags, where it is never
                    // null.
                    while (eventType != XmlPullParser.END_DOCUMENT){
                        name = parser.getName();
                        switch (eventType){
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                break;
                            case XmlPullParser.END_TAG:
                                if (name.equals("short")) {
									return strValue;
                                }
								break;
                            case XmlPullParser.TEXT:
                                strValue = parser.getText();
                                break;
                        }
                        eventType = parser.next();
                    }
                } catch (Throwable t) {
                    // Parser errors are printed only, and the method ends in the null return.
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
		    // Running on the UI thread already, runOnUiThread dismisses the dialog at once, before
		    // the callback is chosen. Exceptions are ignored.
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

		    // Logged whenever non-null, without the Constants.DEBUG check used for the URL.
		    if (result != null) Log.d("APISetSbloccoPosti", result);

	    	// The comparison is exact and untrimmed: 1, any other code, a reply with surrounding
	    	// whitespace such as " 0 ", or null all take the error branch.
	    	if (result != null && result.equals("0")) {
            	((AppCompatActivity) context).runOnUiThread(new Runnable() {
    			    public void run() {
    			    	if (mFragmentCallback != null) {
    			    		mFragmentCallback.onAPISetSbloccoPostiOk(result);
    			    	}
    			    }
    			});
	    	} else {            	

            	((AppCompatActivity) context).runOnUiThread(new Runnable() {
    			    public void run() {
    			    	if (mFragmentCallback != null) {
    			    		mFragmentCallback.onAPISetSbloccoPostiError("");
    			    	}
    			    }
    			});	            	
	    	}	    	
	    }
	}

}
