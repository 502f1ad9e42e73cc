package com.gardalio.webtic2;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.facebook.soloader.SoLoader;
import com.gardalio.helper.DataManager;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of the app's start, what a device does and Robolectric does not: it installs the content
 *  providers that the manifest declares (the libraries' init providers) before the Application's onCreate,
 *  refuses to bind Google Play services' advertising-id service (not installed here),
 *  and, since Robolectric gives the app no native library folder, puts Fresco's SoLoader in its test mode. */
public class HostApplication extends DataManager {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // no Google Play services on this host: its advertising-id service can't be bound (Facebook's SDK
        // would otherwise wait for it forever on AsyncTask's pool, starving the app's own calls)
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class), p.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
