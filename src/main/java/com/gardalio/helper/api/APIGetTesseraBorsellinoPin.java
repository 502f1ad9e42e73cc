/*
 * Sends a card id and PIN to a SOAP service and reports the parsed reply through a callback.
 * checkTessera reads the endpoint, connection key, store id and secret from the state manager's
 * parameter map. It builds the XML envelope, including a token computed over a query-style string,
 * and enqueues it on a shared OkHttp client. The asynchronous reply is walked with a pull parser:
 * child elements of the result element are gathered into a map for the Ok callback, and every
 * failure path reaches the Error callback.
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

public class APIGetTesseraBorsellinoPin {
	protected Context context;

	/**
	 * May be null; every notification below checks it first, so a missing callback simply drops
	 * the outcome.
	 */
	private APIGetTesseraBorsellinoCallback mFragmentCallback;

    /**
     * Static, so it is shared by every instance: it keeps the last value any checkTessera call
     * read, and stays empty until a parameter map supplies url_borsellino.
     */
    private static String url = "";

	public APIGetTesseraBorsellinoPin(Context context, APIGetTesseraBorsellinoCallback fragment) {
		this.context = context;
		this.mFragmentCallback = fragment;
	}

	/**
	 * Only the request building runs on the caller's thread; the reply arrives later on an OkHttp
	 * worker thread, so callback code that touches views must switch to the main thread itself.
	 * The application context must be a DataManager or the cast throws.
	 */
	public void checkTessera(String barcode, String pin) {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();

        if(stateManager != null && stateManager.getParametriBorsellino() != null && stateManager.getParametriBorsellino().get("url_borsellino") != null)
            url = (String) stateManager.getParametriBorsellino().get("url_borsellino");

        // Each of these values falls back to an empty string when the state manager, its map or
        // the key is absent, so the request is still built and sent.
        String keyConnection = "";

        if(stateManager != null && stateManager.getParametriBorsellino() != null  && stateManager.getParametriBorsellino().get("service_name_bs") != null)
            keyConnection = (String) stateManager.getParametriBorsellino().get("service_name_bs");

        String idCinema = "";

        if(stateManager != null && stateManager.getParametriBorsellino() != null  && stateManager.getParametriBorsellino().get("idCinemaBorsellino") != null)
            idCinema = (String) stateManager.getParametriBorsellino().get("idCinemaBorsellino");

        String secretKey = "";

        if(stateManager != null && stateManager.getParametriBorsellino() != null  && stateManager.getParametriBorsellino().get("secretKey") != null)
            secretKey = (String) stateManager.getParametriBorsellino().get("secretKey");

        // Barcode and PIN enter this token input as given, while the XML body carries their
        // escaped forms. For barcode 123, store 7 and PIN 0000 it begins
        // GetTesseraBorsellinoPIN?IdTessera=123&IdTipo=1&IdNegozio=7 and ends with Pin=0000&
        // followed by the secret key.
        String hash = "GetTesseraBorsellinoPIN?IdTessera=" + barcode + "&IdTipo=1&IdNegozio=" + idCinema + "&IdCassa=1&IdOperatore=1&TipoCassa=B&Canale=10&Movimenti=FALSE&Pin=" + pin + "&" + secretKey;

        String requestString = "";
        requestString += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        requestString += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        requestString += " <soap:Header>\n";
        requestString += "  <WSBorsellinoHeader xmlns=\"http://evolutionstore.it/services\">\n";
        requestString += "   <KeyConnection>" + keyConnection + "</KeyConnection>\n";
        requestString += "  </WSBorsellinoHeader>\n";
        requestString += " </soap:Header>\n";
        requestString += " <soap:Body>\n";
        requestString += "  <_GetTesseraBorsellinoPIN xmlns=\"http://evolutionstore.it/services\">\n";
        requestString += "   <IdTessera>" + escapeXml(barcode) + "</IdTessera>\n";
        requestString += "   <IdTipo>1</IdTipo>\n";
        requestString += "   <IdNegozio>" + idCinema + "</IdNegozio>\n";
        requestString += "   <IdCassa>1</IdCassa>\n";
        requestString += "   <IdOperatore>1</IdOperatore>\n";
        requestString += "   <DescCassa>cassa</DescCassa>\n";
        requestString += "   <DescOperatore>operatore</DescOperatore>\n";
        requestString += "   <TipoCassa>B</TipoCassa>\n";
        requestString += "   <Canale>10</Canale>\n";
        requestString += "   <Movimenti>false</Movimenti>\n";
        requestString += "   <Pin>" + escapeXml(pin) + "</Pin>\n";

        // If the state manager is null or hashing throws, the exception is logged and the envelope
        // goes out without a Token element.
        try {
            requestString += "   <Token>" + stateManager.computeHash(hash) + "</Token>\n";
        } catch (Exception e) {
            Log.e("GetTesseraBorsellinoPin", e.getMessage());
        }

        requestString += "  </_GetTesseraBorsellinoPIN>\n";
        requestString += " </soap:Body>\n";
        requestString += "</soap:Envelope>\n";

        if (Constants.DEBUG) {
            Log.d("GetTesseraBorsellinoPin", url + "\n" + requestString);
        }

		MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/xml");
		RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, requestString);

		// Request.Builder.url throws on an empty or malformed address; the outer catch turns that
		// into an Error callback with an empty message, and nothing is sent.
		try {
			Request.Builder requestBuilder = new Request.Builder()
					.url(url)
					.post(body)
					.addHeader("content-type", "text/xml");

			client.newCall(requestBuilder.build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, final IOException e) {
                    if (Constants.DEBUG) {
                        Log.e("GetTesseraBorsellinoPin", "FAILURE: " + e.getMessage());
                    }

					if (mFragmentCallback != null) {
						mFragmentCallback.onAPIGetTesseraBorsellinoError(e.getMessage());
					}
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					// A missing body becomes an empty string, which the parser below cannot turn
					// into a result, so it ends in an Error callback.
					final String responseData = (response.body() != null) ? response.body().string() : "";

                    if (Constants.DEBUG) {
                        Log.d("GetTesseraBorsellinoPin", responseData);
                    }

					try {
						// Stays null until the result element opens, so envelope and body tags
						// outside it are never recorded.
						HashMap<String, String> result = null;

						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput(new StringReader(responseData));
						int eventType = xpp.getEventType();

						// Each start tag resets this to an empty string, so an element with no
						// text is stored with the value "".
						String text = null;

						while (eventType != XmlPullParser.END_DOCUMENT) {
							String tagName = xpp.getName();

							switch (eventType) {
								case XmlPullParser.START_TAG:
									text = "";
									if (tagName.equals("_GetTesseraBorsellinoPINResult")) {
										result = new HashMap<>();
									}
									break;

								case XmlPullParser.TEXT:
									text = xpp.getText();
									break;

								case XmlPullParser.END_TAG:
									// Closing the result element delivers the map and returns at
									// once, so the error report after the loop runs only when the
									// document ends without that element. Example: a result
									// holding <A>1</A> yields a map with A mapped to "1".
									if (tagName.equals("_GetTesseraBorsellinoPINResult")) {
										if (mFragmentCallback != null)
											mFragmentCallback.onAPIGetTesseraBorsellinoOk(result);
										return;
									} else if(result != null && tagName != null && text != null) {
										result.put(tagName, text);
									}
									break;

								default:
									break;
							}
							eventType = xpp.next();
						}
						if (Constants.DEBUG) {
							Log.e("GetTesseraBorsellinoPin", "ERROR");
						}

						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetTesseraBorsellinoError("");
						}
					} catch (Exception ex) {
						if (Constants.DEBUG) {
							Log.e("GetTesseraBorsellinoPin", "ERROR: " + ex.getMessage());
						}

						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetTesseraBorsellinoError(ex.getMessage());
						}
					}
				}
			});
		} catch (Exception ex) {
            if (Constants.DEBUG) {
                Log.e("GetTesseraBorsellinoPin", "ERROR: " + ex.getMessage());
            }

			if (mFragmentCallback != null) {
				mFragmentCallback.onAPIGetTesseraBorsellinoError("");
			}
		}
	}

	// Escapes user input placed inside the SOAP body
	private static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

    /**
     * Shared by every instance, with 30-second connect, write and read timeouts. OkHttp consults
     * the authenticator only when the server answers with an authentication challenge; it then
     * resends the same request with a Basic Authorization header built from fixed credentials.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .authenticator(
                    new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) throws IOException {
                            String credential = Credentials.basic("USERNAME", "PASSWORD");
                            return response.request().newBuilder()
                                    .header("Authorization", credential)
                                    .build();
                        }
                    }
            )
            .build();

	/**
	 * The result map is keyed by element name as returned by the parser, each mapped to that
	 * element's text.
	 */
	public interface APIGetTesseraBorsellinoCallback {
		void onAPIGetTesseraBorsellinoOk(HashMap<String, String> result);
		void onAPIGetTesseraBorsellinoError(String message);
	}
}
