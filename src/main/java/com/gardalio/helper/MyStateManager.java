package com.gardalio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.provider.Settings;

import com.gardalio.webtic2.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Stato condiviso fra le schermate (film, cinema, evento, posti, acquisto, utente, navigazione).
 */
public class MyStateManager {

    // deep link (letti e azzerati da CinemaFragment/CinemaList/CinemaExpandable e FilmFragment/FilmAZ)
    public static boolean showCinema = false;
    public static String showCinemaId = "";
    public static boolean showFilm = false;
    public static boolean showSchedaFilm = false;
    public static String showFilmId = "";

    private static final String PREFS_NAME = "MyStateManager";
    private static final String PREF_PREFERITI = "preferiti";
    private static final String PREF_UDID = "udid";

    // film, cinema, spettacolo
    private HashMap<String, String> curFilm;
    private HashMap<String, String> curCinema;
    private HashMap<String, String> curCinemaInfo;
    private HashMap<String, String> curEvento;
    private HashMap<String, String> parametriBorsellino;

    // mappa, posti, prezzi e promo
    private HashMap<String, Object> curMap;
    private ArrayList<SeatMap> curPosti;
    private ArrayList<SeatMap> curPostiCart;
    private float curPrezzo = 0;
    private float curPrezzoPromo = 0;
    private HashMap<String, Object> promo;
    private String session;
    private String acquistaprenota;

    // utente
    private String username;
    private String password;
    private boolean isLogged = false;
    private String facebookToken;
    private String googleToken;
    private String userNotification;
    private String userNotificationBarcode;

    // navigazione
    private int homeTab = -1;
    private int homeSubTab = -1;
    private BaseContainerFragment curFragment;
    private Location coordCur;
    private JSONObject mobileAdvPages;
    private boolean interstitialLoaded = false;

    public MyStateManager() {
    }

    public HashMap<String, String> getCurFilm() {
        return curFilm;
    }

    public void setCurFilm(HashMap<String, String> curFilm) {
        this.curFilm = curFilm;
    }

    public HashMap<String, String> getCurCinema() {
        return curCinema;
    }

    public void setCurCinema(HashMap<String, String> curCinema) {
        this.curCinema = curCinema;
    }

    public HashMap<String, String> getCurCinemaInfo() {
        return curCinemaInfo;
    }

    public void setCurCinemaInfo(HashMap<String, String> curCinemaInfo) {
        this.curCinemaInfo = curCinemaInfo;
    }

    public HashMap<String, String> getCurEvento() {
        return curEvento;
    }

    public void setCurEvento(HashMap<String, String> curEvento) {
        this.curEvento = curEvento;
    }

    public HashMap<String, String> getParametriBorsellino() {
        return parametriBorsellino;
    }

    public void setParametriBorsellino(HashMap<String, String> parametriBorsellino) {
        this.parametriBorsellino = parametriBorsellino;
    }

    public HashMap<String, Object> getCurMap() {
        return curMap;
    }

    public void setCurMap(HashMap<String, Object> curMap) {
        this.curMap = curMap;
    }

    public ArrayList<SeatMap> getCurPosti() {
        return curPosti;
    }

    public void setCurPosti(ArrayList<SeatMap> curPosti) {
        this.curPosti = curPosti;
    }

    public ArrayList<SeatMap> getCurPostiCart() {
        return curPostiCart;
    }

    public void setCurPostiCart(ArrayList<SeatMap> curPostiCart) {
        this.curPostiCart = curPostiCart;
    }

    public float getCurPrezzo() {
        return curPrezzo;
    }

    public void setCurPrezzo(float curPrezzo) {
        this.curPrezzo = curPrezzo;
    }

    public float getCurPrezzoPromo() {
        return curPrezzoPromo;
    }

    public void setCurPrezzoPromo(float curPrezzoPromo) {
        this.curPrezzoPromo = curPrezzoPromo;
    }

    public HashMap<String, Object> getPromo() {
        return promo;
    }

