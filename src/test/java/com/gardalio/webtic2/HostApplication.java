package com.gardalio.webtic2;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.facebook.soloader.SoLoader;
import com.gardalio.helper.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The host's part of the app's start, what a device does and Robolectric does not: it installs the content
 *  providers that the manifest declares (the libraries' init providers) before the Application's onCreate,
 *  and, since Robolectric gives the app no native library folder, puts Fresco's SoLoader in its test mode.
 *  The host has no Google Play services: binding to their advertising-id service fails, as on such a device
 *  (else Facebook's SDK waits for it forever on an AsyncTask pool thread, and the app's AsyncTasks starve). */
public class HostApplication extends DataManager {
    @Override
    public void onCreate() {
        // SoLoader runs in its test mode, since Robolectric gives the app no native library
        // folder.
        SoLoader.setInTestMode();
        // Binding to this action fails, as on a device without Google Play services.
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            // GET_PROVIDERS fills in the providers declared in the manifest.
            for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // Each provider is created and registered under its own authority.
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class), p.authority);
            }
        } catch (Exception e) {
            // Any failure stops the start rather than let it go on with a provider missing.
            throw new IllegalStateException(e);
        }
        // Called last, so the providers already exist when DataManager's onCreate runs.
        super.onCreate();
    }
}
