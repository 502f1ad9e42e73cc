package com.peldavel.jitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.network.NetworkChangeReceiver;
import com.snatik.storage.Storage;
import com.tonyodev.fetch2.FetchConfiguration;

import org.joda.time.DateTime;
import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Entry point of the YorCode SDK: the state of the SDK (token, login, first run, push token,
 * barcode limit, network receiver, fragment navigation, device id) and the calls to the YorCode API.
 */
public class JitSDK {
    private static final String TAG = "JitSDK";
    private static final String PREF_TOKEN = "JitSDK.userToken";
    private static final String PREF_FIRST = "JitSDK.isFirst";
    private static final String PREF_UDID = "JitSDK.udid";

    // directory of the downloaded contents
    public static String savePath;

    private static JitSDK instance;

    private final Context context;
    private String userJwt;
    private boolean isLogged;
    private String firebaseToken;
    private int barcodeLimit;
    private NetworkChangeReceiver networkStateReceiver;
    private FragNavController fragmentNavigation;
    private JitLogoutListener logoutListener;
    private FetchConfiguration fetchConfiguration;

    private JitSDK(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        File dir = this.context.getExternalFilesDir(null);
        if (dir == null) {
            dir = this.context.getFilesDir();
        }
        savePath = dir.getAbsolutePath() + File.separator;

        // the token saved by the last sign-in keeps the user logged in
        userJwt = getPreferences().getString(PREF_TOKEN, null);
        isLogged = userJwt != null;
    }

