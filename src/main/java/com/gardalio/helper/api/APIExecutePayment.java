/*
 * Sends a card payment to a remote checkout service and reports the parsed outcome through
 * APIExecutePaymentCallback. executePayment stores the endpoint in a static field and starts an
 * AsyncTask. The task shows a blocking progress dialog, posts the caller's name/value pairs as a
 * URL-encoded form with a Basic Authorization header, and flattens the XML reply into a map of
 * element name to text. Back on the UI thread it dismisses the dialog. The callback then gets the
 * whole map when Error is "false" and esito is "OK", and an empty error message otherwise.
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
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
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

// Pagamento con carta: form POST dei dati della carta, risposta con Error, esito, IdTrans e PanMD5
@SuppressWarnings("deprecation")
public class APIExecutePayment
{
    protected Context context;
	/**
	 * Static, so all instances share it; executePayment writes it just before starting the task,
	 * and doInBackground reads whatever value it holds when it builds the request.
	 */
	private static String url 			= "";
    private APIExecutePaymentCallback mFragmentCallback;
    /**
     * Both methods are called from a Runnable posted with runOnUiThread. The error method always
     * receives an empty string, so a network failure and a reply that fails the Error/esito check
     * look the same to the caller.
     */
    public interface APIExecutePaymentCallback {
        void onAPIExecutePaymentOk(HashMap<String, String> val);
        void onAPIExecutePaymentError(String error);
    }

    public APIExecutePayment(Context context, APIExecutePaymentCallback callback)
    {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    // args: idcinema, idOrdine, amount (centesimi), CC_PAN, CC_TITOLARE, CC_CVV2, CC_MESE, CC_ANNO, CC_TYPE, CC_EMAIL
    public void executePayment(List<BasicNameValuePair> args)
    {
        url = "https://checkout.cinema-tickets.example/iphone/WSC_Payment_SSB.asmx/_executePayment";
        if(Constants.DEBUG) Log.d("APIExecutePayment", url);
        new XMLParse(args).execute();
    }

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
		private List<BasicNameValuePair> param;
        private ProgressDialog pDialog;
		public XMLParse(List<BasicNameValuePair> all) {
			this.param=all;
		}

        /**
         * A new task's pDialog is always null, so a fresh dialog is created each time; it is not
         * cancelable and stays up until onPostExecute dismisses it, on success or failure.
         */
        @Override
        protected void onPreExecute() {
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
			HashMap<String, String> map = new HashMap<String, String>();

			try {

                final HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(url);
                // Adds the Authorization header up front rather than waiting for a challenge; the
                // false flag selects Authorization instead of Proxy-Authorization.
                post.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false));

				// args is the varargs array of doInBackground; execute() was called with no
				// arguments, so it is an empty array rather than null, and the entity built from
				// param is attached.
				if (args!=null) {
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(param);
					post.setEntity(ent);
				}

               	HttpResponse responsePOST = client.execute(post);
		    	String xml = EntityUtils.toString(responsePOST.getEntity());

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();

				parser.setInput(new StringReader(xml));

				// Each closing tag is stored with the last text seen
				event = parser.getEventType();
            	// text is never cleared, so an element with no text of its own inherits a child's
            	// value or whitespace. Example: <r><Error>false</Error><esito>OK</esito></r> gives
            	// Error=false, esito=OK and r=OK. A repeated element name overwrites the earlier
            	// entry.
            	while(event != XmlPullParser.END_DOCUMENT) {
    				String name = parser.getName();
    				switch(event) {
    					case XmlPullParser.TEXT:
    						text = parser.getText();
    						break;
    					case XmlPullParser.END_TAG:
    						if (name!=null && text!=null)
    							map.put(name,text);
    						break;
    				}
    				event = parser.next();
				}
            	return map;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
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
		protected void onPostExecute(final HashMap<String, String> result) {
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

            if (Constants.DEBUG && result != null)
                Log.d("APIExecutePayment", result.toString());

			// Both checks are exact, case-sensitive and null-safe; a null result, a missing key
			// or, for example, esito="KO" all take the error branch.
			if (result!=null && "false".equals(result.get("Error")) && "OK".equals(result.get("esito"))) {

                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIExecutePaymentOk(result);
                    }
                });

            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIExecutePaymentError("");
                    }
                });

			}
		}
	}

}