    public void setPromo(HashMap<String, Object> promo) {
        this.promo = promo;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getAcquistaprenota() {
        return acquistaprenota;
    }

    public void setAcquistaprenota(String acquistaprenota) {
        this.acquistaprenota = acquistaprenota;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIsLogged() {
        return isLogged;
    }

    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public String getUserNotification() {
        return userNotification;
    }

    public void setUserNotification(String userNotification) {
        this.userNotification = userNotification;
    }

    public String getUserNotificationBarcode() {
        return userNotificationBarcode;
    }

    public void setUserNotificationBarcode(String userNotificationBarcode) {
        this.userNotificationBarcode = userNotificationBarcode;
    }

    public int getHomeTab() {
        return homeTab;
    }

    public void setHomeTab(int homeTab) {
        this.homeTab = homeTab;
    }

    public int getHomeSubTab() {
        return homeSubTab;
    }

    public void setHomeSubTab(int homeSubTab) {
        this.homeSubTab = homeSubTab;
    }

    public BaseContainerFragment getCurFragment() {
        return curFragment;
    }

    public void setCurFragment(BaseContainerFragment curFragment) {
        this.curFragment = curFragment;
    }

    public Location getCoordCur() {
        return coordCur;
    }

    public void setCoordCur(Location coordCur) {
        this.coordCur = coordCur;
    }

    public JSONObject getMobileAdvPages() {
        return mobileAdvPages;
    }

    public void setMobileAdvPages(JSONObject mobileAdvPages) {
        this.mobileAdvPages = mobileAdvPages;
    }

    public boolean getInterstitialLoaded() {
        return interstitialLoaded;
    }

    public void setInterstitialiLoaded(boolean interstitialLoaded) {
        this.interstitialLoaded = interstitialLoaded;
    }

    // CINEMA PREFERITI (salvati nelle SharedPreferences, confrontati per id_cinema)

    public ArrayList<HashMap<String, String>> getPreferiti(Context context) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_PREFERITI, null);
        if (json == null) {
            return new ArrayList<HashMap<String, String>>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType());
    }

    public void addPreferiti(Context context, HashMap<String, String> cinema) {
        if (isPreferito(context, cinema)) return;
        ArrayList<HashMap<String, String>> preferiti = getPreferiti(context);
        preferiti.add(cinema);
        savePreferiti(context, preferiti);
    }

    public void delPreferiti(Context context, HashMap<String, String> cinema) {
        ArrayList<HashMap<String, String>> preferiti = getPreferiti(context);
        for (int i = preferiti.size() - 1; i >= 0; i--) {
            if (sameCinema(preferiti.get(i), cinema)) {
                preferiti.remove(i);
            }
        }
        savePreferiti(context, preferiti);
    }

    public boolean isPreferito(Context context, HashMap<String, String> cinema) {
        ArrayList<HashMap<String, String>> preferiti = getPreferiti(context);
        for (int i = 0; i < preferiti.size(); i++) {
            if (sameCinema(preferiti.get(i), cinema)) {
                return true;
            }
        }
        return false;
    }

    private boolean sameCinema(HashMap<String, String> a, HashMap<String, String> b) {
        return a != null && b != null && a.get("id_cinema") != null && a.get("id_cinema").equals(b.get("id_cinema"));
    }

    private void savePreferiti(Context context, ArrayList<HashMap<String, String>> preferiti) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_PREFERITI, new Gson().toJson(preferiti)).commit();
    }

    // HASH dei token per il server: SHA-256, esadecimale minuscolo
    public String computeHash(String input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(input.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    // codice a barre / QR code
    public Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null) return null;
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // id del dispositivo: ANDROID_ID, altrimenti un UUID generato una volta e conservato
    public String GetUdid(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (udid == null || udid.equals("")) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            udid = prefs.getString(PREF_UDID, null);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_UDID, udid).commit();
            }
        }
        return udid;
    }

    // COLORI DELLE ICONE (il drawable passato viene colorato e restituito)

    public Drawable setDrawableColor(Context context, Drawable drawable, int color) {
        if (drawable == null) return null;
        Drawable d = drawable.mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public Drawable setPrimaryDrawableColor(Context context, Drawable drawable) {
        return setDrawableColor(context, drawable, context.getResources().getColor(R.color.colorPrimary));
    }

    // icone della action bar: scure su action bar chiara, bianche altrimenti
    public Drawable setActionBarDrawableColor(Context context, Drawable drawable) {
        int primary = context.getResources().getColor(R.color.colorPrimary);
        boolean light = Constants.ActionBarLight || primary == context.getResources().getColor(R.color.white_color);
        return setDrawableColor(context, drawable, light ? context.getResources().getColor(R.color.WebticBlack) : context.getResources().getColor(R.color.white_color));
    }

    // NOMI

    // titolo normalizzato per ordinamento e indice alfabetico (TitoloFilm2)
    public static String fixFilmName(String name) {
        String fixed = name.replace("_", " ").trim();
        int i = 0;
        while (i < fixed.length() && !Character.isLetterOrDigit(fixed.charAt(i))) {
            i++;
        }
        if (i < fixed.length()) {
            fixed = fixed.substring(i);
        }
        return fixed;
    }

    // "UCI_CINEMAS_BICOCCA", "Uci Cinemas Bicocca", "Bicocca" (idimage uci) -> "UCI Bicocca"
    public String normalizeUciCinemaName(String name) {
        String n = name.replace("_", " ").replaceAll("(?i)\\buci( cinemas?)?\\b", " ");
        n = n.trim().replaceAll("\\s+", " ");
        return n.equals("") ? "UCI" : "UCI " + n;
    }
}
