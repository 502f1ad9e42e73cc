/*
 * Tracks whether the device has a connected network and tells registered listeners when that
 * changes. Each broadcast it receives triggers checkStateChanged, which reads the state through
 * ConnectivityManager. Listeners are called only when the state differs from the last value seen,
 * and the first check always notifies them.
 */
package com.peldavel.jitsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Connectivity receiver (registered for CONNECTIVITY_ACTION by its activity): tells its listeners
 * when the network comes and goes; isConnected() reads the current state.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    private final Context context;
    private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();
    /**
     * Null until the first check, which makes that check notify whatever the state is.
     */
    private Boolean connected;

    public NetworkChangeReceiver(Context context) {
        // The application context is kept, so the receiver does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkStateChanged();
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the network state and notifies the listeners when it changed (or was never read).
     */
    public void checkStateChanged() {
        boolean now = isConnected();
        if (connected != null && connected == now) {
            return;
        }
        connected = now;
        // Loops over a copy, so a listener may add or remove listeners while it is being notified.
        for (NetworkStateReceiverListener listener : new HashSet<>(listeners)) {
            if (now) {
                listener.onNetworkAvailable();
            } else {
                listener.onNetworkUnavailable();
            }
        }
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
