/*
 * Home menu screen: each tile, when tapped, writes a tab and sub-tab index into the shared
 * MyStateManager and starts MainActivity. Before starting it, the tile copies this activity's
 * launch extras into the new intent. It then removes the notification_user_id and tagcode keys
 * from its own intent, so those two keys are passed on only once. When the Constants.HaveYorCode
 * feature is on, onCreate also fetches a barcode limit from Firebase Remote Config for the JitSDK,
 * and jumps straight to the content tab if the launch intent carries notification_user_id. Each
 * onResume asks the SDK for new notifications and shows their count on the content tile's badge.
 */
package com.gardalio.webtic2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldavel.jitsdk.CheckNotificationListener;
import com.peldavel.jitsdk.JitSDK;

import java.util.ArrayList;

/**
 * Shows the tile menu with its action bar hidden and asks for confirmation before the back key
 * closes it.
 */
public class HomeActivity extends AppCompatActivity {
    private ActionBar actionBar;
    /**
     * The application object must be a DataManager; otherwise this cast throws ClassCastException
     * during onCreate.
     */
    public DataManager dataManager;
    /**
     * Every tile listener writes the target tab and sub-tab here just before starting
     * MainActivity.
     */
    private MyStateManager stateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        //Refresh OptionsMenu
        invalidateOptionsMenu();

