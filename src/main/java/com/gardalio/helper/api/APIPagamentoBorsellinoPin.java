/*
 * Sends a _PagamentoBorsellinoPIN SOAP request and reports the fields of the result to a callback.
 * pagamento reads the endpoint, the connection key, the shop id and the secret key from the
 * application's state manager. It hashes a query-like string of the request fields plus the secret
 * into a token, embeds everything in a SOAP envelope and posts it asynchronously through one
 * shared OkHttp client. The reply is walked with a pull parser, which collects the child elements
 * of the result element into a map. Callbacks run on an OkHttp worker thread, not on the main
 * thread.
 */
package com.gardalio.helper.api;

import android.content.Context;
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

public class APIPagamentoBorsellinoPin {

    /**
     * Static, so every instance shares it. Each pagamento call overwrites it only when
     * "url_borsellino" is configured; otherwise the last value, initially empty, is kept.
     */
    private static String url = "";

    protected Context context;

    /**
     * May be null; every call through it is guarded.
     */
    private APIPagamentoBorsellinoCallback mFragmentCallback;

    /**
     * One client is shared by all instances, with 30-second connect, write and read timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .authenticator(new Authenticator() {
                // OkHttp calls this when the server answers with an authentication challenge; it
                // repeats the same request with a Basic Authorization header.
                public Request authenticate(Route route, Response response) throws IOException {
                    String credential = Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD");
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            })
            .build();

    /**
     * pagamento casts getApplicationContext() of this context to DataManager, so the app's
     * Application class must be one.
     */
    public APIPagamentoBorsellinoPin(final Context _context, final APIPagamentoBorsellinoCallback _callback) {
        context = _context;
        mFragmentCallback = _callback;
    }

