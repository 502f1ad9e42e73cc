// Stand-in for yayandroid's LocationManager 2.x (LocationConfiguration), not served: what
// LocationBaseActivity.getLocation() is to do, set through its Builder.
package com.yayandroid.locationmanager.configuration;

public class LocationConfiguration
{
    private final boolean keepTracking;
    private final PermissionConfiguration permissionConfiguration;
    private final DefaultProviderConfiguration defaultProviderConfiguration;

    private LocationConfiguration(Builder builder)
    {
        keepTracking = builder.keepTracking;
        permissionConfiguration = builder.permissionConfiguration;
        defaultProviderConfiguration = builder.defaultProviderConfiguration != null
                ? builder.defaultProviderConfiguration : new DefaultProviderConfiguration.Builder().build();
    }

    /** Whether updates go on after the first location. */
    public boolean keepTracking()
    {
        return keepTracking;
    }

    /** The permissions to hold and ask for; null when the permissions are not to be asked for. */
    public PermissionConfiguration permissionConfiguration()
    {
        return permissionConfiguration;
    }

    public DefaultProviderConfiguration defaultProviderConfiguration()
    {
        return defaultProviderConfiguration;
    }

    public static class Builder
    {
        private boolean keepTracking = false;
        private PermissionConfiguration permissionConfiguration;
        private DefaultProviderConfiguration defaultProviderConfiguration;

        public Builder keepTracking(boolean keepTracking)
        {
            this.keepTracking = keepTracking;
            return this;
        }

        public Builder askForPermission(PermissionConfiguration permissionConfiguration)
        {
            this.permissionConfiguration = permissionConfiguration;
            return this;
        }

        /** Google Play services' location is not rebuilt: the framework providers are always used. */
        public Builder useGooglePlayServices(GooglePlayServicesConfiguration googlePlayServicesConfiguration)
        {
            return this;
        }

        public Builder useDefaultProviders(DefaultProviderConfiguration defaultProviderConfiguration)
        {
            this.defaultProviderConfiguration = defaultProviderConfiguration;
            return this;
        }

        public LocationConfiguration build()
        {
            return new LocationConfiguration(this);
        }
    }
}
