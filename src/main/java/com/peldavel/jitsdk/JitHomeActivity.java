package com.peldavel.jitsdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.peldavel.jitsdk.fragments.JitHomeFragment;
import com.peldavel.jitsdk.fragments.JitHomeGridFragment;
import com.peldavel.jitsdk.fragments.JitNfcFragment;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.network.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * JitHomeActivity hosts the SDK home: the grid home when started with grid=true, otherwise the buttons home.
 * The intent extras (companyId, webtic credentials, userNotification, homeButtons, coordinate) are the home's arguments.
 */
public class JitHomeActivity extends AppCompatActivity implements NetworkChangeReceiver.NetworkStateReceiverListener {

    private static final String TAG = "JitHomeActivity";
    public NetworkChangeReceiver networkStateReceiver;
    public FragNavController mNavController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jithome);

        networkStateReceiver = new NetworkChangeReceiver(this);

        JitSDK jit = JitSDK.getInstance(this);
        jit.setNetworkStateReceiver(networkStateReceiver);

        Bundle extras = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        if (Constants.DEBUG) Log.d(TAG, "ARGUMENTS: " + extras.keySet());

        Fragment home = createRootFragment(extras);
        home.setArguments(extras);

        List<Fragment> fragments = new ArrayList<>(1);
        fragments.add(home);

        // 4097: fragment open transition
        mNavController = new FragNavController(savedInstanceState, getSupportFragmentManager(), R.id.jithome_container, fragments, 4097);
        mNavController.switchTab(0);

        jit.setFragmentNavigation(mNavController);
    }

    protected Fragment createRootFragment(Bundle extras) {
        return extras.getBoolean("grid", false) ? new JitHomeGridFragment() : new JitHomeFragment();
    }

    public void onNetworkAvailable() {
        if (Constants.DEBUG) Log.d(TAG, "onNetworkAvailable");
    }

    public void onNetworkUnavailable() {
        if (Constants.DEBUG) Log.d(TAG, "onNetworkUnavailable");
    }

    @Override
    public void onBackPressed() {
        // either close activity or pop to previous fragment
        if (mNavController.getCurrentStack().size() > 1) {
            mNavController.pop();
        } else {
            finish();
        }
    }

    /**
     * onNewIntent gets the NFC tag data while the NFC screen is in the foreground
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Stack<Fragment> stack = mNavController.getCurrentStack();
        if (stack != null && !stack.isEmpty() && stack.peek() instanceof JitNfcFragment) {
            ((JitNfcFragment) stack.peek()).resolveIntent(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // register network listener, then fire the current state
        networkStateReceiver.addListener(this);
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkStateReceiver.checkStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        networkStateReceiver.removeListener(this);
        unregisterReceiver(networkStateReceiver);
    }
}
