// Stand-in for yayandroid's LocationManager 2.x (LocationBaseActivity), which no reachable registry
// serves. getLocation() asks the framework's LocationManager (GPS and network providers) for the last known
// location and, when that is not accurate enough, for an update; it calls onLocationChanged with what it
// gets (the last known location if no update comes within the wait period) or onLocationFailed when there is
// none. Missing permissions are asked for (request 23): granted, the location request goes on; denied,
// onLocationFailed is called.
package com.yayandroid.locationmanager.base;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.configuration.PermissionConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationBaseActivity extends AppCompatActivity
{
    private static final String TAG = "LocationBaseActivity";
    private static final int REQUEST_LOCATION_PERMISSIONS = 23;
    private static final int FAIL_TIMEOUT = 1;
    private static final int FAIL_PERMISSION_DENIED = 2;
    private static final int FAIL_NO_PROVIDER = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private android.location.LocationManager systemManager;
    private LocationListener listener;
    private Runnable timeout;

    public abstract LocationConfiguration getLocationConfiguration();

    public abstract void onLocationChanged(Location location);

    public abstract void onLocationFailed(int type);

    protected void getLocation()
    {
        final LocationConfiguration configuration = getLocationConfiguration();
        stopUpdates();

        PermissionConfiguration permissions = configuration.permissionConfiguration();
        if (permissions != null)
        {
            for (String permission : permissions.requiredPermissions())
            {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    log("missing permission " + permission);
                    ActivityCompat.requestPermissions(this, permissions.requiredPermissions(), REQUEST_LOCATION_PERMISSIONS);
                    return;
                }
            }
        }

        systemManager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        DefaultProviderConfiguration providers = configuration.defaultProviderConfiguration();
        List<String> enabled = new ArrayList<String>();
        long wait = 0;
        Location last = null;
        for (int type : new int[]{DefaultProviderConfiguration.GPS, DefaultProviderConfiguration.NETWORK})
        {
            String provider = type == DefaultProviderConfiguration.GPS
                    ? android.location.LocationManager.GPS_PROVIDER : android.location.LocationManager.NETWORK_PROVIDER;
            if (!systemManager.isProviderEnabled(provider)) continue;
            enabled.add(provider);
            // One wait period covers all enabled providers in this stub: the longest of their
            // periods. The library tries GPS first and then the network provider, each for its own
            // wait period.
            wait = Math.max(wait, providers.waitPeriod(type));
            Location known = systemManager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        if (enabled.isEmpty())
        {
            log("no location provider is enabled");
            onLocationFailed(FAIL_NO_PROVIDER);
            return;
        }

        boolean delivered = false;
        // Only accuracy is checked here. The library also turns down a last known location that is
        // older than the configuration's acceptable time period.
        if (last != null && last.getAccuracy() <= providers.acceptableAccuracy())
        {
            log("last known location " + last);
            onLocationChanged(last);
            if (!configuration.keepTracking()) return;
            delivered = true;
        }

        listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                log("location update " + location);
                handler.removeCallbacks(timeout);
                if (!configuration.keepTracking()) stopUpdates();
                LocationBaseActivity.this.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        for (String provider : enabled)
        {
            // Updates are asked for with no minimum time or distance in this stub. The library
            // takes both from the default provider configuration's required time and distance
            // intervals.
            systemManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }

        if (!delivered)
        {
            final Location fallback = last;
            timeout = new Runnable()
            {
                @Override
                public void run()
                {
                    log("no location update in time");
                    if (!configuration.keepTracking()) stopUpdates();
                    if (fallback != null) onLocationChanged(fallback);
                    else onLocationFailed(FAIL_TIMEOUT);
                }
            };
            handler.postDelayed(timeout, wait);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION_PERMISSIONS) return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) getLocation();
        else
        {
            log("location permission denied");
            onLocationFailed(FAIL_PERMISSION_DENIED);
        }
    }

    @Override
    protected void onDestroy()
    {
        stopUpdates();
        super.onDestroy();
    }

    private void stopUpdates()
    {
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
        if (listener != null && systemManager != null) systemManager.removeUpdates(listener);
        listener = null;
    }

    private static void log(String message)
    {
        if (LocationManager.isLogEnabled()) Log.d(TAG, message);
    }
}
