/*
 * Posts a cinema id to a parameters endpoint and parses the XML reply into a map of strings for a
 * listener, decoding three of the values with TripleDES. All instances share one static
 * OkHttpClient with 30-second timeouts and a Basic-auth authenticator. getParametri builds the
 * form request and enqueues it, so parsing and callbacks run on OkHttp's callback thread, not the
 * caller's. Success is reported at the closing ResultParametriBorsellino tag. A reply without that
 * tag, a parse exception or a network failure goes to the error callback.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.TripleDES;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetParametriBorsellino {

	//### INTERFACE FRAGMENT <-> ACTIVITY ###
	public interface APIGetParametriBorsellinoCallback 
	{
		/**
		 * The message may be empty or null, depending on which failure occurred.
		 */
		void onAPIGetParametriBorsellinoError(String message);
		/**
		 * Only keys whose closing tag appeared inside ResultParametriBorsellino are present.
		 */
		void onAPIGetParametriBorsellinoOk(HashMap<String, String> parametri);
	}
	//### INTERFACE FRAGMENT <-> ACTIVITY ###

	protected Context context = null;
	private APIGetParametriBorsellinoCallback mFragmentCallback = null;


    private static String url = "";


	public APIGetParametriBorsellino(Context act, APIGetParametriBorsellinoCallback v)
	{
		//### INTERFACE FRAGMENT <-> ACTIVITY ###
		this.context = act;
		this.mFragmentCallback = (APIGetParametriBorsellinoCallback) v;
	}


    /**
     * Shared by every instance, so the timeouts and credentials apply to all calls.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30,TimeUnit.SECONDS)
            .authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    // OkHttp calls the authenticator after a 401 reply, and the request is retried
                    // with this Basic Authorization header.
                    String credential = Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD");
                    return response.request().newBuilder()
                            .header("Authorization", credential)
                            .build();
                }
            })
            .build();
    public void getParametri(String id_cinema)
	{
        ((DataManager)this.context.getApplicationContext()).getStateManager();

        url = "https://mobile.boxoffice.example/mobile/WSC_Iphone.asmx/_getParametriBorsellino";
        if (Constants.DEBUG) Log.d("_getParametriBorsellino", url);

        Request.Builder builderRequest = new Request.Builder();

        FormBody.Builder formBuilder = new FormBody.Builder();
        // The cinema id is sent as the form-encoded field idcinema in a POST body.
        formBuilder.add("idcinema", id_cinema);
        builderRequest.post(formBuilder.build());
        builderRequest.url(url);

        try
        {
            // enqueue returns at once. This try block only catches errors raised while building or
            // enqueuing the request, not errors from the response.
            client.newCall(builderRequest.build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response responses) throws IOException {
                    String raw = "";
                    // The body can be read only once. A missing body leaves raw empty, which makes
                    // the parser reach the end with no result.
                    if (responses.body() != null) raw = responses.body().string();


                    if (Constants.DEBUG) Log.d("_getParametriBorsellino", raw);
                    try
                    {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(raw));


                        TripleDES _3DES = new TripleDES("YOUR_3DES_KEY");

                        //STRUTTURA DATI
                        HashMap<String, String> parametri = null;

                        String text = null;
                        int event = parser.getEventType();
                        while (event != XmlPullParser.END_DOCUMENT)
                        {
                            String name = parser.getName();
                            switch (event)
                            {
                                case XmlPullParser.START_TAG:
                                    // Text is reset at every start tag, so an element with no
                                    // content closes with "" rather than with earlier text.
                                    text = "";

                                    // Closing tags seen before this element are ignored, because
                                    // parametri is still null.
                                    if (name.equals("ResultParametriBorsellino")) parametri = new HashMap <String, String>();

                                    break;
                                case XmlPullParser.END_TAG:

                                    if (name.equals("ResultParametriBorsellino"))
                                    {
                                        // Returning here stops parsing at the first closing result
                                        // tag, so the rest of the document is skipped and the
                                        // error call after the loop is not reached.
                                        if (mFragmentCallback != null)	mFragmentCallback.onAPIGetParametriBorsellinoOk(parametri);
                                        return;
                                    }
                                    else
                                    {
                                        if (parametri != null)
                                        {
                                            if (name != null && text != null)
                                            {
                                                // url_borsellino, service_name_bs and secretKey are
                                                // passed through soften before they are stored.
                                                // Every other leaf tag is stored raw under its own
                                                // name.
                                                if (name.equals("url_borsellino")) parametri.put(name, _3DES.soften(text));
                                                else if (name.equals("service_name_bs")) parametri.put(name, _3DES.soften(text));
                                                else if (name.equals("secretKey")) parametri.put(name, _3DES.soften(text));
                                                else parametri.put(name,text);
                                            }
                                        }
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    text = parser.getText();
                                    break;
                                default:
                                    break;
                            }

                            event = parser.next();
                        }

                        // Reached only when the document ends without a closing
                        // ResultParametriBorsellino tag.
                        if (mFragmentCallback != null)	mFragmentCallback.onAPIGetParametriBorsellinoError("");
                    }
                    catch (Exception e)
                    {
                        // Parser and decoding exceptions end up here. getMessage can be null.
                        if (mFragmentCallback != null)	mFragmentCallback.onAPIGetParametriBorsellinoError(e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection failures and timeouts pass the IOException message to the
                    // listener.
                    if (mFragmentCallback != null)	mFragmentCallback.onAPIGetParametriBorsellinoError(e.getMessage());
                }
            });
        }
        catch (Exception e)
        {
            // Handles exceptions thrown while the call is created or enqueued, reporting them with
            // an empty message.
            if (mFragmentCallback != null)	mFragmentCallback.onAPIGetParametriBorsellinoError("");
        }

	}

}