    public static synchronized JitSDK getInstance(Context context) {
        if (instance == null) {
            instance = new JitSDK(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(context.getString(R.string.app_name).replace(" ", ""), Context.MODE_PRIVATE);
    }

    // ---- state

    public String GetUdid() {
        SharedPreferences preferences = getPreferences();
        String udid = preferences.getString(PREF_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_UDID, udid).apply();
        }
        return udid;
    }

    public String getUserJwt() {
        return userJwt;
    }

    public void setUserJwt(String userJwt) {
        this.userJwt = userJwt;
    }

    public boolean getIsLogged() {
        return isLogged;
    }

    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    public boolean getIsFirst() {
        return getPreferences().getBoolean(PREF_FIRST, true);
    }

    public void setIsFirst(boolean isFirst) {
        getPreferences().edit().putBoolean(PREF_FIRST, isFirst).apply();
    }

    // the SDK runs inside the host app, never as the standalone YorCode app
    public boolean getIsStandalone() {
        return false;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public int getBarcodeLimit() {
        return barcodeLimit;
    }

    public void setBarcodeLimit(int barcodeLimit) {
        this.barcodeLimit = barcodeLimit;
    }

    public JitLogoutListener GetLogoutListener() {
        return logoutListener;
    }

    public NetworkChangeReceiver getNetworkStateReceiver() {
        return networkStateReceiver;
    }

    public void setNetworkStateReceiver(NetworkChangeReceiver networkStateReceiver) {
        this.networkStateReceiver = networkStateReceiver;
    }

    public FragNavController getFragmentNavigation() {
        return fragmentNavigation;
    }

    public void setFragmentNavigation(FragNavController fragmentNavigation) {
        this.fragmentNavigation = fragmentNavigation;
    }

    public FetchConfiguration getFetchConfiguration() {
        if (fetchConfiguration == null) {
            fetchConfiguration = new FetchConfiguration.Builder(context).build();
        }
        return fetchConfiguration;
    }

    // ---- utilities

    public int getPixelFromDp(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public Drawable setDrawableColor(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    public String getTimeString(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public String getFileNameFromURL(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query >= 0 ? name.substring(0, query) : name;
    }

    public void trackAnalytics(String screen) {
        try {
            Bundle params = new Bundle();
            params.putString("screen", screen);
            FirebaseAnalytics.getInstance(context).logEvent("jitsdk_screen", params);
        } catch (Exception e) {
            if (Constants.DEBUG) Log.e(TAG, "trackAnalytics: " + e);
        }
    }

    /**
     * Lists the AppIds of the user's contents that were never opened (ShownJSON.json keeps the opened ones).
     */
    public void CheckNewNotification(final CheckNotificationListener listener) {
        if (!isLogged || userJwt == null) {
            return;
        }
        GetProperties(userJwt, new ApiListenerDic() {
            @Override
            public void OnSuccess(ApiResponseDic response) {
                try {
                    Map result = (Map) response.Result.get("Result");
                    List<Map<String, Object>> apps = new ArrayList<>();
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) result.get("Tags");
                    if (tags != null) {
                        for (Map<String, Object> tag : tags) {
                            if (tag.get("Apps") != null) {
                                apps.addAll((List<Map<String, Object>>) tag.get("Apps"));
                            }
                        }
                    }
                    if (result.get("AppsFromNotification") != null) {
                        apps.addAll((List<Map<String, Object>>) result.get("AppsFromNotification"));
                    }

                    Storage storage = new Storage(context);
                    String path = storage.getInternalFilesDirectory() + File.separator + "ShownJSON.json";
                    ArrayList<Double> shown = null;
                    if (storage.isFileExist(path)) {
                        shown = new Gson().fromJson(storage.readTextFile(path), new TypeToken<ArrayList<Double>>() {
                        }.getType());
                    }
                    if (shown == null) {
                        shown = new ArrayList<>();
                        storage.createFile(path, new JSONArray(shown).toString());
                    }

                    ArrayList<Double> news = new ArrayList<>();
                    for (Map<String, Object> app : apps) {
                        Double appId = (Double) app.get("AppId");
                        if (appId == null || shown.contains(appId) || news.contains(appId)) {
                            continue;
                        }
                        if (app.get("VisibleUntil") != null && new DateTime(app.get("VisibleUntil").toString()).isBeforeNow()) {
                            continue;
                        }
                        news.add(appId);
                    }
                    listener.OnSuccess(news);
                } catch (Exception e) {
                    if (Constants.DEBUG) Log.e(TAG, "CheckNewNotification: " + e);
                }
            }

            @Override
            public void OnFailure(ApiResponseDic response) {
                if (Constants.DEBUG) Log.d(TAG, "CheckNewNotification failed: " + response);
            }
        });
    }

    // ---- YorCode API

    public void HasUser(String email, int companyId, ApiListener listener) {
        Api.user.HasUser(context, email, companyId, listener);
    }

    public void SigninWebtic(String user, String password, int companyId, String birthdate, String gender, String surveys, String promotion, Location location, boolean save, ApiListener listener) {
        Api.user.SigninWebtic(context, user, password, companyId, birthdate, gender, surveys, promotion, location, save, listener);
    }

    public void SigninWebticGoogle(String user, String token, int companyId, String birthdate, String gender, String surveys, String promotion, Location location, boolean save, ApiListener listener) {
        Api.user.SigninWebticGoogle(context, user, token, companyId, birthdate, gender, surveys, promotion, location, save, listener);
    }

    public void SigninWebticFacebook(String user, String token, int companyId, String birthdate, String gender, String surveys, String promotion, Location location, boolean save, ApiListener listener) {
        Api.user.SigninWebticFacebook(context, user, token, companyId, birthdate, gender, surveys, promotion, location, save, listener);
    }

    public void SigninGoogle(String idToken, int companyId, String birthdate, String gender, String surveys, String promotion, Location location, boolean save, ApiListener listener) {
        Api.user.SigninGoogle(context, idToken, companyId, birthdate, gender, surveys, promotion, location, save, listener);
    }

    public void SigninFacebook(String idToken, int companyId, String birthdate, String gender, String surveys, String promotion, Location location, boolean save, ApiListener listener) {
        Api.user.SigninFacebook(context, idToken, companyId, birthdate, gender, surveys, promotion, location, save, listener);
    }

    public void UpdatePushToken(String pushToken, String jwt, ApiListener listener) {
        Api.user.UpdatePushToken(context, pushToken, jwt, listener);
    }

    public void GetProperties(String jwt, ApiListenerDic listener) {
        Api.user.GetProperties(context, jwt, listener);
    }

    public void GetNotificationsContent(String id, String jwt, ApiListenerDic listener) {
        Api.notification.GetNotificationsContent(context, id, jwt, listener);
    }

    public void SetNotificationOpened(ArrayList<Integer> notificationUserIds, String jwt, ApiListener listener) {
        Api.notification.SetNotificationOpened(context, notificationUserIds, jwt, listener);
    }

    public void GetAppContent(String tagcode, String jwt, ApiListenerDic listener) {
        Api.lab.GetAppContent(context, tagcode, jwt, listener);
    }
}