        //Set Portrait Orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Cambia il Status Bar Color
        if ((getResources().getColor(R.color.colorPrimary) == getResources().getColor(R.color.white_color) || Constants.ActionBarLight) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            //Change the state of status bar Icons to Black
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        if (Constants.DEBUG) if (getIntent().getExtras() != null) if (Constants.DEBUG) Log.d("HomeActivity", "ARGUMENTS: " + getIntent().getExtras());

        dataManager = ((DataManager)getApplication());
        stateManager = ((DataManager) getApplicationContext()).getStateManager();

        // getSupportActionBar returns null when the theme has no action bar, and the calls below
        // would then throw; the bar is fully styled but hidden at the end.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_logocinema);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setElevation(0);
        actionBar.hide();

        TextView FilmOggi = (TextView) findViewById(R.id.cihome_filmoggi_txt);
        // The label is replaced only when the layout text is not the plain Film string; newlines
        // become spaces so the text fits one line, e.g. "Film\ndi oggi" becomes "Film di oggi".
        if (!FilmOggi.getText().toString().equals(getString(R.string.Film))) FilmOggi.setText(getString(R.string.FilmDiOggi).replace("\n", " "));
        LinearLayout filmOggiLayout = (LinearLayout) findViewById(R.id.cihome_filmoggi);
        filmOggiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Today's films: tab 0, sub-tab 0.
                stateManager.setHomeTab(0);
                stateManager.setHomeSubTab(0);
                Intent i = new Intent(HomeActivity.this, MainActivity.class);
                // Extras are copied before the two keys are removed, so this launch still receives
                // them, while later taps forward only the remaining extras.
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }
                startActivity(i);
            }
        });

        TextView FilmCercaDalNome = (TextView) findViewById(R.id.cihome_tuttifilm_txt);
        FilmCercaDalNome.setText(getString(R.string.FilmsAZ).replace("\n", " "));
        LinearLayout tuttiFilmLayout = (LinearLayout) findViewById(R.id.cihome_tuttifilm);
        tuttiFilmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateManager.setHomeTab(0);
                // Same tab as today's films, but sub-tab 1 for the A–Z list.
                stateManager.setHomeSubTab(1);
                Intent i = new Intent(HomeActivity.this, MainActivity.class);
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }
                startActivity(i);
            }
        });

        TextView Programmazione = (TextView) findViewById(R.id.cihome_contenuti_txt);
        Programmazione.setText(getString(R.string.HomeTag).replace("\n", " "));
        LinearLayout contenutiLayout = (LinearLayout) findViewById(R.id.cihome_contenuti);
        contenutiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The content tab index shifts with the promo feature: 5 when HavePromo is set,
                // otherwise 4; -1 means no sub-tab.
                if (Constants.HavePromo) {
                    stateManager.setHomeTab(5);
                    stateManager.setHomeSubTab(-1);
                } else {
                    stateManager.setHomeTab(4);
                    stateManager.setHomeSubTab(-1);
                }
                Intent i = new Intent(HomeActivity.this, MainActivity.class);
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }
                // Only this tile adds the fromYorcodeToContenuti flag; the code tile below opens
                // the same tab without it.
                i.putExtra("fromYorcodeToContenuti", true);
                startActivity(i);
            }
        });

        TextView MyWebticTxt = (TextView) findViewById(R.id.cihome_preferiti_txt);
        // The layout text chooses the behaviour: if it already reads MyWebtic, the label is kept
        // and the tap opens tab 2; otherwise the label becomes Preferiti and the tap opens tab 1,
        // sub-tab 0.
        if (MyWebticTxt.getText().toString().equals(getString(R.string.MyWebtic))) {
            LinearLayout MyWebLayout = (LinearLayout) findViewById(R.id.cihome_preferiti);
            MyWebLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stateManager.setHomeTab(2);
                    stateManager.setHomeSubTab(0);
                    Intent i = new Intent(HomeActivity.this, MainActivity.class);
                    if (getIntent().getExtras() != null) {
                        i.putExtras(getIntent().getExtras());
                        getIntent().removeExtra("notification_user_id");
                        getIntent().removeExtra("tagcode");
                    }
                    startActivity(i);
                }
            });
        } else {
            MyWebticTxt.setText(getString(R.string.Preferiti).replace("\n", " "));
            LinearLayout MyWebLayout = (LinearLayout) findViewById(R.id.cihome_preferiti);
            MyWebLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares tab 1 with the cinema tile, which uses sub-tab 1 instead of 0.
                    stateManager.setHomeTab(1);
                    stateManager.setHomeSubTab(0);
                    Intent i = new Intent(HomeActivity.this, MainActivity.class);
                    if (getIntent().getExtras() != null) {
                        i.putExtras(getIntent().getExtras());
                        getIntent().removeExtra("notification_user_id");
                        getIntent().removeExtra("tagcode");
                    }
                    startActivity(i);
                }
            });
        }

        TextView Cinemas = (TextView) findViewById(R.id.cihome_cinema_txt);
        Cinemas.setText(getString(R.string.ScegliCinema2).replace("\n", " "));
        LinearLayout cinemasLayout = (LinearLayout) findViewById(R.id.cihome_cinema);
        cinemasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cinema choice: tab 1, sub-tab 1.
                stateManager.setHomeTab(1);
                stateManager.setHomeSubTab(1);
                Intent i = new Intent(HomeActivity.this, MainActivity.class);
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }
                startActivity(i);
            }
        });

        TextView Tickets = (TextView) findViewById(R.id.cihome_tickets_txt);
        Tickets.setText(getString(R.string.MyTickets).replace("\n", " "));
        LinearLayout ticketsLayout = (LinearLayout) findViewById(R.id.cihome_tickets);
        ticketsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tickets: tab 3, with no sub-tab.
                stateManager.setHomeTab(3);
                stateManager.setHomeSubTab(-1);
                Intent i = new Intent(HomeActivity.this, MainActivity.class);
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }
                startActivity(i);
            }
        });

        // This tile keeps its layout label and navigates exactly like the content tile, minus the
        // extra flag.
        LinearLayout myCodeLayout = (LinearLayout) findViewById(R.id.cihome_mycode);
        myCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constants.HavePromo) {
                    stateManager.setHomeTab(5);
                    stateManager.setHomeSubTab(-1);
                } else {
                    stateManager.setHomeTab(4);
                    stateManager.setHomeSubTab(-1);
                }
                Intent i = new Intent(HomeActivity.this, MainActivity.class);
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }
                startActivity(i);
            }
        });

        // The remote barcode limit and the notification jump happen only when the YorCode feature
        // is enabled.
        if (Constants.HaveYorCode) {
            final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // A minimum fetch interval of 0 asks for fresh values from the server on every
            // creation instead of reusing cached ones.
            mFirebaseRemoteConfig.fetch(0)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                mFirebaseRemoteConfig.activate();
                                try {
                                    // An empty value leaves the SDK limit unchanged; "25" sets a
                                    // limit of 25, while a non-numeric value throws in parseInt
                                    // and is swallowed, also leaving the limit unchanged.
                                    String LimitBarcodePerFirebase = mFirebaseRemoteConfig.getString("yorcode_limit_barcode");
                                    if (LimitBarcodePerFirebase != null && !LimitBarcodePerFirebase.isEmpty())
                                        JitSDK.getInstance(HomeActivity.this).setBarcodeLimit(Integer.parseInt(LimitBarcodePerFirebase));
                                    // Logs the raw fetched string, including an empty one, in
                                    // debug builds only.
                                    if (Constants.DEBUG)
                                        Log.d("HomeActivity", "LIMIT " + "BARCODE: " + LimitBarcodePerFirebase);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });

            // A launch from a notification skips the menu: it sets the content tab and starts
            // MainActivity at once, without a tap.
            if (getIntent().getExtras() != null)
                if (getIntent().getExtras().getString("notification_user_id") != null) {
                    if (Constants.HavePromo) {
                        stateManager.setHomeTab(5);
                        stateManager.setHomeSubTab(-1);
                    } else {
                        stateManager.setHomeTab(4);
                        stateManager.setHomeSubTab(-1);
                    }
                    Intent i = new Intent(HomeActivity.this, MainActivity.class);
                    // Removing the keys here stops the tiles from forwarding them again when the
                    // user later returns to this screen.
                    if (getIntent().getExtras() != null) {
                        i.putExtras(getIntent().getExtras());
                        //Elimino la chiave dal bundle
                        getIntent().removeExtra("notification_user_id");
                        getIntent().removeExtra("tagcode");
                    }
                    startActivity(i);
                }
        }

    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be dismissed by touching outside it; only the "Si" button, placed on
        // the negative slot, finishes the activity, and "No" just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ConfermaUscita)).setCancelable(
                false).setTitle(getString(R.string.Uscita))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                }).setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.DEBUG) if (getIntent().getExtras() != null) if (Constants.DEBUG) Log.d("HomeActivity", "ARGUMENTS onResume: " + getIntent().getExtras());

        if (Constants.HaveYorCode) {
            // Runs on every resume, so the badge is refreshed each time the user comes back to
            // this screen.
            JitSDK.getInstance(this).CheckNewNotification(new CheckNotificationListener() {
                @Override
                public void OnSuccess(final ArrayList<Double> result) {
                    if (Constants.DEBUG) Log.d("HomeActivity", "checkNotification NEW SHOWN: " + result.toString());

                    // The SDK callback is not assumed to be on the main thread, so view changes
                    // are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout Badge = findViewById(R.id.cihome_contenuti_badgeview);
                            TextView BadgeTxt = findViewById(R.id.cihome_contenuti_badgeview_txt);
                            // Only the list size matters; for example, three new entries show "3",
                            // and an empty list hides the badge.
                            if (result.size() > 0) {
                                Badge.setVisibility(View.VISIBLE);
                                BadgeTxt.setText(result.size() + "");
                            }
                            else Badge.setVisibility(View.GONE);
                        }
                    });

                }
            });
        }

    }

}
