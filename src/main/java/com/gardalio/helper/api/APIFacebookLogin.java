/*
 * Posts an access token to a remote login endpoint and hands the parsed reply to
 * APIFacebookLoginCallback. login sends a form through one OkHttp client shared by all instances.
 * That client has 30-second timeouts and an authenticator that answers a 401 challenge by
 * resending the request with Basic credentials. The asynchronous reply is read as XML, and the
 * text of each element inside FacebookLoginResponse is collected into a map for the success
 * callback. A network failure, a parse exception or a reply without that element goes to the error
 * callback instead.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIFacebookLogin {

    public interface APIFacebookLoginCallback {
        void onAPIFacebookLoginOk(HashMap<String, String> response);
        void onAPIFacebookLoginError(String message);
    }

    private static String url = "";
    /**
     * OkHttp calls the authenticator only after a 401 reply, so the first attempt goes out without
     * credentials.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .authenticator(new Authenticator() {
                @Override public Request authenticate(Route route, Response response) throws IOException {
                    String credential = Credentials.basic("API_USERNAME", "API_PASSWORD");
                    return response.request().newBuilder()
                            .header("Authorization", credential)
                            .build();
                }
            })
            .build();

    protected Context context;

    private APIFacebookLogin.APIFacebookLoginCallback mFragmentCallback;

    public APIFacebookLogin(Context context, APIFacebookLoginCallback callback) {
        this.context = context;
        mFragmentCallback = callback;
    }

    /**
     * Returns at once. The outcome arrives later through mFragmentCallback on an OkHttp worker
     * thread, not the main thread, so a callback that touches views must post to the UI thread
     * itself.
     */
    public void login(String accessToken) {
        DataManager dataManager = (DataManager) context.getApplicationContext();
        dataManager.getStateManager();
        url = "https://mobile.cinema-tickets.example/mobile/WSC_Iphone.asmx/_FacebookLogin";
        if (Constants.DEBUG) {
            Log.d("APIFacebookLogin", url);
        }

        Request.Builder requestBuilder = new Request.Builder();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("accessToken", accessToken);
        // password is sent as an empty string and both cons_ fields as "1" on every call.
        formBuilder.add("password", "");
        formBuilder.add("cons_indmer", "1");
        formBuilder.add("cons_procom", "1");
        requestBuilder.post(formBuilder.build());
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    if (Constants.DEBUG) {
                        Log.e("APIFacebookLogin", "failure: " + e);
                    }
                    if (mFragmentCallback != null) {
                        mFragmentCallback.onAPIFacebookLoginError(e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String data = Objects.requireNonNull(response.body()).string();
                    if (Constants.DEBUG) {
                        Log.d("APIFacebookLogin", "response: " + data);
                    }
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = factory.newPullParser();
                        // Set is as Input the Data String
                        xpp.setInput(new StringReader(data));
                        int eventType = xpp.getEventType();
                        String name;
                        String text = null;
                        HashMap<String, String> responseArrayList = null;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            name = xpp.getName();
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // Resetting text at each start tag means an element with no
                                    // text is never stored, while a parent that closes right after
                                    // a child still takes the child's text.
                                    text = null;
                                    if (name.equals("FacebookLoginResponse")) {
                                        // End tags seen before this start tag are not stored,
                                        // because the map is still null.
                                        responseArrayList = new HashMap<>();
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    text = xpp.getText();
                                    break;
                                case XmlPullParser.END_TAG:
                                    // The callback fires at the first closing
                                    // FacebookLoginResponse and parsing stops there. Example:
                                    // <FacebookLoginResponse><id>7</id></FacebookLoginResponse>
                                    // yields {id=7}.
                                    if (name.equals("FacebookLoginResponse")) {
                                        if (mFragmentCallback != null) {
                                            mFragmentCallback.onAPIFacebookLoginOk(responseArrayList);
                                        }
                                        return;
                                    } else if (responseArrayList != null && name != null && text != null) {
                                        responseArrayList.put(name, text);
                                    }
                                    break;
                            }
                            eventType = xpp.next();
                        }
                        // Reached only when the document ends without a closing
                        // FacebookLoginResponse.
                        if (Constants.DEBUG) {
                            Log.e("APIFacebookLogin", "Failure");
                        }
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIFacebookLoginError("");
                        }
                    } catch (Exception e) {
                        // A parse exception sends its own message, which may be null, instead of
                        // an empty string.
                        if (Constants.DEBUG) {
                            Log.e("APIFacebookLogin", "Exception: " + e);
                        }
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIFacebookLoginError(e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Covers a failure while enqueuing; errors during the request itself arrive through
            // onFailure.
            if (mFragmentCallback != null) {
                mFragmentCallback.onAPIFacebookLoginError("");
            }
        }

    }

}
