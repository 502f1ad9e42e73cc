// Stand-in for yayandroid's LocationManager 2.x (DefaultProviderConfiguration), not served: how
// LocationBaseActivity uses the framework's GPS and network providers. Provider types as the callers pass
// them: GPS = 2, NETWORK = 3. The stand-in does not ask the user to switch GPS on (gpsMessage is not shown).
package com.yayandroid.locationmanager.configuration;

import java.util.HashMap;
import java.util.Map;

public class DefaultProviderConfiguration
{
    public static final int GPS = 2;
    public static final int NETWORK = 3;
    private static final long DEFAULT_WAIT_PERIOD = 20 * 1000;

    private final float acceptableAccuracy;
    private final Map<Integer, Long> waitPeriods;

    private DefaultProviderConfiguration(Builder builder)
    {
        acceptableAccuracy = builder.acceptableAccuracy;
        waitPeriods = builder.waitPeriods;
    }

    /** A last known location at least this accurate (in metres) is used without waiting for an update. */
    public float acceptableAccuracy()
    {
        return acceptableAccuracy;
    }

    /** How long to wait for an update from a provider type, in milliseconds. */
    public long waitPeriod(int providerType)
    {
        Long wait = waitPeriods.get(providerType);
        return wait != null ? wait : DEFAULT_WAIT_PERIOD;
    }

    public static class Builder
    {
        private float acceptableAccuracy = 5.0f;
        private final Map<Integer, Long> waitPeriods = new HashMap<Integer, Long>();

        public Builder acceptableAccuracy(float acceptableAccuracy)
        {
            this.acceptableAccuracy = acceptableAccuracy;
            return this;
        }

        public Builder gpsMessage(String gpsMessage)
        {
            return this;
        }

        public Builder setWaitPeriod(int providerType, long milliseconds)
        {
            waitPeriods.put(providerType, milliseconds);
            return this;
        }

        public DefaultProviderConfiguration build()
        {
            return new DefaultProviderConfiguration(this);
        }
    }
}
