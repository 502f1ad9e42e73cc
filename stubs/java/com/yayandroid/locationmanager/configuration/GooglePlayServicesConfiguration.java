// Stand-in for yayandroid's LocationManager 2.x (GooglePlayServicesConfiguration), not served. Google Play
// services' location is a device service and is not rebuilt: LocationBaseActivity always falls back to the
// framework's providers, so these settings are taken and not used.
package com.yayandroid.locationmanager.configuration;

public class GooglePlayServicesConfiguration
{
    public static class Builder
    {
        public Builder fallbackToDefault(boolean fallbackToDefault)
        {
            return this;
        }

        public Builder askForGooglePlayServices(boolean askForGooglePlayServices)
        {
            return this;
        }

        public Builder setWaitPeriod(long milliseconds)
        {
            return this;
        }

        public GooglePlayServicesConfiguration build()
        {
            return new GooglePlayServicesConfiguration();
        }
    }
}
