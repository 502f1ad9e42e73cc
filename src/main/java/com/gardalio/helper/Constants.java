package com.gardalio.helper;

import com.gardalio.webtic2.BuildConfig;

import java.util.ArrayList;

/**
 * Impostazioni della app (flavor regnodelcinemaGms, gruppo multi-cinema 70).
 */
public class Constants {

    public static final boolean DEBUG = BuildConfig.DEBUG;

    // gruppo di cinema (idgruppo=70), non un cinema singolo
    public static boolean SingleCinema = false;
    public static boolean StartCinema = false;
    public static boolean HaveProvinces = true;

    // sezioni della app
    public static boolean HaveHome = true;
    public static boolean HavePromo = true;
    public static boolean HaveTicketo = true;
    public static boolean HaveBorsellino = true;

    // YorCode (com.peldavel.jitsdk); YorCodeButtons null = tutti i pulsanti
    public static boolean HaveYorCode = true;
    public static boolean YorCodeCheckPrivacy = true;
    public static boolean YorCodeGrid = true;
    public static ArrayList<String> YorCodeButtons = null;

    // hotspot WiFi (com.dradalor.airbi)
    public static boolean Caligoo = true;

    // login social
    public static boolean HaveFBLogin = true;
    public static boolean HaveGoogleLogin = true;

    // pubblicità
    public static boolean HaveInterstitial = true;
    public static boolean HaveBanner = true;

    public static boolean ActionBarLight = false;
}
