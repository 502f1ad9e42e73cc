// Stand-in for FirebaseRemoteConfig of com.google.firebase:firebase-config, which no reachable registry
// serves. There is no config server: fetch completes at once with nothing new, and the config holds no
// values until setDefaultsAsync (a test) puts some in. getString gives "" for a key it does not hold.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<String, String>();

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds)
    {
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing new becomes active. */
    public Task<Boolean> activate()
    {
        return Tasks.forResult(false);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults)
    {
        synchronized (values)
        {
            for (Map.Entry<String, Object> e : defaults.entrySet()) values.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }

    public String getString(String key)
    {
        synchronized (values)
        {
            String value = values.get(key);
            return value != null ? value : "";
        }
    }
}
