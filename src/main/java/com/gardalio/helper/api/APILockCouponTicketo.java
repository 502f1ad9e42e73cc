/*
 * Sends a SOAP request that locks a coupon and cart for a session, then hands the parsed reply to
 * a callback supplied by the caller. The caller builds the object with a Context and a callback
 * and then calls lockCoupon. lockCoupon reads the promo map from the application's state manager,
 * writes each non-null field into an XML-escaped SOAP envelope, stores the endpoint in the static
 * url field and starts an XMLParse task. That task shows a progress dialog, posts the envelope
 * with basic auth, and pull-parses the reply into nested maps and lists. Back on the UI thread it
 * calls the Ok callback when the reply's Status has Success equal to "true", and the Error
 * callback with a message otherwise.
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

/**
 * Holds the Context and the callback used by every task it starts. The Context serves for the
 * dialog, for string lookups and for UI-thread posting, and onPostExecute casts it to
 * AppCompatActivity, so it must be one.
 */
public class APILockCouponTicketo {

    //Istanza mFragmentCallback
    private APILockCouponTicketoCallback mFragmentCallback;
    //Interfaccia mFragmentCallback
    public interface APILockCouponTicketoCallback {
        /**
         * Receives the whole top-level result map. Its "Status" entry is a map of strings, and
         * "Coupon" and "BagItems" hold the nested maps and lists the parser builds when the reply
         * contains them.
         */
        public void onAPILockCouponTicketoOk(HashMap<String, Object> ret);
        /**
         * Receives either the server's non-empty Status Message or the localized ServerError
         * string.
         */
        public void onAPILockCouponTicketoError(String errmsg);
    }

    //Url
    private static String url = "";
    //Context che arriva da chi chiama la classe
    protected Context context;

    //Costruttore
    public APILockCouponTicketo(Context context, final APILockCouponTicketoCallback fragment) {
        this.context = context;
        // May be null; in that case both result callbacks are skipped.
        this.mFragmentCallback = fragment;
    }

