/*
 * Builds a SOAP checkout request for the current cart from the app's shared state, posts it over
 * HTTP on a background task, and turns the XML reply into nested maps handed to a callback.
 * getTicketo reads the selected map, cinema, event and seats from the state manager held by the
 * application context, assembles the envelope and starts XMLParse. That task shows a progress
 * dialog, does the network call and parsing in doInBackground, then in onPostExecute dismisses the
 * dialog and reports either the parsed map or an error message. The context must be an
 * AppCompatActivity, since results are delivered through its runOnUiThread. The endpoint travels
 * through a static field that getTicketo sets before the task reads it.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

public class APICheckOutCartTicketo {
    protected Context context;
    private APICheckOutCartTicketoCallback mFragmentCallback;
    /**
     * Shared by every instance; getTicketo writes it before starting the task, and doInBackground
     * reads it when building the POST.
     */
    private static String url = "";

    public APICheckOutCartTicketo(Context context, APICheckOutCartTicketoCallback callback) {
        this.context = context;
        mFragmentCallback = callback;
    }

    // Escapes characters with special meaning in XML text content
    private static String escapeXml(String value) {
        // A null value comes back as null, and Java string concatenation then writes the text
        // "null" into the element.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped twice; "<" becomes "&lt;" rather than "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Only couponpixel_id comes from the caller and is escaped into CouponId; every other field is
     * read from the state manager.
     */
    public void getTicketo(String couponpixel_id) {
        // The cast requires the application object to be a DataManager.
        MyStateManager sm = ((DataManager)context.getApplicationContext()).getStateManager();
        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx";
        if (Constants.DEBUG) {
            Log.d("APICheckOutCartTicketo", url);
        }

        List<SeatMap> posti = new ArrayList<>();
        // Empty-string defaults mean any missing piece of state still produces an empty element
        // rather than skipping the request.
        String soap = "";
        String idcinema = "";
        String idpackage = "";
        String dataora = "";
        String idevento = "";
        String idlocal = "";
        List<String> listfestivaltype = null;
        // All four keys must be present in the "other" map for any header field to be filled;
        // otherwise the envelope is still sent with empty header elements plus whatever seats
        // qualify below.
        if (sm.getCurMap() != null &&
                sm.getCurMap().containsKey("other") &&
                ((HashMap)sm.getCurMap().get("other")).containsKey("ticketo_idcinema") &&
                ((HashMap)sm.getCurMap().get("other")).containsKey("skin_idfilm") &&
                ((HashMap)sm.getCurMap().get("other")).containsKey("skin_filmtype")
                ) {
            // The cinema id comes from the current cinema, falling back to "" when the cinema or
            // its id_cinema entry is absent.
            idcinema = sm.getCurCinema() != null && sm.getCurCinema().get("id_cinema") != null ? (String)sm.getCurCinema().get("id_cinema") : "";
            idevento = sm.getCurMap() != null && sm.getCurMap().get("other") != null && ((HashMap)sm.getCurMap().get("other")).containsKey("idevento") ? ((HashMap)sm.getCurMap().get("other")).get("idevento").toString() : "";
            // idPacchetto is the event's iCodFilm value, converted with toString.
            idpackage = sm.getCurEvento() != null && sm.getCurEvento().get("iCodFilm") != null ? sm.getCurEvento().get("iCodFilm").toString() : "";
            // LocalId is the ticketo_idcinema value from the "other" map, which the guard above
            // already requires.
            idlocal = ((HashMap)sm.getCurMap().get("other")).containsKey("ticketo_idcinema") ? ((HashMap)sm.getCurMap().get("other")).get("ticketo_idcinema").toString() : "";
            if (((HashMap)sm.getCurMap().get("other")).containsKey("skin_filmtype")) {
                listfestivaltype = (List<String>)((HashMap)sm.getCurMap().get("other")).get("skin_filmtype");
            }
            // Formatters are created per call, so this method shares no SimpleDateFormat instance
            // between threads.
            SimpleDateFormat fromUser = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (sm.getCurEvento() != null && sm.getCurEvento().containsKey("sDataSolare") && sm.getCurEvento().containsKey("sOraInizio")) {
                try {
                    // The day/month/year date is rewritten as year-month-day, then "T", the start
                    // time and ":00" are appended; a start time of "21:30" ends the value with
                    // "T21:30:00".
                    dataora = myFormat.format(fromUser.parse((String)sm.getCurEvento().get("sDataSolare")))+"T"+(String)sm.getCurEvento().get("sOraInizio")+":00";
                } catch(ParseException e) {
                    // On a parse failure dataora stays "" and the request still goes out with an
                    // empty dataOra.
                    Log.d("EXception", e.getMessage());
                }
            }
        }


        soap += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soap += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soap += " <soap:Body>\n";
        // The operation element and its namespace must match the SOAPAction header set in
        // doInBackground.
        soap += "  <_checkOutCartTicketo xmlns=\"http://webtic.it/\">\n";
        soap += "   <idcinema>" + idcinema + "</idcinema>\n";
        soap += "   <cartTicketo>\n";
        soap += "    <LocalId>" + idlocal + "</LocalId>\n";
        soap += "    <PerformanceId>" + idevento + "</PerformanceId>\n";
        soap += "    <idPacchetto>" + idpackage + "</idPacchetto>\n";
        soap += "    <dataOra>" + dataora + "</dataOra>\n";
        soap += "    <CouponId>" + escapeXml(couponpixel_id) + "</CouponId>\n";
        soap += "    <BagItems>\n";
        // Each current seat whose sector has "odp" and whose seat has "idposto" becomes one
        // BagItem; seats lacking either are left out of the request without notice.
        for (int i = 0; i < sm.getCurPosti().size(); i++) {
            SeatMap p = (SeatMap) sm.getCurPosti().get(i);
            if (p.getSettore() != null && p.getSettore().containsKey("odp") && p.getPosto() != null && p.getPosto().containsKey("idposto")) {
                soap += "     <BagItem>\n";
                // PriceId is the seat's idbiglietto field inserted as is.
                soap += "      <PriceId>" + p.idbiglietto + "</PriceId>\n";
                soap += "      <SectorId>" + p.getSettore().get("odp").toString() + "</SectorId>\n";
                soap += "      <SeatId>" + (String)p.getPosto().get("idposto") + "</SeatId>\n";
                // getTariffa() is dereferenced directly, so every included seat must carry a
                // tariff map; SkinCredentials is written only for a non-empty card_username.
                if (p.getTariffa().get("card_username") != null && !((String)p.getTariffa().get("card_username")).equals("")) {
                    soap += "      <SkinCredentials>" + escapeXml((String)p.getTariffa().get("card_username")) + "</SkinCredentials>\n";
                }
                soap += "     </BagItem>\n";
            }
        }
        soap += "    </BagItems>\n";
        soap += "   </cartTicketo>\n";
        soap += "  </_checkOutCartTicketo>\n";
        soap += " </soap:Body>\n";
        soap += "</soap:Envelope>\n";

        // The envelope is passed through the constructor, so execute() takes no parameters.
        XMLParse downloadWebPage = new XMLParse(soap);
        downloadWebPage.execute();
    }

    /**
     * Per request, onPostExecute calls exactly one of these on the UI thread, and neither if the
     * callback is null.
     */
    public interface APICheckOutCartTicketoCallback {
        void onAPICheckOutCartTicketoError(final String messaggio);
        void onAPICheckOutCartTicketoOk(final HashMap<String, Object> returnedobject);
    }

    private class XMLParse extends AsyncTask<String, String, HashMap<String,Object>> {
        private ProgressDialog pDialog;
        private String soapMessage = "";
        public XMLParse(String soap) {
            soapMessage = soap;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A fresh task always has a null dialog, so each request shows a new, non-cancelable
            // dialog that the user cannot dismiss while the call runs.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String,Object> doInBackground( String... aurl)
        {
            // Holds the most recent text event; it is reset to "" at every start tag so an element
            // with no text leaves "" behind and is skipped at its end tag.
            String temp="";
            // Top-level result: leaves outside Coupon and BagItems land here directly, with Coupon
            // and BagItems stored as nested map and list.
            final HashMap<String, Object> arr = new HashMap<>();
            HashMap<String, Object> coupon = new HashMap<>();
            HashMap<String, Object> promotion = new HashMap<>();
            HashMap<String, Object> priceOfCoupon = new HashMap<>();
            HashMap<String, Object> bagitem = new HashMap<>();
            HashMap<String, Object> ticketo = new HashMap<>();
            List<Object> promotions = new ArrayList<>();
            List<Object> prices = new ArrayList<>();
            List<Object> bagitems = new ArrayList<>();
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Both connect and read timeouts are 30 seconds; hitting either throws
                // IOException, which ends in a null result and the generic error.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(url);

                // Adds a Basic authorization header built from the credentials, encoded as UTF-8,
                // as a normal (non-proxy) header.
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"),"UTF-8", false));

                // The body is encoded in UTF-8, matching the encoding declared in the envelope's
                // prolog.
                StringEntity se = new StringEntity(soapMessage, HTTP.UTF_8);
                httpPost.setEntity(se);
                httpPost.addHeader("SOAPAction", "http://webtic.it/_checkOutCartTicketo");
                httpPost.addHeader("Content-Type", "text/xml");
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                // The body is parsed whatever the HTTP status; a reply lacking esito is treated as
                // an error by onPostExecute.
                String responseString = EntityUtils.toString(httpEntity);
                try
                {
                    // These flags record which section the parser is inside and decide where each
                    // closing element's text is stored.
                    boolean Coupon = false;
                    boolean PropertiesTitle = false;
                    boolean Promotion = false;
                    boolean Prices = false;
                    boolean BagItems = false;
                    boolean Ticketo = false;
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput( new StringReader( responseString ) );
                    int eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName() is null for text events, which only reach the TEXT branch.
                        String name = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (name.equals("Coupon")) {
                                Coupon = true;
                                temp = "";
                            } else if (Coupon && name.equals("PropertiesTitle")) {
                                PropertiesTitle = true;
                                temp = "";
                            } else if (Coupon && name.equals("Promotion")) {
                                Promotion = true;
                                temp = "";
                            } else if (Coupon && name.equals("Prices")) {
                                Prices = true;
                                temp = "";
                            } else if (Coupon && Prices && name.equals("TicketoCouponPrice")) {
                                priceOfCoupon = new HashMap<>();
                                temp = "";
                            } else if (name.equals("BagItems")) {
                                BagItems = true;
                                temp = "";
                            } else if (BagItems && name.equals("BagItem")) {
                                bagitem = new HashMap<>();
                                temp = "";
                            } else if (BagItems && name.equals("Ticketo")) {
                                Ticketo = true;
                                ticketo = new HashMap<>();
                                temp = "";
                            } else {
                                temp = "";
                            }
                        } else if(eventType == XmlPullParser.END_TAG) {
                            if (temp != null && name != null) {
                                if (name.equals("Coupon")) {
                                    arr.put(name, coupon);
                                    Coupon = false;
                                } else if (Coupon) {
                                    // Inside Coupon, a leaf goes to the open section, checked in
                                    // the order PropertiesTitle, Promotion, Prices, else straight
                                    // into coupon; Coupon with Code X and one price of Amount 5
                                    // yields {Code=X, Prices=[{Amount=5}]}.
                                    if (PropertiesTitle) {
                                        if (name.equals("PropertiesTitle")) {
                                            coupon.put(name, promotions);
                                            PropertiesTitle = false;
                                        } else if (temp != null && !temp.equals("")) {
                                            // PropertiesTitle children are kept as a plain list of
                                            // texts; their element names are dropped.
                                            promotions.add(temp);
                                        }
                                    } else if (Promotion) {
                                        if (name.equals("Promotion")) {
                                            coupon.put(name, promotion);
                                            Promotion = false;
                                        } else if (temp != null && !temp.equals("")) {
                                            promotion.put(name, temp);
                                        }
                                    } else if (Prices) {
                                        if (name.equals("Prices")) {
                                            coupon.put(name, prices);
                                            Prices = false;
                                        } else if (name.equals("TicketoCouponPrice")) {
                                            // A price map joins the list only when its closing tag
                                            // is reached.
                                            prices.add(priceOfCoupon);
                                        } else if (temp != null && !temp.equals("")) {
                                            priceOfCoupon.put(name, temp);
                                        }
                                    } else if (temp != null && !temp.equals("")) {
                                        coupon.put(name, temp);
                                    }
                                } else if (name.equals("BagItems")) {
                                    arr.put(name, bagitems);
                                    BagItems = false;
                                } else if (!BagItems) {
                                    if (temp != null && !temp.equals("")) {
                                        arr.put(name, temp);
                                    }
                                } else if (BagItems && name.equals("BagItems")) {
                                    arr.put(name, bagitems);
                                    BagItems = false;
                                } else if (BagItems && name.equals("Ticketo")) {
                                    // The Ticketo map is attached to the bag item currently being
                                    // filled.
                                    bagitem.put(name, ticketo);
                                    Ticketo = false;
                                } else if (BagItems && name.equals("BagItem")) {
                                    // A bag item joins the list only at its closing tag.
                                    bagitems.add(bagitem);
                                } else if (Ticketo && temp != null && !temp.equals("")) {
                                    ticketo.put(name, temp);
                                } else if (temp != null && !temp.equals("")) {
                                    bagitem.put(name, temp);
                                }
                            }
                        } else if(eventType == XmlPullParser.TEXT) {
                            // Whitespace between tags is stored too, and counts as non-empty text.
                            temp = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                    return arr;
                } catch (Throwable t) {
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
        }
        @Override
        protected void onPostExecute(final HashMap<String, Object> content)
        {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the dismissal at
            // once; failures such as a context that is not an AppCompatActivity are swallowed.
            try {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {

            }

            if (Constants.DEBUG) {
                Log.d("APICheckOutTicketo", String.valueOf(content));
            }

            // Success requires esito to be exactly the text "true", case-sensitive; the whole
            // parsed map is then passed to the callback.
            if (content != null && content.containsKey("esito") && content.get("esito").toString().equals("true")) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPICheckOutCartTicketoOk(content);
                        }
                    }
                });
            } else {
                final String messaggio = context.getString(R.string.ServerError);
                // A null result always gets the generic ServerError text; otherwise a non-empty
                // DescrizioneErrore from the reply is shown in its place.
                final String messaggiodafinale = content != null && content.containsKey("DescrizioneErrore") && !content.get("DescrizioneErrore").toString().equals("") ? content.get("DescrizioneErrore").toString() : messaggio;
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPICheckOutCartTicketoError(messaggiodafinale);
                        }
                    }
                });
            }
        }
    }
}