    public void pagamento(String idTessera, String pin, String orderId, String totale) {
        // stateManager may be null; each lookup below guards against that.
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();

        // Each setting comes from getParametriBorsellino under its own key. A missing key leaves
        // url unchanged and leaves serviceNameBs, idCinema and secretKey as empty strings.
        if ((stateManager != null) && (stateManager.getParametriBorsellino() != null) && (stateManager.getParametriBorsellino().get("url_borsellino") != null)) {
            url = (String) stateManager.getParametriBorsellino().get("url_borsellino");
        }
        String serviceNameBs = "";
        if ((stateManager != null) && (stateManager.getParametriBorsellino() != null) && (stateManager.getParametriBorsellino().get("service_name_bs") != null)) {
            serviceNameBs = (String) stateManager.getParametriBorsellino().get("service_name_bs");
        }
        String idCinema = "";
        if ((stateManager != null) && (stateManager.getParametriBorsellino() != null) && (stateManager.getParametriBorsellino().get("idCinemaBorsellino") != null)) {
            idCinema = (String) stateManager.getParametriBorsellino().get("idCinemaBorsellino");
        }
        String secretKey = "";
        if ((stateManager != null) && (stateManager.getParametriBorsellino() != null) && (stateManager.getParametriBorsellino().get("secretKey") != null)) {
            secretKey = (String) stateManager.getParametriBorsellino().get("secretKey");
        }

        // The string to hash. With IdTessera 123, idCinema 7, totale 10.00, pin 0000 and orderId
        // A1, preToken plus datiMovimento is
        // "PagamentoBorsellinoPIN?IdTessera=123&IdTipo=1&IdNegozio=7&IdCassa=1&IdOperatore=1&TipoCassa=B&Canale=10&Importo=10.00&Servizi=0&Pin=0000&IdOrdine=A1".
        // The fixed values repeat the literals in the envelope below, so the two must change
        // together.
        String preToken = "";
        preToken += "PagamentoBorsellinoPIN";
        preToken += "?IdTessera=" + idTessera;
        preToken += "&IdTipo=" + "1";
        preToken += "&IdNegozio=" + idCinema;
        preToken += "&IdCassa=" + "1";
        preToken += "&IdOperatore=" + "1";
        preToken += "&TipoCassa=" + "B";
        preToken += "&Canale=" + "10";

        // These movement fields follow the fixed ones in the hashed string. Servizi is always 0,
        // matching the Servizi element below.
        String datiMovimento = "";
        datiMovimento += "&Importo=" + totale;
        datiMovimento += "&Servizi=0";
        datiMovimento += "&Pin=" + pin;
        datiMovimento += "&IdOrdine=" + orderId;

        // Values are concatenated into the XML without escaping, so the inputs are expected to
        // contain no markup characters such as < or &.
        String Post = "";
        Post += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        Post += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
        Post += " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"";
        Post += " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        Post += " <soap:Header>\n";
        Post += "  <WSBorsellinoHeader xmlns=\"http://evolutionstore.it/services\">\n";
        // serviceNameBs travels in the SOAP header as KeyConnection and is empty if it is not
        // configured.
        Post += "   <KeyConnection>" + serviceNameBs + "</KeyConnection>\n";
        Post += "  </WSBorsellinoHeader>\n";
        Post += " </soap:Header>\n";
        Post += " <soap:Body>\n";
        Post += "  <_PagamentoBorsellinoPIN xmlns=\"http://evolutionstore.it/services\">\n";
        Post += "   <IdTessera>" + idTessera + "</IdTessera>\n";
        Post += "   <IdTipo>1</IdTipo>\n";
        Post += "   <IdNegozio>" + idCinema + "</IdNegozio>\n";
        Post += "   <IdCassa>1</IdCassa>\n";
        Post += "   <IdOperatore>1</IdOperatore>\n";
        Post += "   <DescCassa>cassa</DescCassa>\n";
        Post += "   <DescOperatore>operatore</DescOperatore>\n";
        Post += "   <TipoCassa>B</TipoCassa>\n";
        Post += "   <Canale>10</Canale>\n";
        // orderId is sent twice, as Riferimento and as IdOrdine.
        Post += "   <Riferimento>" + orderId + "</Riferimento>\n";
        Post += "   <Importo>" + totale + "</Importo>\n";
        Post += "   <Servizi>0</Servizi>\n";
        Post += "   <Pin>" + pin + "</Pin>\n";
        Post += "   <IdOrdine>" + orderId + "</IdOrdine>\n";

        try {
            // The hash input is preToken, then the movement fields, then "&" and the secret key.
            String token =  stateManager.computeHash(preToken + datiMovimento + "&" + secretKey);
            Post += "   <Token>" + token + "</Token>\n";
        } catch (Exception e) {
            Log.e("APIPagamentoBorsellino", e.getMessage());
        }

        Post += "  </_PagamentoBorsellinoPIN>\n";
        Post += " </soap:Body>\n";
        Post += "</soap:Envelope>\n";

        // the request body carries the PIN and token, so only the endpoint is logged
        if (Constants.DEBUG) Log.d("_PagamentoBorsellinoPIN", url);

        // The body is typed text/xml, and the builder below adds the same value as a content-type
        // header.
        RequestBody body = RequestBody.create(MediaType.parse("text/xml"), Post);

        try {
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "text/xml");

            // enqueue returns at once. The results arrive on an OkHttp worker thread, so callbacks
            // that touch views must switch to the main thread themselves.
            client.newCall(builder.build()).enqueue(new Callback() {
                // Connection failures and timeouts arrive here with the exception's message.
                @Override public void onFailure(Call call, final IOException e) {
                    if (Constants.DEBUG) {
                        Log.e("_PagamentoBorsellinoPIN", "FAILURE: " + e.getMessage());
                    }
                    if (mFragmentCallback != null) {
                        mFragmentCallback.onAPIPagamentoBorsellinoError(e.getMessage());
                    }
                }

                // The body is parsed whatever the HTTP status is; only its XML content decides
                // success.
                @Override public void onResponse(Call call, final Response response) throws IOException {
                    String result = "";
                    if (response.body() != null) {
                        // string() reads the whole body, which can be read only once.
                        result = response.body().string();
                    }
                    final String finalResult = result;

                    if (Constants.DEBUG) Log.d("_PagamentoBorsellinoPIN", finalResult);
                    try {
                        // hash stays null until the result start tag is seen, so elements outside
                        // the result element are not stored.
                        HashMap<String, String> hash = null;
                        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = parserFactory.newPullParser();
                        String value = null;
                        xpp.setInput(new StringReader(finalResult));
                        int eventtype = xpp.getEventType();
                        while (eventtype != XmlPullParser.END_DOCUMENT) {
                            String name = xpp.getName();
                            switch (eventtype) {
                                case XmlPullParser.START_TAG:
                                    // Clearing value at each start tag makes an empty element
                                    // record "" rather than the previous element's text.
                                    value = "";
                                    if (name.equals("_PagamentoBorsellinoPINResult")) {
                                        hash = new HashMap<String, String>();
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    // For example, a result element containing <Code>0</Code>
                                    // stores Code→"0" in the map, passes the map to the success
                                    // callback and stops parsing.
                                    if (name.equals("_PagamentoBorsellinoPINResult")) {
                                        if (mFragmentCallback != null) {
                                            mFragmentCallback.onAPIPagamentoBorsellinoOk(hash);
                                        }
                                        return;
                                    }
                                    else if ((hash != null) && (name != null) && (value != null)) {
                                        hash.put(name, value);
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    value = xpp.getText();
                                    break;
                                default:
                                    break;
                            }
                            eventtype = xpp.next();
                        }
                        // Reached when the document ends without a closing result element, for
                        // example on a SOAP fault; this is reported with an empty message.
                        if (Constants.DEBUG) Log.e("_PagamentoBorsellinoPIN", "ERROR");
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIPagamentoBorsellinoError("");
                        }
                    } catch (final Exception e) {
                        // Parser errors land here, and their message is passed to the error
                        // callback.
                        if (Constants.DEBUG) Log.e("_PagamentoBorsellinoPIN", "ERROR: " + e.getMessage());
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIPagamentoBorsellinoError(e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures while building the request. For example, an empty or malformed url
            // makes Request.Builder.url throw IllegalArgumentException.
            if (Constants.DEBUG) Log.e("_PagamentoBorsellinoPIN", "ERROR: " + e.getMessage());
            if (mFragmentCallback != null) {
                mFragmentCallback.onAPIPagamentoBorsellinoError("");
            }
        }
    }

    /**
     * Both methods are called on an OkHttp worker thread. The map is keyed by tag name and holds
     * the text of each element inside the result element.
     */
    public interface APIPagamentoBorsellinoCallback {
        void onAPIPagamentoBorsellinoOk(HashMap<String, String> hash);
        void onAPIPagamentoBorsellinoError(String message);
    }
}
