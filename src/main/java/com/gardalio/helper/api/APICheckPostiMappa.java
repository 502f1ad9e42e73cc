/*
 * Asks a remote SOAP service to check a clicked seat against the seats already selected on the
 * current map, parses the XML reply into a map and hands it to a callback. checkPosto reads the
 * cinema and performance ids from the application's state manager, builds the envelope by string
 * concatenation and starts a background task. The task shows a modal progress dialog, posts the
 * envelope with basic authentication and walks the reply with a pull parser. onPostExecute closes
 * the dialog and calls the Ok or Error method of the callback. The context must be an
 * AppCompatActivity whose application object is a DataManager.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APICheckPostiMappa {
    /**
     * Static, so it is shared by every instance; checkPosto sets it before starting the task and
     * doInBackground reads it when posting.
     */
    private static String url = "";
    /**
     * Used to reach the state manager, to build the progress dialog and load its text, and cast to
     * AppCompatActivity to deliver the callback.
     */
    protected Context context;

    /**
     * Both methods receive the map built by doInBackground; the error method also receives null
     * when the request or the parsing threw.
     */
    public interface APICheckPostiMappaCallback {
        void onAPICheckPostiMappaOk(HashMap<String, Object> response);
        void onAPICheckPostiMappaError(HashMap<String, Object> response);
    }

    private APICheckPostiMappaCallback mFragmentCallback;

    public APICheckPostiMappa(final Context context, final APICheckPostiMappaCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    // Escapes a value for use as XML text; null stays null
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Returns at once after starting the task; the outcome arrives later through the callback. tag
     * is sent as the sSessionId element and each entry of params becomes an extra child element of
     * the request.
     */
    public void checkPosto(String postoCliccato, ArrayList<SeatMap> postiSelezionati, String tipoVendita, String tag, HashMap<String, String> params) {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        url = "https://mobile.tickets.example/mobile/WSC_Iphone.asmx";


        // Both stay empty when the current map has no "other" entry, so their elements are still
        // sent, only with no text.
        String IdCinema = "";
        String idevento = "";

        // The cinema id comes from the current cinema's "id_cinema" value and the event id from
        // the "idevento" key of the map stored under "other", turned into text with toString.
        if(stateManager.getCurMap() != null &&  stateManager.getCurMap().containsKey("other") ){
            IdCinema = stateManager.getCurCinema() != null && stateManager.getCurCinema().get("id_cinema") != null ? (String) stateManager.getCurCinema().get("id_cinema") : "" ;
            idevento = stateManager.getCurMap() != null &&  stateManager.getCurMap().get("other") != null && ((HashMap) stateManager.getCurMap().get("other")).containsKey("idevento") ? ((HashMap) stateManager.getCurMap().get("other")).get("idevento") .toString()  : "" ;
        }

        String soapMessage =                        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
                soapMessage +=                         "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
                soapMessage+=                          " <soap:Body>\n";
                soapMessage+=                          "  <_checkPostiMappa xmlns=\"http://tickets.example/\">\n";
                soapMessage +=                            "   <idcinema>" + escapeXml(IdCinema)+"</idcinema>\n";
                soapMessage +=                            "   <idPerformance>" + escapeXml(idevento) +"</idPerformance>\n";

                // escapeXml keeps null as null, and string concatenation then writes the text
                // "null", so a null clicked seat is sent as <PostoCliccato>null</PostoCliccato>.
                soapMessage +=                            "   <PostoCliccato>" + escapeXml(postoCliccato) +"</PostoCliccato>\n";
                soapMessage +=                            "   <PostiSelezionati>\n";

        // Only seats whose posto map holds "idposto" add a <string> element, in list order; a null
        // or empty list leaves PostiSelezionati with no children.
        if(postiSelezionati != null && postiSelezionati.size() > 0) {
            for(int i=0;i< postiSelezionati.size();i++) {
                SeatMap temp = postiSelezionati.get(i);
                if(temp.getPosto() != null && temp.getPosto().containsKey("idposto")){
                    soapMessage +=         "    <string>"  + escapeXml((String) temp.getPosto().get("idposto")) + "</string>\n";
                }
            }
        }
        soapMessage +=                            "   </PostiSelezionati>\n";
        soapMessage +=                            "   <sSessionId>"  + escapeXml(tag) + "</sSessionId>\n";

        soapMessage +=                            "   <tipoVendita>"  + escapeXml(tipoVendita) + "</tipoVendita>\n";


        // Each entry becomes one element named by its key with the escaped value as text; the key
        // itself is written as given, and the order follows HashMap iteration, not insertion
        // order.
        if(params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                soapMessage += "   <" + key + ">" + escapeXml(value) + "</" + key + ">\n";
            }
        }


        soapMessage+=                          "  </_checkPostiMappa>\n";
        soapMessage+=                          " </soap:Body>\n";
        soapMessage+=                          "</soap:Envelope>\n";


        if (Constants.DEBUG) {
            Log.d("APICheckPostiMappa", url + "\n" + soapMessage);
        }
        // A new task is made for every call because an AsyncTask instance can be executed only
        // once.
        XMLParse myXMLParse = new XMLParse(soapMessage);
        myXMLParse.execute();
    }

    private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {

        private ProgressDialog pDialog;
        private String soapMessage = "";

        public XMLParse(String message){
            this.soapMessage = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The field belongs to this task and starts null, so each task builds and shows its
            // own non-cancelable dialog here.
            if (pDialog == null || pDialog.isShowing() == false) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... args) {
            // xml is the result; postiSuggeriti collects suggested seats and tmpMap collects the
            // message_condition fields until their closing tags store them in xml.
            HashMap<String, Object> xml = new HashMap<String, Object>();
            List<HashMap<String,Object>> postiSuggeriti = new ArrayList<HashMap<String,Object>>();
            HashMap<String, Object> tmpMap =  new HashMap<String, Object>();
            try {

                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                int timeoutConnection = 30000;
                // 30000 ms gives 30 seconds to connect and, on the next call, 30 seconds of
                // silence while waiting for data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(url);
                // Adds a Basic Authorization header built from the credentials encoded as UTF-8,
                // as a server header rather than a proxy one.
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("USERNAME", "PASSWORD"), "UTF-8", false));
                httpPost.setEntity(new StringEntity(soapMessage, "UTF-8"));
                // The SOAPAction names the same operation as the _checkPostiMappa body element.
                httpPost.addHeader("SOAPAction","http://tickets.example/_checkPostiMappa");
                httpPost.addHeader("Content-Type", "text/xml");

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                // The body is read whatever the HTTP status is, so an error reply is parsed the
                // same way as a normal one.
                String strResp = EntityUtils.toString(resEntity);


                if (Constants.DEBUG) {
                    Log.d("APICheckPostiMappa", "response: " + strResp);
                }

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();

                    // We will get the XML from a string
                    xpp.setInput(new StringReader(strResp));
                    int eventType = xpp.getEventType();
                    String text = null;

                    // These flags track which section of the reply the parser is inside, so an end
                    // tag can be filed under the right key.
                    boolean messageStart = false;
                    boolean successStart = false;
                    boolean failureStart = false;
                    boolean confirmStart = false;
                    boolean listaPostiStart = false;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagName = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                            // Clearing text at every start tag means that at an end tag it holds
                            // only text read since the most recent start tag.
                            text = "";

                            //Prendo i posti suggeriti
                            if(tagName.equals("postiSuggeriti")){
                                listaPostiStart = true;
                            }else if(tagName.equals("CheckListPostiMappa")) {
                                confirmStart = true;
                            } else if(tagName.equals("postiSuggeriti")){
                                listaPostiStart = true;
                            } else if (tagName.equals("message_condition")) {
                                messageStart = true;
                            }else if (messageStart && tagName.equals("success")) {
                                    successStart = true;
                            }else if (messageStart && tagName.equals("failure")) {
                                failureStart = true;
                            }else if(listaPostiStart && tagName.equals("postoMappa")){
                                HashMap<String, Object> tempPosto = new HashMap<String, Object>();
                                for(int i=0;i<xpp.getAttributeCount();i++){
                                    tempPosto.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                }
                                postiSuggeriti.add(tempPosto);
                            }

                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (text != null && tagName != null) {
                                if (tagName.equals("postiSuggeriti")) {
                                    listaPostiStart = false;
                                    // The list is stored when postiSuggeriti closes; an empty
                                    // section still stores an empty list.
                                    xml.put("postiSuggeriti", postiSuggeriti);
                                } else if (tagName.equals("message_condition")) {
                                    messageStart = false;
                                    xml.put("message_condition", tmpMap);
                                } else if (messageStart && successStart) {
                                    if(tagName.equals("success")) {
                                        successStart = false;
                                    } else if (text != null && !text.equals("")) {
                                        tmpMap.put("success_" + tagName, text);
                                    }
                                } else if (messageStart && failureStart) {
                                    if(tagName.equals("failure")) {
                                        failureStart = false;
                                    } else if (text != null && !text.equals("")) {
                                        tmpMap.put("failure_" + tagName, text);
                                    }
                                } else if (messageStart && text != null && !text.equals("")) {
                                    tmpMap.put(tagName, text);
                                } else if (tagName.equals("CheckListPostiMappa")) {
                                        confirmStart = false;
                                } else if (confirmStart) {
                                    if (text != null && !text.equals("")) {
                                        xml.put(tagName, text);
                                    }
                                }
                            }
                        } else if (eventType == XmlPullParser.TEXT) {
                            text = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                } catch (Throwable t) {
                    // Any parsing error turns the whole result into null, as do the network errors
                    // caught below, which sends the caller to the error callback.
                    t.printStackTrace();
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

            // The map is empty when the reply holds none of the expected elements, which also ends
            // in the error callback.
            return xml;
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> result) {
            // The dialog is closed before the callback, so the caller never sees it still showing.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            if (Constants.DEBUG) {
                Log.d("APICheckPostiMappa", String.valueOf(result));
            }

            // Success needs a top-level "statusok" whose text is "true"; any other value, a
            // missing key or a null result goes to the error method with the same map.
            if (result != null && result.containsKey("statusok") && result.get("statusok").toString().equals("true")) {

                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mFragmentCallback != null) {
                            mFragmentCallback.onAPICheckPostiMappaOk(result);
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mFragmentCallback != null) {
                            mFragmentCallback.onAPICheckPostiMappaError(result);
                        }
                    }
                });
            }


        }
    }
}
