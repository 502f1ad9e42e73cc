package com.gardalio.helper;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application della app (android:name nel manifest): tiene lo stato condiviso e inizializza Fresco.
 */
public class DataManager extends Application {

    private MyStateManager stateManager = new MyStateManager();

    @Override
    public void onCreate() {
        super.onCreate();
        // SimpleDraweeView (locandine, immagini) richiede Fresco inizializzato
        Fresco.initialize(this);
    }

    public MyStateManager getStateManager() {
        return stateManager;
    }

    // id del video da un link YouTube (watch?v=, youtu.be/, embed/, v/) o da un id nudo; null se non è YouTube
    public static String getYouTubeId(String url) {
        if (url == null) return null;
        Matcher matcher = Pattern.compile("(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})").matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        if (url.trim().matches("[A-Za-z0-9_-]{11}")) {
            return url.trim();
        }
        return null;
    }
}
