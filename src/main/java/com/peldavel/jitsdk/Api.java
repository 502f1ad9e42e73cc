/*
 * Wraps a JSON web API for an Android SDK. Static helpers grouped under notification, user and lab
 * build a request map and headers, then hand them to ApiRequestPost or ApiRequestGet. Those send
 * the request asynchronously with OkHttp and turn the JSON reply into an ApiResponse or
 * ApiResponseDic, delivered through OnSuccess or OnFailure according to the reply's ErrorCode,
 * Result and Message fields. Most sign-in helpers also update shared session state on JitSDK (the
 * user JWT and the logged-in flag) and, when asked, persist the returned token in
 * SharedPreferences under "JitSDK.userToken"; RefreshToken clears that token again on failure.
 * Listener calls arrive on OkHttp's callback thread, after the calling method has already
 * returned.
 */
package com.peldavel.jitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class Api {
    private static final String TAG = "Api";
    private static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    protected ApiListener apiListener;
    protected RedirectListener redirectListener;

    /**
     * Receives the final URL reached by RedirectUrl, or null when the request fails or ends in a
     * non-2xx status.
     */
    public interface RedirectListener {
        void OnResult(String result);
    }

    /**
     * Resolves where a URL finally lands. OkHttp follows redirects by default, so the request
     * attached to the final response carries the last URL in the chain; for example, a link
     * answering 302 to another page yields that page's URL. Network errors and unsuccessful final
     * statuses both report null. The listener is called without a null check, so it must be
     * non-null. The callback runs on OkHttp's background thread, so listener code that touches UI
     * must switch threads itself.
     */
    public static void RedirectUrl(String url, RedirectListener listener) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        OkHttpClient client = new OkHttpClient();
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.OnResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    listener.OnResult(null);
                } else {
                    listener.OnResult(response.request().url().toString());
                }
            }
        });
    }

    // "nojson" sends its value as a quoted JSON string, "onejson" sends its value as raw JSON,
    // otherwise the whole map is serialized as a JSON object.
    private static void ApiRequestPost(final Context context, String apiMethod, String requestMethod, final HashMap<String, Object> data, HashMap<String, String> headers, final ApiListener listener) {
        // Each POST goes to this base URL with apiMethod appended as the path, e.g. "user/hasuser"
        // becomes .../api/user/hasuser.
        String url = "https://api.tagservice.example/api/" + apiMethod;
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder;
        RequestBody body = null;
        MediaType mediaType = MediaType.parse("application/json");
        // The three body forms are tried in this order. A map holding both "nojson" and "onejson"
        // therefore sends only the quoted "nojson" value and drops every other entry. A key that
        // is present but mapped to null falls through to the next form.
        if (data.containsKey("nojson") && data.get("nojson") != null) {
            // For example, a value of abc becomes the five-character body "abc", quotes included,
            // which is a JSON string literal.
            body = RequestBody.create(mediaType, "\"" + data.get("nojson").toString() + "\"");
            if (Constants.DEBUG) {
                if (headers != null) {
                    JSONObject jsonObject = new JSONObject(headers);
                    Log.i(TAG, url + "\n" + "body: " + data.get("nojson").toString() + "\n" + "headers: " + jsonObject.toString());
                } else {
                    Log.i(TAG, url + "\n" + data.get("nojson").toString());
                }
            }
        } else if (data.containsKey("onejson") && data.get("onejson") != null) {
            // The value's text is sent unchanged, so the caller must already have serialized it as
            // valid JSON, as SetNotificationOpened does with a JSONArray.
            body = RequestBody.create(mediaType, data.get("onejson").toString());
            if (Constants.DEBUG) {
                Log.i(TAG, url + "\n" + data.get("onejson").toString());
            }
        } else {
            JSONObject jsonObject = new JSONObject(data);
            body = RequestBody.create(mediaType, jsonObject.toString());
            if (Constants.DEBUG) {
                Log.i(TAG, url + "\n" + jsonObject.toString());
            }
        }

        // Caller headers such as Authorization are appended after this one with addHeader, so a
        // repeated header name adds a second value rather than replacing the first.
        requestBuilder = new Request.Builder().url(url).post(body).addHeader("content-type", "application/json; charset=utf-8");

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        // This catch covers only exceptions thrown while the call is created and queued. The
        // network outcome arrives later in one of the two callbacks below.
        try {
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (listener != null) {
                        ApiResponse apiResponse = new ApiResponse(0.0, null, null);
                        listener.OnFailure(apiResponse);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        Gson gson = new Gson();
                        // Gson turns JSON numbers in an untyped map into Double, which is why
                        // ErrorCode is cast to Double below. An empty body parses to a null map.
                        HashMap<String, Object> map = gson.fromJson(response.body().string(), new TypeToken<HashMap<String, Object>>() {
                        }.getType());

                        // With DEBUG on, a null map throws here, and the catch then reports the
                        // generic failure.
                        if (Constants.DEBUG) {
                            Log.d(TAG, map.toString());
                        }

                        // Success requires an ErrorCode of exactly 0 and a Result whose text is
                        // non-empty. For example, {"ErrorCode":0,"Result":"xyz"} succeeds with
                        // Result "xyz", while {"ErrorCode":0,"Result":""} or a reply with no
                        // Result goes to OnFailure. A non-numeric ErrorCode throws on the cast and
                        // ends in the catch.
                        if (map != null && map.get("ErrorCode") != null && (Double) map.get("ErrorCode") == 0.0 && map.get("Result") != null && !map.get("Result").toString().equals("")) {
                            if (listener != null) {
                                ApiResponse apiResponse = new ApiResponse((Double) map.get("ErrorCode"), map.get("Result").toString(), (String) map.get("Message"));
                                listener.OnSuccess(apiResponse);
                            }
                        } else if (map != null && map.get("Message") != null) {
                            if (listener != null) {
                                ApiResponse apiResponse = new ApiResponse((Double) map.get("ErrorCode"), (String) map.get("Result"), (String) map.get("Message"));
                                listener.OnFailure(apiResponse);
                            }
                        } else {
                            // A null map from an empty body throws on map.get here and lands in
                            // the catch.
                            if (listener != null) {
                                ApiResponse apiResponse = new ApiResponse((Double) map.get("ErrorCode"), (String) map.get("Result"), (String) map.get("Message"));
                                listener.OnFailure(apiResponse);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from reading the body, parsing or casting is reported as
                        // ErrorCode 0.0 with null Result and Message.
                        if (listener != null) {
                            ApiResponse apiResponse = new ApiResponse(0.0, null, null);
                            listener.OnFailure(apiResponse);
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                ApiResponse apiResponse = new ApiResponse(0.0, null, null);
                listener.OnFailure(apiResponse);
            }
        }
    }

    /**
     * Works like ApiRequestPost but sends a GET with no body and answers with ApiResponseDic.
     * Request parameters must already be in apiMethod's path or query, because data is only
     * written to the debug log. Success needs ErrorCode 0 and any non-null Result, and every
     * outcome that parses hands the listener the whole reply map rather than the Result text.
     */
    private static void ApiRequestGet(final Context context, String apiMethod, String requestMethod, final HashMap<String, Object> data, HashMap<String, String> headers, final ApiListenerDic listener) {
        String url = "https://api.tagservice.example/api/" + apiMethod;
        OkHttpClient client = new OkHttpClient();

        if (Constants.DEBUG) {
            String logMessage = url;
            if (data != null) {
                logMessage = logMessage + "\n" + data.toString();
            }

            if (headers != null) {
                logMessage = logMessage + "\n" + headers.toString();
            }

            Log.i(TAG, logMessage);
        }

        // The content-type header is sent even though a GET here carries no body.
        Request.Builder requestBuilder = new Request.Builder().url(url).addHeader("content-type", "application/json; charset=utf-8");

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        try {
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (listener != null) {
                        ApiResponseDic apiResponse = new ApiResponseDic(0.0, null, null);
                        listener.OnFailure(apiResponse);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        Gson gson = new Gson();
                        HashMap<String, Object> map = gson.fromJson(response.body().string(), new TypeToken<HashMap<String, Object>>() {
                        }.getType());

                        if (Constants.DEBUG) {
                            Log.d(TAG, map.toString());
                        }

                        // Unlike the POST path, an empty string or a nested object counts as a
                        // valid Result. For example, {"ErrorCode":0,"Result":{"a":1}} succeeds,
                        // and the listener reads "Result" from the map it receives.
                        if (map != null && map.get("ErrorCode") != null && (Double) map.get("ErrorCode") == 0.0 && map.get("Result") != null) {
                            if (listener != null) {
                                ApiResponseDic apiResponse = new ApiResponseDic((Double) map.get("ErrorCode"), map, (String) map.get("Message"));
                                listener.OnSuccess(apiResponse);
                            }
                        } else if (map != null && map.get("Message") != null) {
                            if (listener != null) {
                                ApiResponseDic apiResponse = new ApiResponseDic((Double) map.get("ErrorCode"), map, (String) map.get("Message"));
                                listener.OnFailure(apiResponse);
                            }
                        } else {
                            if (listener != null) {
                                ApiResponseDic apiResponse = new ApiResponseDic((Double) map.get("ErrorCode"), map, (String) map.get("Message"));
                                listener.OnFailure(apiResponse);
                            }
                        }
                    } catch (Exception e) {
                        // Body, parse and cast errors, including a null map from an empty body,
                        // end here with ErrorCode 0.0 and no map.
                        if (listener != null) {
                            ApiResponseDic apiResponse = new ApiResponseDic(0.0, null, null);
                            listener.OnFailure(apiResponse);
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                ApiResponseDic apiResponse = new ApiResponseDic(0.0, null, null);
                listener.OnFailure(apiResponse);
            }
        }
    }

    /**
     * Notification endpoints; both calls authenticate with the user's bearer token.
     */
    public static class notification {
        public static void GetNotificationsContent(final Context context, String contentId, String token, final ApiListenerDic listener) {
            // contentId is joined into the path, e.g. "42" gives
            // notification/getnotificationcontent2/42.
            String apiMethod = "notification/getnotificationcontent2/" + contentId;
            HashMap<String, String> headers = new HashMap();
            headers.put("Authorization", "Bearer " + token);
            ApiRequestGet(context, apiMethod, "GET", null, headers, listener);
        }

        public static void SetNotificationOpened(final Context context, ArrayList<Integer> notifications, String token, final ApiListener listener) {
            HashMap<String, String> headers = new HashMap();
            headers.put("Authorization", "Bearer " + token);
            // The ids are posted as a bare JSON array through the "onejson" route, e.g. a list of
            // 3 and 7 posts the body [3,7].
            String jsonString = new JSONArray(notifications).toString();
            HashMap data = new HashMap();
            data.put("onejson", jsonString);
            ApiRequestPost(context, "notification/setnotificationopened", "POST", data, headers, listener);
        }
    }

    public static class user {
        /**
         * Checks an email against a company together with this device's id. The wrapping listener
         * only forwards both outcomes and tolerates a null caller listener. email must be non-null
         * because it is trimmed.
         */
        public static void HasUser(final Context context, String email, Integer companyId, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("email", email.trim());
            data.put("companyid", companyId);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            ApiRequestPost(context, "user/hasuser", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        public static void ResetPassword(final Context context, String email, Integer companyId, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("email", email.trim());
            // The companyid key is omitted when companyId is null or 0, so the request then
            // carries no company at all.
            if (companyId != null && companyId != 0) {
                data.put("companyid", companyId);
            }
            ApiRequestPost(context, "user/sendemailresetpassword2", "POST", data, null, listener);
        }

        /**
         * Exchanges a token for a fresh one and updates the session from the reply. save must be
         * non-null, because it is unboxed in the success check.
         */
        public static void RefreshToken(final Context context, String token, final Boolean save, final ApiListener listener) {
            HashMap data = new HashMap();
            // The "nojson" route posts the token alone as a quoted JSON string instead of an
            // object.
            data.put("nojson", token);
            ApiRequestPost(context, "user/refreshtoken2", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    // The JWT and the logged-in flag are set before the save check, so the
                    // in-memory session changes even when save is false or Result is empty.
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    // The token is persisted only when save is true and Result is non-empty. The
                    // preferences file is named after the app_name string with spaces removed,
                    // e.g. "My App" gives "MyApp", and apply() writes it asynchronously.
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    // On failure, the stored token is removed and the session is cleared.
                    // Exceptions in this cleanup are swallowed so that the caller's listener is
                    // still told about the failure.
                    try {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        if (preferences.contains("JitSDK.userToken")) {
                            preferences.edit().remove("JitSDK.userToken").apply();
                        }
                        JitSDK.getInstance(context).setIsLogged(false);
                        JitSDK.getInstance(context).setUserJwt(null);
                    } catch (Exception e) {
                    }
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        /**
         * Creates an account. Unlike the sign-in helpers, success does not set the JWT or the
         * logged-in flag; it only persists the returned token when save is true. email, pass and
         * save must be non-null.
         */
        public static void SignupYC(final Context context, String email, String pass, String cellNumber, String gender, String birthdate, Integer companyId, final Boolean save, Boolean sendSurveys, Boolean sendPromotions, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("email", email.trim());
            data.put("password", pass.trim());
            data.put("companyid", companyId);
            data.put("surveys", sendSurveys);
            data.put("promotion", sendPromotions);
            data.put("phonenumber", cellNumber);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            // birthdate and gender are sent only when given, while phonenumber, surveys and
            // promotion are always put in the map.
            if (birthdate != null) {
                data.put("birthdate", birthdate);
            }
            if (gender != null) {
                data.put("gender", gender);
            }
            ApiRequestPost(context, "user/signupyc", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        /**
         * Signs in with email and password. On success it sets the session from Result and
         * optionally persists it. email, pass and save must be non-null.
         */
        public static void SigninYC(final Context context, String email, String pass, Integer companyId, Location location, final Boolean save, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("email", email.trim());
            data.put("password", pass.trim());
            data.put("companyid", companyId);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            // Location is optional; when present, its latitude and longitude are sent as JSON
            // numbers.
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
            ApiRequestPost(context, "user/signinyc", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });

        }

        /**
         * Signs in with a Google id token. surveys and promotion arrive as text: exactly "true"
         * sends true, any other text such as "True" or "yes" sends false, and null leaves the key
         * out.
         */
        public static void SigninGoogle(final Context context, String idToken, Integer companyId, String birthdate, String gender, String surveys, String promotion, Location location, final Boolean save, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("idtoken", idToken);
            data.put("companyid", companyId);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            if (surveys != null) {
                data.put("surveys", "true".equals(surveys));
            }
            if (promotion != null) {
                data.put("promotion", "true".equals(promotion));
            }
            if (birthdate != null) {
                data.put("birthdate", birthdate);
            }
            if (gender != null) {
                data.put("gender", gender);
            }
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
            // Success sets the JWT and the logged-in flag even when Result is empty, and persists
            // the token only when save is true and Result is non-empty.
            ApiRequestPost(context, "user/signingoogle2", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        /**
         * Sends the same payload shape as SigninGoogle, with the same session handling on success,
         * to the signinfacebook2 endpoint.
         */
        public static void SigninFacebook(final Context context, String idToken, Integer companyId, String birthdate, String gender, String surveys, String promotion, Location location, final Boolean save, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("idtoken", idToken);
            data.put("companyid", companyId);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            if (surveys != null) {
                data.put("surveys", "true".equals(surveys));
            }
            if (promotion != null) {
                data.put("promotion", "true".equals(promotion));
            }
            if (birthdate != null) {
                data.put("birthdate", birthdate);
            }
            if (gender != null) {
                data.put("gender", gender);
            }
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
            ApiRequestPost(context, "user/signinfacebook2", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        /**
         * Like SigninGoogle, but sends an email plus a token in place of idtoken. Here email is
         * sent without trimming.
         */
        public static void SigninWebticGoogle(final Context context, String email, String token, Integer companyId, String birthdate, String gender, String surveys, String promotion, Location location, final Boolean save, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("email", email);
            data.put("token", token);
            data.put("companyid", companyId);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            if (surveys != null) {
                data.put("surveys", "true".equals(surveys));
            }
            if (promotion != null) {
                data.put("promotion", "true".equals(promotion));
            }
            if (birthdate != null) {
                data.put("birthdate", birthdate);
            }
            if (gender != null) {
                data.put("gender", gender);
            }
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
            ApiRequestPost(context, "user/signinwebticgoogle", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        /**
         * Sends the same payload as SigninWebticGoogle, with the same session handling, to the
         * signinwebticfacebook endpoint.
         */
        public static void SigninWebticFacebook(final Context context, String email, String token, Integer companyId, String birthdate, String gender, String surveys, String promotion, Location location, final Boolean save, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("email", email);
            data.put("token", token);
            data.put("companyid", companyId);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            if (surveys != null) {
                data.put("surveys", "true".equals(surveys));
            }
            if (promotion != null) {
                data.put("promotion", "true".equals(promotion));
            }
            if (birthdate != null) {
                data.put("birthdate", birthdate);
            }
            if (gender != null) {
                data.put("gender", gender);
            }
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
            ApiRequestPost(context, "user/signinwebticfacebook", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        /**
         * Password sign-in that trims both email and password, so both must be non-null. The
         * optional fields follow the same rules as SigninGoogle.
         */
        public static void SigninWebtic(final Context context, String email, String password, Integer companyId, String birthdate, String gender, String surveys, String promotion, Location location, final Boolean save, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("email", email.trim());
            data.put("password", password.trim());
            data.put("companyid", companyId);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            if (surveys != null) {
                data.put("surveys", "true".equals(surveys));
            }
            if (promotion != null) {
                data.put("promotion", "true".equals(promotion));
            }
            if (birthdate != null) {
                data.put("birthdate", birthdate);
            }
            if (gender != null) {
                data.put("gender", gender);
            }
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
            ApiRequestPost(context, "user/signinwebtic", "POST", data, null, new ApiListener() {
                @Override
                public void OnSuccess(ApiResponse response) {
                    JitSDK.getInstance(context).setUserJwt(response.Result);
                    JitSDK.getInstance(context).setIsLogged(true);
                    if (save && response.Result != null && !response.Result.equals("")) {
                        String preferenceFileName = context.getString(R.string.app_name).replace(" ", "");
                        SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
                        preferences.edit().putString("JitSDK.userToken", response.Result).apply();
                    }
                    if (listener != null) {
                        listener.OnSuccess(response);
                    }
                }

                @Override
                public void OnFailure(ApiResponse response) {
                    if (listener != null) {
                        listener.OnFailure(response);
                    }
                }
            });
        }

        /**
         * The code is always sent. userid and email are added only when non-empty, and companyid
         * only when non-zero, so the caller can identify the user by either one.
         */
        public static void SendActivation(Context context, String code, String userId, String email, Integer companyId, final ApiListener listener) {
            HashMap data = new HashMap();
            data.put("code", code);
            if (userId != null && !userId.isEmpty()) {
                data.put("userid", userId);
            }
            if (email != null && !email.isEmpty()) {
                data.put("email", email);
            }
            if (companyId != null && companyId != 0) {
                data.put("companyid", companyId);
            }
            ApiRequestPost(context, "user/activate", "POST", data, null, listener);
        }

        public static void ReSendActivationCode(Context context, String email, Integer companyId, final ApiListener listener) {
            HashMap data = new HashMap();
            // Both keys are put in the map even when their values are null.
            data.put("email", email);
            data.put("companyid", companyId);
            ApiRequestPost(context, "user/resendactivationcode", "POST", data, null, listener);
        }

        /**
         * Registers this device's push token for the signed-in user. The push token and the device
         * id travel in the body, while the user's token authenticates the request as a bearer
         * header.
         */
        public static void UpdatePushToken(final Context context, String pushToken, String token, final ApiListener listener) {
            HashMap headers = new HashMap();
            headers.put("Authorization", "Bearer " + token);
            HashMap data = new HashMap();
            data.put("token", pushToken);
            data.put("uid", JitSDK.getInstance(context).GetUdid());
            ApiRequestPost(context, "user/updatefirebasetoken2", "POST", data, headers, listener);
        }

        /**
         * Fetches the signed-in user's properties; the listener receives the whole reply map.
         */
        public static void GetProperties(final Context context, String token, final ApiListenerDic listener) {
            HashMap headers = new HashMap();
            headers.put("Authorization", "Bearer " + token);
            ApiRequestGet(context, "user/getuserproperties", "GET", null, headers, listener);
        }
    }

    /**
     * App content lookup, authenticated with the user's bearer token.
     */
    public static class lab {
        public static void GetAppContent(final Context context, String ytag, String token, final ApiListenerDic listener) {
            // ytag becomes the tagcode query parameter, e.g. "ab12" gives
            // app/getapps/?tagcode=ab12.
            String apiMethod = "app/getapps/?tagcode=" + ytag;
            HashMap headers = new HashMap();
            headers.put("Authorization", "Bearer " + token);
            ApiRequestGet(context, apiMethod, "GET", null, headers, listener);
        }
    }
}