    /**
     * Turns any value into text with String.valueOf and escapes the HTML-special characters, so a
     * value such as A&B is sent as A&amp;B and cannot break the envelope's markup.
     */
    private static String escapeXml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the envelope as one string, in a fixed element order, and starts the network task as
     * its last step. It returns before any reply arrives, and the outcome reaches the caller only
     * through the callback. The application context must be a DataManager. When the promo map is
     * null, the cartTicketo element is sent empty.
     */
    public void lockCoupon(final String session){

        //State manager
        final MyStateManager sm = ((DataManager) context.getApplicationContext()).getStateManager();

        //URL
        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx";

        // Debug builds log only the endpoint here; the request body is not logged.
        if (Constants.DEBUG){
            Log.d("APILockCouponTicketo",url);
        }

        //SOAP Envelope
        String mysoapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";

        //SOAP Body request
        mysoapMessage += " <soap:Body>\n";

        // Operation element. Its namespace matches the one used in the SOAPAction header that
        // doInBackground sets.
        mysoapMessage += "  <_lockCouponTicketo xmlns=\"http://ticketing.example/\">\n";

        // session is escaped without a null check, so a null value is written as the four letters
        // null.
        mysoapMessage += "   <sessionID>" + escapeXml(session) + "</sessionID>\n";

        // Every promo field below is optional: a key that is absent or null emits no element at
        // all, not an empty one.
        mysoapMessage += "   <cartTicketo>\n";

        // getPromo is called again in each condition, so every check reads the state manager's
        // current promo map.
        if (sm.getPromo() != null && sm.getPromo().get("LocalId") != null) {
            mysoapMessage += "    <LocalId>" + escapeXml(sm.getPromo().get("LocalId").toString()) + "</LocalId>\n";
        }
        if (sm.getPromo() != null && sm.getPromo().get("PerformanceId") != null) {
            mysoapMessage += "    <PerformanceId>" + escapeXml(sm.getPromo().get("PerformanceId").toString()) + "</PerformanceId>\n";
        }
        if (sm.getPromo() != null && sm.getPromo().get("idPacchetto") != null) {
            mysoapMessage += "    <idPacchetto>" + escapeXml(sm.getPromo().get("idPacchetto").toString()) + "</idPacchetto>\n";
        }
        if (sm.getPromo() != null && sm.getPromo().get("idTariffa") != null) {
            mysoapMessage += "    <idTariffa>" + escapeXml(sm.getPromo().get("idTariffa").toString()) + "</idTariffa>\n";
        }
        if (sm.getPromo() != null && sm.getPromo().get("dataOra") != null) {
            mysoapMessage += "    <dataOra>" + escapeXml(sm.getPromo().get("dataOra").toString()) + "</dataOra>\n";
        }
        if (sm.getPromo() != null && sm.getPromo().get("CouponId") != null) {
            mysoapMessage += "    <CouponId>" + escapeXml(sm.getPromo().get("CouponId").toString()) + "</CouponId>\n";
        }

        //Coupon
        if (sm.getPromo() != null && sm.getPromo().get("Coupon") != null) {

            // The unchecked cast requires the promo's Coupon value to be a HashMap. Any other type
            // throws ClassCastException here, inside lockCoupon and before the task starts, so no
            // callback runs.
            HashMap<String, Object> mCoupon = (HashMap<String, Object>) sm.getPromo().get("Coupon");

            mysoapMessage += "    <Coupon>\n";

            if (mCoupon != null && mCoupon.get("CouponId") != null) {
                mysoapMessage += "     <CouponId>" + escapeXml(mCoupon.get("CouponId").toString()) + "</CouponId>\n";
            }
            if (mCoupon != null && mCoupon.get("EventDate") != null) {
                mysoapMessage += "     <EventDate>" + escapeXml(mCoupon.get("EventDate").toString()) + "</EventDate>\n";
            }
            if (mCoupon != null && mCoupon.get("LocalId") != null) {
                mysoapMessage += "     <LocalId>" + escapeXml(mCoupon.get("LocalId").toString()) + "</LocalId>\n";
            }
            if (mCoupon != null && mCoupon.get("TransactionId") != null) {
                mysoapMessage += "     <TransactionId>" + escapeXml(mCoupon.get("TransactionId").toString()) + "</TransactionId>\n";
            }
            if (mCoupon != null && mCoupon.get("TitleId") != null) {
                mysoapMessage += "     <TitleId>" + escapeXml(mCoupon.get("TitleId").toString()) + "</TitleId>\n";
            }
            if (mCoupon != null && mCoupon.get("SessionId") != null) {
                mysoapMessage += "     <SessionId>" + escapeXml(mCoupon.get("SessionId").toString()) + "</SessionId>\n";
            }
            if (mCoupon != null && mCoupon.get("CustomerCharge") != null) {
                mysoapMessage += "     <CustomerCharge>" + escapeXml(mCoupon.get("CustomerCharge").toString()) + "</CustomerCharge>\n";
            }
            if (mCoupon != null && mCoupon.get("IsHoliday") != null) {
                mysoapMessage += "     <IsHoliday>" + escapeXml(mCoupon.get("IsHoliday").toString()) + "</IsHoliday>\n";
            }
            if (mCoupon != null && mCoupon.get("Mode") != null) {
                mysoapMessage += "     <Mode>" + escapeXml(mCoupon.get("Mode").toString()) + "</Mode>\n";
            }
            if (mCoupon != null && mCoupon.get("Channel") != null) {
                mysoapMessage += "     <Channel>" + escapeXml(mCoupon.get("Channel").toString()) + "</Channel>\n";
            }

            //PropertiesTitle
            if (mCoupon != null && mCoupon.get("PropertiesTitle") != null) {
                // PropertiesTitle must be a List of strings. Each entry becomes one string child,
                // and an empty list still writes the empty wrapper element.
                List<String> propTitles = (List<String>) mCoupon.get("PropertiesTitle");
                mysoapMessage += "     <PropertiesTitle>\n";
                for(int i=0; i<propTitles.size(); i++){
                    mysoapMessage += "       <string>" + escapeXml(propTitles.get(i)) + "</string>\n";
                }
                mysoapMessage += "     </PropertiesTitle>\n";
            }

            //Promotion
            if (mCoupon != null && mCoupon.get("Promotion") != null) {
                // Only four known Promotion keys are written; any other entries in that map are
                // not sent.
                HashMap<String, String> promotion = (HashMap<String, String>) mCoupon.get("Promotion");

                mysoapMessage += "     <Promotion>\n";

                if (promotion != null && promotion.get("PromotionId") != null) {
                    mysoapMessage += "       <PromotionId>" + escapeXml(promotion.get("PromotionId").toString()) + "</PromotionId>\n";
                }
                if (promotion != null && promotion.get("Caption") != null) {
                    mysoapMessage += "       <Caption>" + escapeXml(promotion.get("Caption").toString()) + "</Caption>\n";
                }
                if (promotion != null && promotion.get("Description") != null) {
                    mysoapMessage += "       <Description>" + escapeXml(promotion.get("Description").toString()) + "</Description>\n";
                }
                if (promotion != null && promotion.get("Note") != null) {
                    mysoapMessage += "       <Note>" + escapeXml(promotion.get("Note").toString()) + "</Note>\n";
                }

                mysoapMessage += "     </Promotion>\n";
            }

            // AvailableUses is written after Promotion and before Prices. Its place inside Coupon
            // comes from this statement order, not from the map's order.
            if (mCoupon != null && mCoupon.get("AvailableUses") != null) {
                mysoapMessage += "     <AvailableUses>" + escapeXml(mCoupon.get("AvailableUses").toString()) + "</AvailableUses>\n";
            }

            //Prices
            if (mCoupon != null && mCoupon.get("Prices") != null) {
                // Each Prices entry becomes one TicketoCouponPrice element. An entry whose two
                // keys are both missing still produces an empty TicketoCouponPrice.
                List<Map<String, String>> prices = (List<Map<String, String>>) mCoupon.get("Prices");
                mysoapMessage += "     <Prices>\n";
                for(int i=0; i<prices.size(); i++){
                    mysoapMessage += "      <TicketoCouponPrice>\n";
                    if (prices.get(i).get("TicketoPriceType") != null){
                        mysoapMessage += "        <TicketoPriceType>" + escapeXml(prices.get(i).get("TicketoPriceType")) + "</TicketoPriceType>\n";
                    }
                    if (prices.get(i).get("Entrances") != null){
                        mysoapMessage += "        <Entrances>" + escapeXml(prices.get(i).get("Entrances")) + "</Entrances>\n";
                    }
                    mysoapMessage += "      </TicketoCouponPrice>\n";
                }
                mysoapMessage += "     </Prices>\n";
            }

            mysoapMessage += "    </Coupon>\n";
        }

        //Bag Items
        if (sm.getPromo() != null && sm.getPromo().get("BagItems") != null) {

            // BagItems must be a List of maps. Each map becomes one BagItem, and an empty list
            // writes an empty BagItems element.
            List<Map<String, Object>> bagItems = (List<Map<String, Object>>) sm.getPromo().get("BagItems");

            mysoapMessage += "    <BagItems>\n";

            for (int i=0; i<bagItems.size(); i++){
                mysoapMessage += "     <BagItem>\n";

                // Bag item values are passed as Objects, so escapeXml's String.valueOf writes
                // numbers and booleans in their toString form.
                if (bagItems.get(i).get("PriceId") != null) {
                    mysoapMessage += "        <PriceId>" + escapeXml(bagItems.get(i).get("PriceId")) + "</PriceId>\n";
                }
                if (bagItems.get(i).get("SectorId") != null) {
                    mysoapMessage += "        <SectorId>" + escapeXml(bagItems.get(i).get("SectorId")) + "</SectorId>\n";
                }
                if (bagItems.get(i).get("SeatId") != null) {
                    mysoapMessage += "        <SeatId>" + escapeXml(bagItems.get(i).get("SeatId")) + "</SeatId>\n";
                }
                if (bagItems.get(i).get("PriceType") != null) {
                    mysoapMessage += "        <PriceType>" + escapeXml(bagItems.get(i).get("PriceType")) + "</PriceType>\n";
                }
                if (bagItems.get(i).get("PriceTypeDescription") != null) {
                    mysoapMessage += "        <PriceTypeDescription>" + escapeXml(bagItems.get(i).get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                }
                if (bagItems.get(i).get("SkinCredentials") != null) {
                    mysoapMessage += "        <SkinCredentials>" + escapeXml(bagItems.get(i).get("SkinCredentials")) + "</SkinCredentials>\n";
                }
                if (bagItems.get(i).get("ProductId") != null) {
                    mysoapMessage += "        <ProductId>" + escapeXml(bagItems.get(i).get("ProductId")) + "</ProductId>\n";
                }
                if (bagItems.get(i).get("Key") != null) {
                    mysoapMessage += "        <Key>" + escapeXml(bagItems.get(i).get("Key")) + "</Key>\n";
                }

                //Ticketo
                if (bagItems.get(i).get("Ticketo") != null) {
                    // A bag item's Ticketo value must be a HashMap. Its thirteen optional fields
                    // are written in the fixed order below.
                    HashMap<String, Object> mTicketo = (HashMap<String, Object>) bagItems.get(i).get("Ticketo");

                    mysoapMessage += "      <Ticketo>\n";

                    if (mTicketo != null && mTicketo.get("LocalId") != null){
                        mysoapMessage += "         <LocalId>" + escapeXml(mTicketo.get("LocalId")) + "</LocalId>\n";
                    }

                    if (mTicketo != null && mTicketo.get("PerformanceId") != null){
                        mysoapMessage += "         <PerformanceId>" + escapeXml(mTicketo.get("PerformanceId")) + "</PerformanceId>\n";
                    }

                    if (mTicketo != null && mTicketo.get("CouponId") != null){
                        mysoapMessage += "         <CouponId>" + escapeXml(mTicketo.get("CouponId")) + "</CouponId>\n";
                    }

                    if (mTicketo != null && mTicketo.get("PriceId") != null){
                        mysoapMessage += "         <PriceId>" + escapeXml(mTicketo.get("PriceId")) + "</PriceId>\n";
                    }

                    if (mTicketo != null && mTicketo.get("PriceDescription") != null){
                        mysoapMessage += "         <PriceDescription>" + escapeXml(mTicketo.get("PriceDescription")) + "</PriceDescription>\n";
                    }

                    if (mTicketo != null && mTicketo.get("TicketoPriceType") != null){
                        mysoapMessage += "         <TicketoPriceType>" + escapeXml(mTicketo.get("TicketoPriceType")) + "</TicketoPriceType>\n";
                    }

                    if (mTicketo != null && mTicketo.get("PriceType") != null){
                        mysoapMessage += "         <PriceType>" + escapeXml(mTicketo.get("PriceType")) + "</PriceType>\n";
                    }

                    if (mTicketo != null && mTicketo.get("PriceTypeDescription") != null){
                        mysoapMessage += "         <PriceTypeDescription>" + escapeXml(mTicketo.get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                    }

                    if (mTicketo != null && mTicketo.get("CustomerCharge") != null){
                        mysoapMessage += "         <CustomerCharge>" + escapeXml(mTicketo.get("CustomerCharge")) + "</CustomerCharge>\n";
                    }

                    if (mTicketo != null && mTicketo.get("GroupSaleId") != null){
                        mysoapMessage += "         <GroupSaleId>" + escapeXml(mTicketo.get("GroupSaleId")) + "</GroupSaleId>\n";
                    }

                    if (mTicketo != null && mTicketo.get("NetPrice") != null){
                        mysoapMessage += "         <NetPrice>" + escapeXml(mTicketo.get("NetPrice")) + "</NetPrice>\n";
                    }

                    if (mTicketo != null && mTicketo.get("ExtraPrice") != null){
                        mysoapMessage += "         <ExtraPrice>" + escapeXml(mTicketo.get("ExtraPrice")) + "</ExtraPrice>\n";
                    }

                    if (mTicketo != null && mTicketo.get("Token") != null){
                        mysoapMessage += "         <Token>" + escapeXml(mTicketo.get("Token")) + "</Token>\n";
                    }

                    mysoapMessage += "      </Ticketo>\n";
                }

                mysoapMessage += "     </BagItem>\n";
            }

            mysoapMessage += "    </BagItems>\n";
        }

        // Closing tags are written innermost first, mirroring the openings above, so the nesting
        // holds whichever optional branches ran.
        mysoapMessage += "   </cartTicketo>\n";
        mysoapMessage += "  </_lockCouponTicketo>\n";

        mysoapMessage += " </soap:Body>\n";

        mysoapMessage += "</soap:Envelope>\n";

        //Fetch del risultato
        new XMLParse(mysoapMessage).execute();
    }

    //Task asincrono
    private class XMLParse extends AsyncTask<String, String, HashMap<String, Object> > {

        /**
         * The complete envelope, fixed at construction. execute is called with no parameters, so
         * doInBackground reads this field instead of its varargs.
         */
        String  soapMessage = "";
        /**
         * Belongs to this task instance: onPreExecute creates it and onPostExecute dismisses it.
         */
        private ProgressDialog pDialog;

        public XMLParse(String soap) {
            this.soapMessage = soap;
        }

        /**
         * Runs on the UI thread before the request. The user cannot cancel the dialog, so it stays
         * up until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            //Avvio la progress dialog
            if( pDialog == null || (pDialog != null && pDialog.isShowing() == false)){
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        /**
         * Runs off the UI thread. It posts the envelope, reads the whole reply into a string and
         * walks it event by event, building the result maps. Any network or parsing failure
         * returns null, which onPostExecute turns into the generic error.
         */
        protected HashMap<String, Object>  doInBackground(String... urls) {

            //Return
            HashMap<String, Object> ret = new HashMap<String, Object>();

            //Coupon
            HashMap<String, Object> coupon = new HashMap<String, Object>();
            // Working containers filled while parsing. promotion collects the Promotion children,
            // prices is replaced at each TicketoCouponPrice start, bagItem at each BagItem start
            // and ticketo at each Ticketo start.
            HashMap<String, String> promotion = new HashMap<String, String>();
            HashMap<String, String> prices = new HashMap<String, String>();
            HashMap<String, Object> bagItem = new HashMap<String, Object>();
            HashMap<String, Object> ticketo = new HashMap<String, Object>();

            //Status
            HashMap<String, String> status = new HashMap<String, String>();

            //Liste
            List<String> propertiesTitle = new ArrayList<>();
            // These lists are created once per task, so every occurrence of their elements in one
            // reply adds to the same list.
            List<Map<String, String>> pricesList = new ArrayList<>();
            List<Map<String, Object>> bagItems = new ArrayList<>();

            // The outer try covers the HTTP exchange and the inner one covers the XML parsing;
            // each failure path returns null.
            try {

                // Esecuzione di richiesta
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                int timeoutConnection = 30000;
                // Both limits are 30000 ms: up to 30 seconds to connect, and up to 30 seconds
                // without data while reading, before an IOException ends the request.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                // Creazione del client con i timeout impostati
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                // Preparazione richieste POST
                HttpPost httpPost = new HttpPost(url);

                //Basic Auth e credenziali
                httpPost.addHeader(
                        BasicScheme.authenticate(
                                new UsernamePasswordCredentials("USERNAME", "PASSWORD"),
                                "UTF-8", false));

                //Creazione SOAPMESSAGE
                httpPost.setEntity(new StringEntity(soapMessage, "UTF-8"));
                // SOAP 1.1 routes the call by this header. Its value is the operation element's
                // namespace followed by the operation name.
                httpPost.addHeader("SOAPAction", "http://ticketing.example/_lockCouponTicketo");
                // Sent as text/xml without a charset parameter; the StringEntity above encodes the
                // body itself as UTF-8.
                httpPost.addHeader("Content-Type", "text/xml");

                //Esecuzione risposta
                HttpResponse response = null;
                // The HTTP status code is not checked here. Any reply body is parsed, and only its
                // Status content decides success.
                response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();

                //Risposta XML
                String responseXML = EntityUtils.toString(resEntity);

                // Instanzio il parser XML
                try {
                    // creating new instance of PullParserFactory that can be used to create XML pull parsers.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // get new pull parser
                    XmlPullParser parser = factory.newPullParser();
                    // set the reader to root element
                    parser.setInput(new StringReader(responseXML));

                    // Get the first event.
                    int eventType = parser.getEventType();

                    // Holds the text of the most recent TEXT event. Every start tag resets it to
                    // empty, so an element with no content closes with empty text and is skipped.
                    String text = null;
                    // These flags mark which container the parser is inside. At each end tag they
                    // decide which map or list receives the leaf value.
                    boolean isCoupon = false;
                    boolean isPropertiesTitle = false;
                    boolean isPromotion = false;
                    boolean isPrices = false;
                    boolean isBagItems = false;
                    boolean isStatus = false;
                    boolean isTicketo = false;

                    // The loop still runs until we hit the end document.
                    while (eventType != XmlPullParser.END_DOCUMENT){

                        String name;

                        // Observe the current section and determine what to do.
                        switch (eventType){

                            // Found a start tag.
                            case XmlPullParser.START_TAG:

                                // Start tags only open containers and reset text; values are
                                // stored later, at the matching end tag.
                                name = parser.getName();

                                // A Coupon start tag turns on coupon mode wherever it appears. The
                                // child containers tested below are recognised only while that
                                // mode is on.
                                if (name.equals("Coupon")){
                                    text = "";
                                    isCoupon = true;
                                }
                                else if(isCoupon && name.equals("PropertiesTitle")){
                                    text = "";
                                    isPropertiesTitle = true;
                                }
                                else if(isCoupon && name.equals("Promotion")){
                                    text = "";
                                    isPromotion = true;
                                }
                                else if(isCoupon && name.equals("Prices")){
                                    text = "";
                                    isPrices = true;
                                }
                                else if(isCoupon && isPrices && name.equals("TicketoCouponPrice")){
                                    // A new map for each price entry, so every TicketoCouponPrice
                                    // gets its own keys instead of sharing the previous entry's
                                    // map.
                                    prices = new HashMap<String, String>();
                                    text = "";
                                }
                                else if(name.equals("BagItems")){
                                    text = "";
                                    isBagItems = true;
                                }
                                else if(isBagItems && name.equals("BagItem")){
                                    text = "";
                                    // A fresh map for each BagItem. The previous map stays in the
                                    // list it was added to at its own end tag.
                                    bagItem = new HashMap<String, Object>();
                                }
                                else if(isBagItems && name.equals("Ticketo")){
                                    text = "";
                                    isTicketo = true;
                                    // isTicketo routes the following leaves into this map until
                                    // the Ticketo end tag.
                                    ticketo = new HashMap<String, Object>();
                                }
                                else if(name.equals("Status")){
                                    text = "";
                                    // At end-tag time the Coupon and BagItems branches are tested
                                    // before Status. So Status children are stored in the status
                                    // map only when the parser is outside those two containers.
                                    isStatus = true;
                                }
                                else{
                                    text = "";
                                }

                                break;

                            // Found an end tag.
                            case XmlPullParser.END_TAG:

                                name = parser.getName();

                                // text is null only before the first start tag, so this guard lets
                                // through every end tag after that.
                                if(text != null && name != null) {
                                    // Branch order matters. Coupon and its children come first,
                                    // then BagItems, then Status, and anything else is stored as a
                                    // top-level string in ret.
                                    if(name.equals("Coupon")){
                                        ret.put(name, coupon);
                                        isCoupon = false;
                                    }
                                    else if(isCoupon){
                                        // Inside Coupon, open sub-containers take priority in this
                                        // order: PropertiesTitle, Promotion, Prices, and only then
                                        // plain coupon fields.
                                        if(isPropertiesTitle){
                                            if (name.equals("PropertiesTitle")){
                                                coupon.put(name, propertiesTitle);
                                                isPropertiesTitle = false;
                                            }
                                            else{
                                                // Each child of PropertiesTitle adds its text in
                                                // document order; empty children are dropped.
                                                if (text != null && !text.equals("")){
                                                    propertiesTitle.add(text);
                                                }
                                            }
                                        }
                                        else if (isPromotion){
                                            if (name.equals("Promotion")){
                                                coupon.put(name, promotion);
                                                isPromotion = false;
                                            }
                                            else{
                                                if (text != null && !text.equals("")){
                                                    promotion.put(name, text);
                                                }
                                            }
                                        }
                                        else if (isPrices){
                                            // Closing Prices stores the list. Closing
                                            // TicketoCouponPrice appends the current entry, and
                                            // other tags fill that entry's map. For example,
                                            // <TicketoCouponPrice><TicketoPriceType>A</TicketoPriceType><Entrances>2</Entrances></TicketoCouponPrice>
                                            // adds one map {TicketoPriceType=A, Entrances=2}.
                                            if (name.equals("Prices")){
                                                coupon.put(name, pricesList);
                                                isPrices = false;
                                            }
                                            else if (name.equals("TicketoCouponPrice")){
                                                pricesList.add(prices);
                                            }
                                            else{
                                                if (text != null && !text.equals("")){
                                                    prices.put(name, text);
                                                }
                                            }
                                        }
                                        else{
                                            // A plain coupon leaf such as CouponId is stored with
                                            // its text under the tag name; a later tag with the
                                            // same name overwrites it.
                                            if (text != null && !text.equals("")){
                                                coupon.put(name, text);
                                            }
                                        }
                                    }
                                    else if(name.equals("BagItems")){
                                        // Closing BagItems stores the list of completed items in
                                        // ret and leaves bag-item mode.
                                        ret.put(name, bagItems);
                                        isBagItems = false;
                                    }
                                    else if(isBagItems){
                                        if (isBagItems && name.equals("BagItems")){
                                            ret.put(name, bagItems);
                                            isBagItems = false;
                                        }
                                        else if (isBagItems && name.equals("Ticketo")){
                                            // Closing Ticketo attaches the collected ticket map to
                                            // the current bag item under the key Ticketo.
                                            bagItem.put(name, ticketo);
                                            isTicketo = false;
                                        }
                                        else if (isBagItems && name.equals("BagItem")){
                                            // Closing BagItem appends the current map object
                                            // itself. The next BagItem start replaces the
                                            // reference instead of clearing that map, so the
                                            // stored entry keeps its values.
                                            bagItems.add(bagItem);
                                        }
                                        else if (isTicketo && text != null && !text.equals("")){
                                            // While isTicketo is set, leaves go to the ticket map.
                                            // After Ticketo closes, further leaves of the same
                                            // BagItem go to bagItem itself.
                                            ticketo.put(name, text);
                                        }
                                        else{
                                            if (text != null && !text.equals("")){
                                                // Bag item leaves such as PriceId or SeatId come
                                                // back as strings, whatever Object types were sent.
                                                bagItem.put(name, text);
                                            }
                                        }
                                    }
                                    else if(isStatus){
                                        // Status children, such as the Success and Message keys
                                        // read in onPostExecute, become string entries. Closing
                                        // Status stores the map under Status in ret.
                                        if (isStatus && name.equals("Status")){
                                            ret.put(name, status);
                                            isStatus = false;
                                        }
                                        else{
                                            if (text != null && !text.equals("")){
                                                status.put(name, text);
                                            }
                                        }
                                    }
                                    else{
                                        if (text != null && !text.equals("")){
                                            // Any other element with non-empty text, outside the
                                            // known containers, is put directly in ret under its
                                            // tag name.
                                            ret.put(name, text);
                                        }
                                    }
                                }

                                break;

                            // Found character data inside a tag. Keep track of it.
                            case XmlPullParser.TEXT:
                                // Replaces rather than appends, so the value seen at an end tag is
                                // the latest text event.
                                text = parser.getText();
                                break;
                        }

                        // Get the next event.
                        eventType = parser.next();
                    }

                } catch (Throwable t) {
                    // Catching Throwable turns any parser exception or error into a null result,
                    // which the UI side reports as the generic server error.
                    t.printStackTrace();
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                // Encoding, protocol and I/O failures, including the 30-second timeouts, also
                // yield null.
                e.printStackTrace();
                return null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // A reply with no recognised content still returns an empty, non-null map.
            // onPostExecute treats it as an error because it has no Status.
            return ret;
        }
        /**
         * Runs on the UI thread after doInBackground. It dismisses the dialog and then picks one
         * of the two callbacks.
         */
        protected void onPostExecute(final HashMap<String, Object> result) {

            //Chiudo la progress dialog
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // Dismissal runs only while the dialog is still showing. Exceptions from
                        // this step are swallowed by the surrounding catch, so callback delivery
                        // still follows.
                        if (pDialog != null && pDialog.isShowing()){
                            pDialog.dismiss();
                        }
                    }
                });
            }
            catch (Exception e){}

            // Debug builds log the whole result map, including the nested coupon and bag items.
            if (Constants.DEBUG) {
                Log.d("APILockCouponTicketo", String.valueOf(result));
            }

            //Il risultato è sempre una hash map se gli errori sono gestiti correttamente
            if (result != null
                    && result.containsKey("Status")
                    && ((HashMap<String, String>)result.get("Status")).get("Success").equals("true")) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // Success needs a non-null result, a Status map, and a Success value equal
                        // to the exact string true. For example, Success=True takes the error
                        // path.
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPILockCouponTicketoOk(result);
                        }
                    }
                });
            }

            else {
                //Messaggio di errore generico
                String ret = context.getString(R.string.ServerError);

                //Se negli status ho un messaggio lo mostro
                if (result != null
                        && result.containsKey("Status")
                        && ((HashMap<String, String>)result.get("Status")).get("Message") != null
                        && !((HashMap<String, String>)result.get("Status")).get("Message").equals("")) {
                    // The server's own Status Message replaces the generic ServerError text only
                    // when it is non-null and non-empty.
                    ret = ((HashMap<String, String>)result.get("Status")).get("Message");
                }

                //Messaggio di errore
                final String finalMsg = ret;

                ((AppCompatActivity) context).runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // The message is final so the Runnable can capture it. With a null
                        // callback the error is dropped without notice.
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPILockCouponTicketoError(finalMsg);
                        }
                    }
                });
            }
        }
    }
}
