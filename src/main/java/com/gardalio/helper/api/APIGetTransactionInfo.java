/*
 * Fetches the ticket details of one transaction from an XML web service and hands them to a
 * callback as a list of maps, one per Ticket element. getFullData builds the request address from
 * the transaction id and a cinema id, then starts an AsyncTask. The task shows a blocking progress
 * dialog, performs an authenticated GET and parses the reply off the main thread. onPostExecute
 * dismisses the dialog and reports the list or an error; an empty list still counts as success.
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

public class APIGetTransactionInfo {
    protected Context context;

    private APIGetTransactionInfoCallback mFragmentCallback;

    /**
     * Per-instance address set by getFullData and read by the background task.
     */
    private String url = "";

    public APIGetTransactionInfo(Context context, APIGetTransactionInfoCallback fragment) {
        this.context = context;
        this.mFragmentCallback = fragment;
    }

    /**
     * The cinema id is "0" when Constants.SingleCinema is set; otherwise it comes from the current
     * cinema map, which must then be present. Example: transaction 42 in single-cinema mode gives
     * a query ending idcinema=0&idtransaction=42. The application context must be a DataManager in
     * either mode, since the cast happens first.
     */
    public void getFullData(String idTransaction) {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();

        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/_getTransactionInfo?idcinema=" + (Constants.SingleCinema ? "0" : stateManager.getCurCinema().get("id_cinema")) + "&idtransaction=" + idTransaction;
        if (Constants.DEBUG) {
            Log.d("APIGetTransactionInfo", url);
        }

        new XMLParse().execute();
    }

    public interface APIGetTransactionInfoCallback {
        void onAPIGetTransactionInfoOk(ArrayList<HashMap<String, Object>> result);
        void onAPIGetTransactionInfoError(String message);
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {
        private ProgressDialog pDialog;

        public XMLParse() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // pDialog is always null in a fresh task, so every call shows a dialog that the user
            // cannot cancel.
            if (this.pDialog == null || !this.pDialog.isShowing()) {
                this.pDialog = new ProgressDialog(context);
                this.pDialog.setMessage(context.getString(R.string.Loading));
                this.pDialog.setIndeterminate(true);
                this.pDialog.setCancelable(false);
                this.pDialog.show();
            }
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... aurl) {
            ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> ticket = null;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);
                // Sends the Basic Authorization header with the first request rather than waiting
                // for a challenge, encoding the fixed credentials as UTF-8.
                httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("USERNAME", "PASSWORD"), "UTF-8", false));
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                String xml = EntityUtils.toString(httpEntity);

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(xml));
                    int eventType = xpp.getEventType();

                    // Typed Object so the value can go straight into the Object-valued ticket map.
                    Object text = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagName = xpp.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Reset to null rather than to an empty string, so an element
                                // without text adds nothing. Example: <Row></Row> is skipped,
                                // while <Row>12</Row> adds Row mapped to "12".
                                text = null;
                                // Each Ticket start replaces the current map, so the fields of
                                // separate tickets never mix.
                                if(tagName.equals("Ticket")){
                                    ticket = new HashMap<String, Object>();
                                }
                                break;

                            case XmlPullParser.TEXT:
                                text = xpp.getText();
                                break;

                            case XmlPullParser.END_TAG:
                                if (tagName.equals("Ticket")) {
                                    // A ticket with no recorded fields is left out of the list.
                                    if (!ticket.isEmpty()) {
                                        result.add(ticket);
                                    }
                                } else if (tagName.equals("TicketsList")) {
                                    return result;
                                } else if (ticket != null && tagName != null && text != null) {
                                    ticket.put(tagName, text);
                                }
                                break;

                            default:
                                break;
                        }
                        eventType = xpp.next();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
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
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> result) {
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {}

            if (result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetTransactionInfoError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetTransactionInfoOk(result);
                        }
                    }
                });
            }
        }
    }
}
