// Stand-in for FirebaseAuth of com.google.firebase:firebase-auth, which no reachable registry serves.
// Sign-in is not rebuilt: nobody is ever signed in, and a listener hears that state when it is added.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth
{
    public interface AuthStateListener
    {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<AuthStateListener>();

    public static synchronized FirebaseAuth getInstance()
    {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser()
    {
        return null;
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener)
    {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener)
    {
        listeners.remove(listener);
    }
}
