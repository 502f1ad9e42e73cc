/*
 * Shows one root screen chosen from the launch intent's extras and keeps network listening tied to
 * the foreground. onCreate reads the "grid" flag. If it is true, it builds a privacy fragment
 * whose listener either relaunches JitHomeActivity with the same extras or closes this activity.
 * Otherwise it builds a home fragment with copied string extras. The single fragment goes into a
 * FragNavController in the jithome container, and both that controller and the network receiver
 * are handed to the JitSDK instance. onResume and onPause add and remove this activity as the
 * receiver's listener, so network callbacks only reach it while it is resumed.
 */
package com.peldavel.jitsdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.peldavel.jitsdk.fragments.JitHomeFragment;
import com.peldavel.jitsdk.fragments.JitNfcFragment;
import com.peldavel.jitsdk.fragments.JitPrivacyFragment;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.network.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * JitPrivacyActivity shows the privacy screen when started in grid mode,
 * otherwise the home fragment.
 */
public class JitPrivacyActivity extends AppCompatActivity implements NetworkChangeReceiver.NetworkStateReceiverListener {

    private static final String TAG = "JitPrivacyActivity";
    /**
     * Created in onCreate and shared with JitSDK. It is registered with the system only between
     * onResume and onPause, which keeps the register and unregister calls paired.
     */
    public NetworkChangeReceiver networkStateReceiver;
    /**
     * Set at the end of onCreate. onBackPressed and onNewIntent call it without a null check, so
     * they rely on onCreate having completed.
     */
    public FragNavController mNavController;
    /**
     * Root fragments for the nav controller. One fragment is added in either branch, and
     * switchTab(0) selects it.
     */
    private List<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jithome);

        // Logs only the extra keys, not their values, and only in debug builds.
        if (Constants.DEBUG) {
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Log.d(TAG, "Key: " + key);
                }
            }
        }

        // register network listener
        networkStateReceiver = new NetworkChangeReceiver(this);

        JitSDK jit = JitSDK.getInstance(this);

        jit.setNetworkStateReceiver(networkStateReceiver);

        this.fragments = new ArrayList<>(1);

        // Defaults to false when there are no extras or no "grid" key. For example, extras
        // {grid=true} take the privacy path, while an intent without extras shows the home
        // fragment.
        boolean grid = (getIntent().getExtras() != null && getIntent().getExtras().containsKey("grid") ? getIntent().getExtras().getBoolean("grid") : false);

        if (grid) {
            if (getIntent().getExtras() != null) {
                Bundle extras = new Bundle();
                // Left false when the key is absent. It is passed to the privacy fragment but not
                // forwarded to JitHomeActivity on success.
                Boolean isWebtic = false;
                if (getIntent().getExtras().containsKey("isWebtic")) {
                    isWebtic = getIntent().getExtras().getBoolean("isWebtic");
                }
                // Each optional extra becomes null when its key is missing. The success callback
                // later uses that null to decide whether to forward the value.
                String webticUser = (getIntent().getExtras().containsKey("webticUser") ? getIntent().getExtras().getString("webticUser") : null);
                String webticPassword = (getIntent().getExtras().containsKey("webticPassword") ? getIntent().getExtras().getString("webticPassword") : null);
                String webticFacebook = (getIntent().getExtras().containsKey("webticFacebook") ? getIntent().getExtras().getString("webticFacebook") : null);
                String webticGoogle = (getIntent().getExtras().containsKey("webticGoogle") ? getIntent().getExtras().getString("webticGoogle") : null);
                String companyId = (getIntent().getExtras().containsKey("companyId") ? getIntent().getExtras().getString("companyId") : null);
                String userNotification = (getIntent().getExtras().containsKey("userNotification") ? getIntent().getExtras().getString("userNotification") : null);
                String userNotificationBarcode = (getIntent().getExtras().containsKey("userNotificationBarcode") ? getIntent().getExtras().getString("userNotificationBarcode") : null);
                java.util.ArrayList<String> homeButtons = (getIntent().getExtras().containsKey("homeButtons") ? getIntent().getExtras().getStringArrayList("homeButtons") : null);
                Location coordinate = (getIntent().getExtras().containsKey("coordinate") ? (Location) getIntent().getExtras().getParcelable("coordinate") : null);

                // Anonymous inner classes can only capture final or effectively final locals, so
                // these copies are what the Runnable below reads.
                final String finWebticUser = webticUser;
                final String finWebticPassword = webticPassword;
                final String finFacebookToken = webticFacebook;
                final String finGoogleToken = webticGoogle;
                final String finCompanyId = companyId;
                final String finUserNotification = userNotification;
                final String finUserNotificationBarcode = userNotificationBarcode;
                final ArrayList<String> finHomeButtons = homeButtons;
                final Location finCoordinate = coordinate;
                final boolean finGrid = grid;

                // The fragment receives the company, the webtic credentials, the webtic flag and
                // the coordinate. The notification strings and home buttons are only held here so
                // they can be forwarded on success.
                JitPrivacyFragment jitPrivacyFragment = JitPrivacyFragment.newInstance(
                        companyId, isWebtic, webticUser, webticPassword, webticFacebook, webticGoogle, coordinate, new PrivacyListener() {

                            public void OnSuccess(String data) {
                                if (Constants.DEBUG) {
                                    Log.d(TAG, "onSuccess");
                                }

                                // The activity switch is posted with runOnUiThread, so it runs on
                                // the main thread from whichever thread invokes the callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only non-null values are put, so JitHomeActivity sees a
                                        // missing key rather than a null entry. "grid" is always
                                        // added and carries true on this path.
                                        Intent intent = new Intent(JitPrivacyActivity.this, JitHomeActivity.class);
                                        if (finWebticUser != null) {
                                            intent.putExtra("webticUser", finWebticUser);
                                        }
                                        if (finWebticPassword != null) {
                                            intent.putExtra("webticPassword", finWebticPassword);
                                        }
                                        if (finFacebookToken != null) {
                                            intent.putExtra("webticFacebook", finFacebookToken);
                                        }
                                        if (finGoogleToken != null) {
                                            intent.putExtra("webticGoogle", finGoogleToken);
                                        }
                                        if (finCompanyId != null) {
                                            intent.putExtra("companyId", finCompanyId);
                                        }
                                        if (finUserNotification != null) {
                                            intent.putExtra("userNotification", finUserNotification);
                                        }
                                        if (finUserNotificationBarcode != null) {
                                            intent.putExtra("userNotificationBarcode", finUserNotificationBarcode);
                                        }
                                        if (finHomeButtons != null) {
                                            intent.putExtra("homeButtons", finHomeButtons);
                                        }
                                        if (finCoordinate != null) {
                                            intent.putExtra("coordinate", finCoordinate);
                                        }
                                        intent.putExtra("grid", finGrid);

                                        // Finishing first removes this activity from the back
                                        // stack. Back from the home screen then does not return to
                                        // the privacy screen, and the startActivity call still
                                        // works because the activity is only marked to finish.
                                        finish();
                                        startActivity(intent);
                                    }
                                });
                            }

                            // On failure the activity just closes, and no home screen is launched.
                            public void OnFailure() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Constants.DEBUG) {
                                            Log.d(TAG, "onFailure");
                                        }

                                        finish();
                                    }
                                });
                            }
                        });

                this.fragments.add(jitPrivacyFragment);
            }
        } else {
            // The home path copies only the seven string extras into a fresh Bundle. homeButtons,
            // coordinate, isWebtic and grid are not passed to the fragment.
            JitHomeFragment jitHomeFragment = new JitHomeFragment();

            if (getIntent().getExtras() != null) {
                Bundle extras = new Bundle();
                if (getIntent().getExtras().containsKey("webticUser")) {
                    extras.putString("webticUser", getIntent().getExtras().getString("webticUser"));
                }
                if (getIntent().getExtras().containsKey("webticPassword")) {
                    extras.putString("webticPassword", getIntent().getExtras().getString("webticPassword"));
                }
                if (getIntent().getExtras().containsKey("webticFacebook")) {
                    extras.putString("webticFacebook", getIntent().getExtras().getString("webticFacebook"));
                }
                if (getIntent().getExtras().containsKey("webticGoogle")) {
                    extras.putString("webticGoogle", getIntent().getExtras().getString("webticGoogle"));
                }
                if (getIntent().getExtras().containsKey("companyId")) {
                    extras.putString("companyId", getIntent().getExtras().getString("companyId"));
                }
                if (getIntent().getExtras().containsKey("userNotification")) {
                    extras.putString("userNotification", getIntent().getExtras().getString("userNotification"));
                }
                if (getIntent().getExtras().containsKey("userNotificationBarcode")) {
                    extras.putString("userNotificationBarcode", getIntent().getExtras().getString("userNotificationBarcode"));
                }

                // Arguments are set only when the intent had extras. Otherwise the fragment has no
                // arguments bundle at all.
                jitHomeFragment.setArguments(extras);
            }

            this.fragments.add(jitHomeFragment);
        }

        // 4097: fragment open transition
        mNavController = new FragNavController(savedInstanceState, getSupportFragmentManager(), R.id.jithome_container, this.fragments, 4097);
        // Shows the root fragment at index 0, the only one in the list.
        mNavController.switchTab(0);

        // Gives JitSDK the same controller, so navigation it triggers uses this activity's
        // fragment stack.
        jit.setFragmentNavigation(mNavController);
    }

    /**
     * Both network callbacks from NetworkChangeReceiver only log, and only in debug builds.
     */
    public void onNetworkAvailable() {
        if (Constants.DEBUG) {
            Log.d("MAIN", "onNetworkAvailable");
        }
    }

    public void onNetworkUnavailable() {
        if (Constants.DEBUG) {
            Log.d("MAIN", "onNetworkUnavailable");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pops while the stack holds more than the root. For example, with root plus one pushed
     * screen, back returns to the root, and a second back finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // either close activity or pop to previous fragment
        if (mNavController.getCurrentStack().size() > 1) {
            // do fragment pop stuff
            mNavController.pop();
        } else {
            finish();
        }
    }

    /**
     * onNewIntent is used to get the NFC tag data when in the foreground
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent);

        if (Constants.DEBUG) {
            Log.d(TAG, "NEW INTENT!!!!");
        }

        // Grab the fragment we are currently on
        Stack<Fragment> frag = mNavController.getCurrentStack();

        // The top fragment is the last stack element. An empty stack makes get(size - 1) throw,
        // which the catch below logs instead of crashing.
        if (frag != null) {
            try {
                Fragment currentFragment = frag.get(frag.size() - 1);

                String name = currentFragment.getClass().getSimpleName();

                // Matches by simple class name, so a subclass of JitNfcFragment with a different
                // name would not receive the intent.
                if (name.equals("JitNfcFragment")) {
                    ((JitNfcFragment) currentFragment).resolveIntent(intent);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the listener and unregisters the receiver, mirroring onResume. This keeps
        // registrations from piling up across pause and resume cycles.
        if (networkStateReceiver != null) {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // register network listener
        if (networkStateReceiver != null) {
            // The listener is added before registering so the forced check below reports to this
            // activity.
            networkStateReceiver.addListener(this);
            this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            //must manually check and fire first if is available
            networkStateReceiver.checkStateChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
