package com.gardalio.webtic2;

import com.facebook.soloader.SoLoader;
import com.gardalio.helper.DataManager;

/** The host's part of the app's Application: Robolectric gives the app no native library folder,
 *  so Fresco's SoLoader is put in its test mode before DataManager starts. */
public class HostApplication extends DataManager {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
