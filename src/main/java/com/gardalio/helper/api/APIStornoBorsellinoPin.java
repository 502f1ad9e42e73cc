/*
 * Sends a PIN-based reversal request to a SOAP service and reports the parsed reply through a
 * callback interface. The storno method reads the endpoint, connection key, shop id and secret key
 * from the application's state manager. It builds a query-string-shaped signing string, hashes it
 * with the secret appended, and puts the escaped fields plus that hash into a SOAP envelope. The
 * request is posted asynchronously on one static OkHttp client. Leaf elements inside the reply's
 * result element are collected into a map for the success callback, and other outcomes go to the
 * error callback.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIStornoBorsellinoPin {

    protected Context context;

    /**
     * Static, so every instance shares it and keeps the last value set. If "url_borsellino" is
     * missing, a call reuses the previous URL or the empty string, and Request.Builder rejects an
     * empty URL.
     */
    private static String url = "";
    private APIStornoBorsellinoCallback mFragmentCallback;

    /**
     * Apart from the outer catch in storno, which runs on the caller's thread, these methods are
     * called on OkHttp's background thread.
     */
    public interface APIStornoBorsellinoCallback {
        void onAPIStornoBorsellinoOk(HashMap<String, String> result);
        void onAPIStornoBorsellinoError(String errorMessage);
    }

    /**
     * Shared by all instances, with 30-second connect, write and read timeouts. The authenticator
     * is consulted only after a 401 challenge, and returning a rebuilt request makes OkHttp resend
     * it with a Basic Authorization header.
     */
    private final static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String credential = Credentials.basic("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            }).build();

    /**
     * storno later casts context.getApplicationContext() to DataManager, so the application object
     * must be a DataManager or the cast throws on the caller's thread.
     */
    public APIStornoBorsellinoPin(Context c, APIStornoBorsellinoCallback callback) {
        context = c;
        this.mFragmentCallback = callback;
    }

    /**
     * Entity-encodes markup characters for element text, so "a&b" becomes "a&amp;b".
     * String.valueOf turns null into the text "null" instead of throwing.
     */
    private static String xmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Returns as soon as the request is queued, and the outcome arrives only through
     * mFragmentCallback.
     */
    public void storno(String IdTessera,
                       String codicePin,
                       String idOrdine,
                       String token,
                       String idOperazione) {

        String keyConnection = "";
        String idCinema = "";
        String secretKey = "";

        MyStateManager myStateManager = ((DataManager) this.context.getApplicationContext()).getStateManager();

        // Each key is read independently, and a missing key keeps the empty default.
        if (myStateManager != null && myStateManager.getParametriBorsellino() != null && myStateManager.getParametriBorsellino().get("url_borsellino") != null)
            url = (String) myStateManager.getParametriBorsellino().get("url_borsellino");

        if (myStateManager != null && myStateManager.getParametriBorsellino() != null && myStateManager.getParametriBorsellino().get("service_name_bs") != null)
            keyConnection = (String) myStateManager.getParametriBorsellino().get("service_name_bs");

        if (myStateManager != null && myStateManager.getParametriBorsellino() != null && myStateManager.getParametriBorsellino().get("idCinemaBorsellino") != null)
            idCinema = (String) myStateManager.getParametriBorsellino().get("idCinemaBorsellino");

        if (myStateManager != null && myStateManager.getParametriBorsellino() != null && myStateManager.getParametriBorsellino().get("secretKey") != null)
            secretKey = (String) myStateManager.getParametriBorsellino().get("secretKey");

        /**
         * Stornare Pagamento tramite Codice Pin
         */

        String stringa = "";
        String token_computed = "";

        // This string is only hashed, never sent, so it is not escaped. The constants here must
        // match those in the XML body, or the hash covers values other than the ones sent.
        String querystringTemp = "StornoBorsellinoPIN?IdTessera=" + IdTessera;
        querystringTemp += "&IdTipo=" + "1";
        querystringTemp += "&IdNegozio=" + idCinema;
        querystringTemp += "&IdCassa=" + "1";
        querystringTemp += "&IdOperatore=" + "1";
        querystringTemp += "&TipoCassa=" + "B";
        querystringTemp += "&Canale=" + "10";

        String storno_body = "";

        // DescCassa, DescOperatore and Riferimento go only into the body and are not part of the
        // signed string.
        storno_body +=  "   <IdTessera>" + xmlText(IdTessera) + "</IdTessera>\n";
        storno_body +=  "   <IdTipo>1</IdTipo>\n";
        storno_body +=  "   <IdNegozio>" + xmlText(idCinema) + "</IdNegozio>\n";
        storno_body +=  "   <IdCassa>1</IdCassa>\n";
        storno_body +=  "   <IdOperatore>1</IdOperatore>\n";
        storno_body +=  "   <DescCassa>cassa</DescCassa>\n";
        storno_body +=  "   <DescOperatore>operatore</DescOperatore>\n";
        storno_body +=  "   <TipoCassa>B</TipoCassa>\n";
        storno_body +=  "   <Canale>10</Canale>\n";
        storno_body +=  "   <Riferimento>" + xmlText(idOrdine) + "</Riferimento>\n";
        storno_body +=  "   <IdOperazione>" + xmlText(idOperazione) + "</IdOperazione>\n";
        storno_body +=  "   <Pin>" + xmlText(codicePin) + "</Pin>\n";
        storno_body +=  "   <IdOrdine>" + xmlText(idOrdine) + "</IdOrdine>\n";

        // Signed order ends IdOperazione, Pin, IdOrdine. For example, card 123, shop 7, operation
        // 9, PIN 4321 and order 55 give
        // "StornoBorsellinoPIN?IdTessera=123&IdTipo=1&IdNegozio=7&IdCassa=1&IdOperatore=1&TipoCassa=B&Canale=10&IdOperazione=9&Pin=4321&IdOrdine=55".
        querystringTemp += "&IdOperazione=" + idOperazione;
        querystringTemp += "&Pin=" + codicePin;
        querystringTemp += "&IdOrdine="  + idOrdine;

        // The secret is appended after a bare "&" with no field name.
        stringa = querystringTemp + "&" + secretKey;

        // If hashing throws, the Token element is left out but the request is still sent.
        try {
            token_computed = myStateManager.computeHash(stringa);
            storno_body += "   <Token>" + xmlText(token_computed) + "</Token>\n";
        } catch (Exception ex) {
            Log.e("APIPagamentoBorsellino", ex.getMessage());
        }

        // The connection key travels in the SOAP header, and the signed fields go in the body
        // element named after the operation, with Token last.
        String soap_string = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                " <soap:Header>\n" +
                "  <WSBorsellinoHeader xmlns=\"http://evolutionstore.it/services\">\n" +
                "   <KeyConnection>" + xmlText(keyConnection) + "</KeyConnection>\n" +
                "  </WSBorsellinoHeader>\n" +
                " </soap:Header>\n" +
                " <soap:Body>\n" +
                "  <_StornoBorsellinoPIN xmlns=\"http://evolutionstore.it/services\">\n" +
                storno_body +
                "  </_StornoBorsellinoPIN>\n" +
                " </soap:Body>\n" +
                "</soap:Envelope>\n";

        if (Constants.DEBUG) Log.d("_StornoBorsellinoPIN", url + "\n" + soap_string);

        final MediaType XML = MediaType.parse("text/xml");
        // With no charset in the media type, OkHttp encodes the string as UTF-8, matching the
        // envelope's declaration.
        final RequestBody body = RequestBody.create(XML, soap_string);

        try {
            Request.Builder builder = new Request.Builder().url(url).post(body).
                    addHeader("content-type", "text/xml");

            // enqueue returns at once, so exceptions caught below come only from building or
            // queuing the request.
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Covers connection errors, timeouts and cancellation, and the message is
                    // passed on unchanged.
                    if (Constants.DEBUG) Log.e("_StornoBorsellinoPIN", "FAILURE: " + e.getMessage());
                    if (mFragmentCallback != null) {
                        mFragmentCallback.onAPIStornoBorsellinoError(e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Any HTTP status reaches the parser, and a reply without the result element
                    // ends in the error callback below.
                    String responseXML = "";

                    if (response.body() != null)
                        responseXML = response.body().string();

                    if (Constants.DEBUG) Log.d("_StornoBorsellinoPIN", responseXML);


                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(responseXML));

                        int eventType = parser.getEventType();
                        String tagName, text = null;
                        HashMap<String, String> user = null;

                        while (eventType != XmlPullParser.END_DOCUMENT) {

                            tagName = parser.getName();
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // Resetting at every start tag makes an empty element such as
                                    // <C/> store "" rather than the previous element's text.
                                    text = "";
                                    // Before this tag user is null, so envelope wrapper elements
                                    // are never stored.
                                    if (tagName.equals("_StornoBorsellinoPINResult"))
                                        user = new HashMap<String, String>();
                                    break;
                                case XmlPullParser.TEXT:
                                    text = parser.getText();
                                    break;
                                case XmlPullParser.END_TAG:
                                    // Tracing
                                    // <_StornoBorsellinoPINResult><A>x</A><B>y</B></_StornoBorsellinoPINResult>
                                    // gives {A=x, B=y}. Nested names are stored flat, and a
                                    // repeated name keeps its last text.
                                    if (tagName.equals("_StornoBorsellinoPINResult")) {
                                        //fine del tag _StornoBorsellinoPINResult
                                        if (mFragmentCallback != null) mFragmentCallback.onAPIStornoBorsellinoOk(user);
                                        // Returning here skips the error report after the loop,
                                        // and anything after the result element is never read.
                                        return;
                                    } else if (user != null && tagName != null && text != null) {
                                        user.put(tagName, text);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            eventType = parser.next();
                        }

                        //se sono qui l'xml può non essere corretto
                        if (Constants.DEBUG) Log.e("_StornoBorsellinoPIN", "ERROR");
                        // Reached when the document ends without the result close tag, and
                        // reported with an empty message.
                        if (mFragmentCallback != null) mFragmentCallback.onAPIStornoBorsellinoError("");
                        return;

                    } catch (Exception ex) {
                        // Catches malformed XML and also any exception thrown by the success
                        // callback, which then triggers the error callback as well.
                        if (Constants.DEBUG) Log.e("_StornoBorsellinoPIN", "ERROR: " + ex.getMessage());
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIStornoBorsellinoError(ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            // Errors here occur on the caller's thread, such as an empty or malformed URL.
            if (Constants.DEBUG) Log.e("_StornoBorsellinoPIN", "ERROR: " + e.getMessage());
            if (mFragmentCallback != null) mFragmentCallback.onAPIStornoBorsellinoError("");
        }
    }
}
