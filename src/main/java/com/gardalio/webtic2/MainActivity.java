/*
 * Hosts the app's bottom-tab screen and ties together sign-in, location, ads and push handling.
 * onCreate sets things up in order: the optional push-token and network hookup, the optional
 * interstitial, the action bar, and then initView builds the tabs. Deep links and pushes select a
 * tab only after that, because setCurrentTab needs the tabs to exist. Shared state lives in the
 * MyStateManager taken from the application object. It holds the mobile ad pages fetched here, the
 * current location and any pending push data. Results of activities started from here come back
 * through onActivityResult, which routes them by request code.
 */
package com.gardalio.webtic2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.CinemaContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.FilmContainerFragment;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.PromoContainerFragment;
import com.gardalio.helper.TicketsContainerFragment;
import com.gardalio.helper.WebticContainerFragment;
import com.gardalio.helper.YorCodeContainerFragment;
import com.gardalio.helper.api.APIMobileADVPage;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dradalor.airbi.ABEngine;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.network.NetworkChangeReceiver;
import com.sanojpunchihewa.updatemanager.UpdateManager;
import com.thefinestartist.finestwebview.FinestWebView;
import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.base.LocationBaseActivity;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.GooglePlayServicesConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.configuration.PermissionConfiguration;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends LocationBaseActivity so that getLocation, getLocationConfiguration and the onLocation
 * callbacks work together. It also listens for network changes through a NetworkChangeReceiver
 * that is created only when HaveYorCode is set.
 */
public class MainActivity  extends LocationBaseActivity implements NetworkChangeReceiver.NetworkStateReceiverListener
{

    /**
     * Public so other code holding this activity can switch tabs; tab indexes follow the addTab
     * order in initView.
     */
    public FragmentTabHost mTabHost;

    private ActionBar actionBar;

    //Tab identifiers
    private final static String TAG_1 = "tab1";
    /**
     * Each tag also becomes the fragment tag under FragmentTabHost, which is how onBackPressed
     * finds the active container fragment.
     */
    private final static String TAG_2 = "tab2";
    private final static String TAG_3 = "tab3";
    private final static String TAG_4 = "tab4";
    private final static String TAG_5 = "tab5";
    private final static String TAG_6 = "tab6";

    private static final String TAG = "MainActivity";
	
	// STACK MANAGER
	private MyStateManager stateManager;
	
	/**
	 * The Application object itself cast to DataManager; the cast throws if the application class
	 * is anything else.
	 */
	public DataManager dataManager;
	
	/**
	 * Shared by loginFacebook and onActivityResult: Facebook login results only reach the
	 * registered callback when onActivityResult forwards them here.
	 */
	private CallbackManager callbackManager;

	/**
	 * Set by loginGoogle and read when the RC_SIGN_IN result arrives; it is not cleared after use,
	 * so each result goes to the most recent caller.
	 */
	private LoginFragment.GoogleLoginCallback googleAccediCallback;

	public LoginManager loginManager;
	
	public FirebaseAuth mAuth;
    /**
     * Added in onStart and removed in onStop, so it only runs while the activity is started; it
     * only logs.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
	/**
	 * Built in onCreate with the Google Sign-In API; loginGoogle needs it to create the sign-in
	 * intent.
	 */
	public GoogleApiClient mGoogleApiClient;
	
	public NetworkChangeReceiver networkStateReceiver;
	
	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Null when no ad is pending: the listener clears it after a failed load or after the ad
	 * closes.
	 */
	private InterstitialAd mInterstitialAd;
	
	/**
	 * Stays null if building it in onCreate throws; onResume catches the resulting exception.
	 */
	UpdateManager mUpdateManager;

	public OACFragment promoFragment;

	private FilmContainerFragment container;
	
	/**
	 * Order matters here: the state manager must be read before the interstitial check,
	 * setContentView must come before initView looks up the tab host, and the tabs must exist
	 * before the deep-link code calls setCurrentTab.
	 */
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Constants.DEBUG) Log.d(TAG,"onCreate");

        // Dark status-bar icons are used when the primary color equals white or ActionBarLight is
        // set, so icons stay visible on a light bar; the flag exists only from API 23.
        if(getResources().getColor(R.color.colorPrimary) == getResources().getColor(R.color.white_color) || Constants.ActionBarLight)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				View decorView = getWindow().getDecorView();
				// OR-ing keeps whatever visibility flags the decor view already has.
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		
		if(Constants.DEBUG && getIntent().getExtras() != null)
		{
			if (Constants.DEBUG) Log.d(TAG,"ARGUMENTS: " + getIntent().getExtras());
		
		}

        //STACK MANAGER
		dataManager = (DataManager) getApplication();
		stateManager = ((DataManager) getApplicationContext()).getStateManager();
		
		if (Constants.HaveYorCode)
		{
			// The receiver gets this activity as its listener, which is why onNetworkAvailable and
			// onNetworkUnavailable are implemented; JitSDK is handed the same receiver.
			networkStateReceiver = new NetworkChangeReceiver(this);

			// tell the context of NetworkChangeReceiver
			JitSDK.getInstance(this).setNetworkStateReceiver(networkStateReceiver);
		}
	
		// The token arrives asynchronously. The listener is scoped to this activity, so it is
		// dropped if the activity stops before the token is ready.
		if(Constants.HaveYorCode)
		{
			//firebase sdk token instance
			FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener( MainActivity.this, new OnSuccessListener<InstanceIdResult>() 
				{
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) 
					{
						String mToken = instanceIdResult.getToken();
						if (Constants.DEBUG) Log.d(TAG,"NEWTOKEN: " + mToken);

						// register the token to JIT
						JitSDK.getInstance(MainActivity.this).setFirebaseToken( mToken );
					}
				});
		}

        setContentView(R.layout.activity_main);
		
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		// The loaded flag lives in the state manager, not in this activity, so the interstitial is
		// requested at most once while that state lives, even if the activity is recreated. It is
		// set right after loadAd, before the load succeeds or fails.
		if(Constants.HaveInterstitial && !stateManager.getInterstitialLoaded())
		{
			// Create the InterstitialAd and set the adUnitId.
			mInterstitialAd = new InterstitialAd(this);

			// Defined in res/values/strings.xml
			mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
			mInterstitialAd.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					// Code to be executed when an ad request fails.
					super.onAdFailedToLoad(errorCode);
					if (Constants.DEBUG) Log.d("INTERSTITIAL","onAdFailedToLoad " + errorCode + " - " + mInterstitialAd.getMediationAdapterClassName());
					// Clearing the listener and the field marks that no ad is pending.
					mInterstitialAd.setAdListener(null);
					mInterstitialAd = null;
				}

				@Override
				public void onAdLoaded()
				{
					// Code to be executed when an ad finishes loading.
					super.onAdLoaded();
					// The ad is shown as soon as it finishes loading, with no user action in
					// between.
					if(mInterstitialAd.isLoaded())
					{
						mInterstitialAd.show();
					}
					if (Constants.DEBUG) Log.d("INTERSTITIAL","onAdLoaded");

				}

				@Override
				public void onAdClosed()
				{
					// Code to be executed when the interstitial ad is closed.
					super.onAdClosed();
					if (Constants.DEBUG) Log.d("INTERSTITIAL","onAdClosed");
					mInterstitialAd.setAdListener(null);
					mInterstitialAd = null;
				}
			});

			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			// Begin loading your interstitial.
			mInterstitialAd.loadAd(adRequest);

			stateManager.setInterstitialiLoaded(true);
		}
		
		// getSupportActionBar is used without a null check, so the theme must supply an action
		// bar.
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_logocinema); // load your own layout
		// A fixed light grey is used here regardless of the theme colors.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent))) ;
        actionBar.setElevation(0);

        //TAB VIEW
		initView();

		Intent intent = getIntent();
		Uri data = intent.getData();
		Bundle remote = intent.getExtras();
		if(data != null)
		{
			 String buffer[] = data.toString().split("/");
			 int size = buffer.length;
			 // Links with fewer than four parts, so with no id segment, leave the start tab
			 // unchanged.
			 if(size > 3)
			 {
				 // The target chooses the tab: cinema selects index 1 (Cinema); film and
				 // schedafilm select index 0 (Film) and differ only in which static flag is set.
				 // An empty id segment is ignored.
				 if(buffer[2].equals("cinema") && !buffer[3].equals(""))
				 {
					 MyStateManager.showCinema = true;
					 MyStateManager.showCinemaId = buffer[3].replace("_", " ");
					 mTabHost.setCurrentTab(1);
				 }
				 else if(buffer[2].equals("film") && !buffer[3].equals(""))
				 {
					 MyStateManager.showFilm = true;
					 MyStateManager.showFilmId = buffer[3].replace("_", " ");
					 mTabHost.setCurrentTab(0);
				 }
                 else if(buffer[2].equals("schedafilm") && !buffer[3].equals(""))
				 {
					 MyStateManager.showSchedaFilm = true;
					 MyStateManager.showFilmId = buffer[3].replace("_", " ");
					 mTabHost.setCurrentTab(0);
				 }
			 }

		}

        // A push may carry launchUrl; only values that isWebUrl accepts as http or https open in
        // the in-app browser, and all others are ignored.
        if(remote != null && (remote.containsKey("launchUrl") && remote.getString("launchUrl") != null))
        {
            String launchUrl = remote.getString("launchUrl");
            if(isWebUrl(launchUrl))
            {
                new FinestWebView.Builder(this).show(launchUrl);
            }
        }
		
		AppLinkData.fetchDeferredAppLinkData(this,
			new AppLinkData.CompletionHandler()
		{
			@Override
			public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) 
			{
			}
		});
		
		// Skipped when SingleCinema is set. getLocation follows getLocationConfiguration and
		// reports through onLocationChanged or onLocationFailed. Any exception is logged so that
		// startup continues.
		if(!Constants.SingleCinema)
		{
			try {
				LocationManager.enableLog(Constants.DEBUG);
				getLocation();
			}
			catch(Exception e)
			{
				Log.e(TAG, e.toString());
			}
		}
		
		// Initialize Facebook Login
        callbackManager = CallbackManager.Factory.create();
		loginManager = LoginManager.getInstance();
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
		
		mAuthListener = new FirebaseAuth.AuthStateListener()
		{
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
			{
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null)
				{
                    // User is signed in
                    if (Constants.DEBUG) Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                }
				else
				{
                    // User is signed out
                    if (Constants.DEBUG) Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
		
		// Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
				.requestId()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
				
		// When coarse location is not granted, it is requested with code 11 and ABEngine is
		// started from onRequestPermissionsResult; when it is already granted, ABEngine starts
		// here. On both paths the WiFi service starts only if init() returns 0.
		if(Constants.Caligoo)
		{
			int hasLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			
			List<String> permissions = new ArrayList<String>();
			
			if(hasLocationPermission != PackageManager.PERMISSION_GRANTED)
			{
              permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
			
			if (!permissions.isEmpty())
			{
              ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]), 11);
			}
			else
			{
				if(ABEngine.getInstance(this).init() == 0)
				{
					ABEngine.getInstance(this).startABWiFiService(stateManager.GetUdid(this),null);
				}
			}	  
		
		}

        // Fetches the ad pages asynchronously. Until the success callback stores them,
        // showMobilePage finds nothing and returns. An error leaves whatever pages were stored
        // before.
        new APIMobileADVPage(MainActivity.this, new APIMobileADVPage.APIMobileADVPageCallback()
		{
			@Override
			public void onAPIMobileADVPageOk(JSONObject jsonObject)
			{
				stateManager.setMobileAdvPages(jsonObject);
			}
			@Override
			public void onAPIMobileADVPageError(String errorMsg) {}
		}).getPages();

		try
		{
			// Only configures the manager; the update check itself is started in onResume.
			mUpdateManager = UpdateManager.Builder(this).mode(UpdateManager.IMMEDIATE);
            mUpdateManager.addUpdateInfoListener(new UpdateManager.UpdateInfoListener() {
                @Override
                public void onReceiveVersionCode(int code) {
                }

                @Override
                public void onReceiveStalenessDays(int days) {
                }
            });

        }catch (Exception e){}

        // Zero install days and zero launches remove those thresholds, leaving a reminder interval
        // of 2; monitor() records this launch.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(0)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener()
                {
                    @Override
                    public void onClickButton(int which)
                    {

                    }
                })
                .monitor();
    }
	
	/**
	 * Builds the tabs in a fixed order: Film 0, Cinema 1, MyWebtic 2, Tickets 3, then Promo at 4
	 * when HavePromo is set, then YorCode at 5, or at 4 without Promo. It then picks the starting
	 * tab. setup must run before addTab, and each tab's container fragment is placed in
	 * R.id.realtabcontent.
	 */
	private void initView()
	{
        if (Constants.DEBUG) Log.d("MAINACTIVITY","INITVIEW");

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);

        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(getResources().getDrawable(R.drawable.btn_row));
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String s)
            {

            }
        });

        mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_film_selector), R.string.Film)),
                FilmContainerFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_cinema_selector), R.string.Cinema)),
                CinemaContainerFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_webtic_selector), R.string.MyWebtic)),
                WebticContainerFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_4).setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_tickets_selector), R.string.TabBiglietti)),
                TicketsContainerFragment.class, null);

        if(Constants.HavePromo)
        {
            mTabHost.addTab(mTabHost.newTabSpec(TAG_5).setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_promo_selector), R.string.TabNews)),
                    PromoContainerFragment.class, null);
        }

        if(Constants.HaveYorCode)
        {
			// fromYorcodeToContenuti is copied from the launch intent into the YorCode tab's
			// arguments only when the extras contain it.
			Bundle args = new Bundle();

			if(getIntent().getExtras() != null)
			{
				if (getIntent().getExtras().containsKey("fromYorcodeToContenuti"))
				{
                    args.putBoolean("fromYorcodeToContenuti", getIntent().getExtras().getBoolean("fromYorcodeToContenuti"));
                }
			}

			mTabHost.addTab(mTabHost.newTabSpec(TAG_6).setIndicator(createTabIndicator(getResources().getDrawable(R.drawable.bottombar_yorcode_selector), R.string.TabMyCode)),
					YorCodeContainerFragment.class, args);

        }

		// A launch carrying notification_user_id goes through showPushId instead of the normal
		// start tab; tagcode is optional and passes as null when absent.
		if(Constants.HaveYorCode && getIntent().getExtras() != null && getIntent().getExtras().getString("notification_user_id") != null)
		{
			String barcode = getIntent().getExtras().getString("tagcode", null);
			
			showPushId(getIntent().getExtras().getString("notification_user_id"), barcode);

			getIntent().getExtras().remove("notification_user_id");
			getIntent().getExtras().remove("tagcode");

        }
		else
		{
			// With HaveHome set, a stored home tab index above -1 wins. Otherwise StartCinema
			// selects tab 1, and with neither the host stays on its first tab, Film.
			if(Constants.HaveHome && stateManager.getHomeTab() > - 1)
			{
				mTabHost.setCurrentTab(stateManager.getHomeTab());
			}
			else
			{
				if(Constants.StartCinema)
				{
					mTabHost.setCurrentTab(1);
				}
			}
		}

	}
	
	/**
	 * Restores the primary status-bar color on API 21 and later, where setStatusBarColor exists
	 * and requires FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. With HaveHome set, it also finishes this
	 * activity.
	 */
	public void showHome()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
            Window window = getWindow();
            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
	   		window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
	
        }
		
		if(Constants.HaveHome)
		{
			finish();
		}

	}

	/**
	 * Hides the tab strip and action bar together; showTabs and onBackPressed bring both back.
	 */
	public void hideTabs()
	{
		mTabHost.getTabWidget().setVisibility(View.GONE);
		if(actionBar != null)
		{
			actionBar.hide();
		}	
	}
	
	public void showTabs()
	{
		mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		if(actionBar != null)
		{
			actionBar.show();
		}
	}

	private static boolean isWebUrl(String url)
	{
		String scheme = Uri.parse(url.trim()).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	/**
	 * Inflated with attachToRoot false because addTab attaches the indicator itself; label is a
	 * string resource id.
	 */
	private View createTabIndicator(Drawable resource, int label)
	{				
		LayoutInflater inflater = LayoutInflater.from(this);
		View tabView = inflater.inflate(R.layout.tabmain_indicator,mTabHost.getTabWidget(), false);
		ImageView imageView = (ImageView) tabView.findViewById(R.id.bottomBar_img);
		imageView.setImageDrawable(resource);
		((TextView) tabView.findViewById(R.id.bottomBar_txt)).setText(label);
		return tabView;
	}

	/**
	 * Registers the callback on the shared LoginManager, then starts login asking only for the
	 * email permission. The outcome arrives through onActivityResult and callbackManager; a cancel
	 * is reported as the error text "cancel".
	 */
	public void loginFacebook(final LoginFragment.FBLoginCallback fbAccediCallback)
	{
		loginManager.registerCallback(callbackManager,
			new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
				{
					Log.i("FacebookCallback", "onSuccess");
					fbAccediCallback.onFBLoginOk(loginResult);
				}
				@Override
				public void onCancel()
				{
					Log.i("FacebookCallback", "onCancel");
					fbAccediCallback.onFBLoginError("cancel");
				}
				@Override
				public void onError(FacebookException exception)
				{
					Log.i("FacebookCallback", "Exception: " + exception.toString());
					fbAccediCallback.onFBLoginError(exception.getLocalizedMessage());
				}
			});

		loginManager.logInWithReadPermissions(this, Arrays.asList("email"));
	}

	/**
	 * Stores the callback for onActivityResult, then launches the Google sign-in screen with
	 * request code RC_SIGN_IN.
	 */
	public void loginGoogle(LoginFragment.GoogleLoginCallback googleAccediCallback)
	{
		this.googleAccediCallback = googleAccediCallback;
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * Stores a push's user id and tag code in the state manager and, with HaveYorCode set,
	 * switches to the YorCode tab after 200 ms. It returns when both values are null. It also does
	 * nothing while a notification id is already stored, so a later push is ignored until that
	 * value is cleared.
	 */
	public void showPushId(String userNotification, String userNotificationTagCode)
	{
		if(userNotification == null && userNotificationTagCode == null)
		{
			return;
		}

		if(stateManager.getUserNotification() == null)
		{
			if (Constants.DEBUG) Log.d(TAG,"PUSH RICEVUTA ID: " + userNotification + " - tagcode: " + userNotificationTagCode);
		
			stateManager.setUserNotification( userNotification );
			stateManager.setUserNotificationBarcode( userNotificationTagCode );

			if(Constants.HaveYorCode)
			{
				// The switch is posted with a 200 ms delay instead of running inline, and
				// runOnUiThread keeps the tab change on the main thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The first switch selects Cinema or Film, then the second moves
								// to the YorCode tab. That tab is index 5 when the Promo tab
								// exists and 4 otherwise, following the addTab order in initView.
								if(Constants.StartCinema)
								{
									mTabHost.setCurrentTab(1);		
								}
								else
								{
									mTabHost.setCurrentTab(0);										
								}
								
								if(Constants.HavePromo)
								{
									mTabHost.setCurrentTab(5);			
								}
								else
								{
									mTabHost.setCurrentTab(4);			
								}
							
							}
						});
					}
				}, 200);
			}
		
		}
	
	}
	
	/**
	 * Opens the ad page stored under the key page. The page content is Base64 text taken from
	 * html, or from url when html is empty, and is decoded as UTF-8. Single-line content is
	 * treated as a URL: it opens as a trailer when DataManager extracts a YouTube id, otherwise in
	 * WebActivity. Content containing a line break goes to WebActivity as html.
	 */
	public void showMobilePage(String page)
	{
		if (Constants.DEBUG) Log.d("showMobilePage", "page: " + page);

		String finUrl = "";
		String url = "";
		boolean isUrl = false;
		boolean isYU = false;
		try
		{
			if(stateManager.getMobileAdvPages() != null)
			{
				if(stateManager.getMobileAdvPages().getJSONObject(page) != null)
				{
					// getString throws JSONException when a key is absent, so both html and url
					// must exist. The exception leaves finUrl empty and the method then returns.
					if((stateManager.getMobileAdvPages().getJSONObject(page).getString("html") != null && !stateManager.getMobileAdvPages().getJSONObject(page).getString("html").equals("")) || (stateManager.getMobileAdvPages().getJSONObject(page).getString("url") != null && !stateManager.getMobileAdvPages().getJSONObject(page).getString("url").equals("")))
					{
						if(stateManager.getMobileAdvPages().getJSONObject(page).getString("html") != null && !stateManager.getMobileAdvPages().getJSONObject(page).getString("html").equals(""))
						{
							url = stateManager.getMobileAdvPages().getJSONObject(page).getString("html");
						}
						else
						{
							url = stateManager.getMobileAdvPages().getJSONObject(page).getString("url");
						}

						if(url.equals(""))
						{
							return;
						}

						// if decoding fails the raw content is used
						finUrl = url;
						byte[] data = Base64.decode(url, Base64.DEFAULT);
						finUrl = new String(data, "UTF-8");
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Whitespace-only content also counts as empty, so nothing opens.
		if(finUrl.trim().equals(""))
		{
			return;
		}

		if (Constants.DEBUG) Log.d("showMobilePage", "content: " + finUrl);

		if(finUrl.split("\n").length > 1)
		{
			isUrl = false;
		}
		else
		{
			isUrl = true;
			String id = DataManager.getYouTubeId(finUrl);

            // Only a non-empty id switches to the trailer path.
            if (!(id == null || id.equals("")))
            {
				isYU = true;
            }
		}
		try
		{
			if(isYU)
			{
				String id = DataManager.getYouTubeId(finUrl);
				Intent intent = new Intent(MainActivity.this, TrailerActivity.class);
				intent.putExtra("url", id);
				intent.putExtra("type", "youtube");
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, WebActivity.class);
				if(!isUrl)
				{
					intent.putExtra("html",finUrl);
				}
				else
				{
					intent.putExtra("url", finUrl);
				}
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			if (Constants.DEBUG) Log.e("MainActivity", e.getLocalizedMessage());
		}
	
	}

	/**
	 * Handles the local "PushData" broadcasts registered in onStart. Extras are read without a
	 * null check, so senders must attach them; a missing tagcode passes null to showPushId.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get extra data included in the Intent
			if (Constants.DEBUG) Log.d("MAINACTIVITY_",intent.getExtras().toString());

			if(intent.getExtras().getString("notification_user_id") != null)
			{
				String barcode = intent.getExtras().getString("tagcode", null);
				showPushId(intent.getExtras().getString("notification_user_id"), barcode);

            }
        }
	};

	/**
	 * Requests a single fix (keepTracking false) for fine location, using the gpsrational text as
	 * the rationale. Play Services is tried first without prompting to install it and waits 5000
	 * ms before falling back to the default providers. Those providers accept accuracy 5.0 and get
	 * two wait periods, 10000 ms and 5000 ms, keyed by the first argument.
	 */
	@Override
	public LocationConfiguration getLocationConfiguration()
	{
		return new LocationConfiguration.Builder()
			.keepTracking(false)//location request
			.askForPermission(new PermissionConfiguration.Builder()
			.rationaleMessage(getString(R.string.gpsrational))
			.requiredPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
			.build())
			.useGooglePlayServices(new GooglePlayServicesConfiguration.Builder()
			.fallbackToDefault(true)
			.askForGooglePlayServices(false)
			.setWaitPeriod(5 * 1000)
			.build())
			.useDefaultProviders(new DefaultProviderConfiguration.Builder()
			.acceptableAccuracy(5.0f)
			.gpsMessage(getString(R.string.gpsmessage))
			.setWaitPeriod(2, 10 * 1000)
			.setWaitPeriod(3, 5 * 1000)
			.build())
			.build();
	}

	@Override
	public void onLocationFailed(int type)
	{
		// Do something about the failure, you may want to send a user back home
		// or alert your user with a Toast message, show a Dialog etc.
	}

	/**
	 * The fix is stored as the current coordinates in the state manager.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		// New location has now been determined
		stateManager.setCoordCur(location);
	}
	
	/**
	 * Code 11 is the coarse-location request made in onCreate. ABEngine init is attempted once the
	 * dialog closes, and the WiFi service starts when init returns 0. Other codes go to
	 * LocationBaseActivity.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 11:
                if(ABEngine.getInstance(MainActivity.this).init() == 0)
                {
                    ABEngine.getInstance(MainActivity.this).startABWiFiService(stateManager.GetUdid(MainActivity.this),null);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
  
	/**
	 * Restores the bars hidden by hideTabs, then asks the current tab's container fragment to pop
	 * its own stack. When nothing is popped, HaveHome closes the activity directly. Otherwise a
	 * non-cancelable dialog confirms the exit: the Si button finishes and No only dismisses. Any
	 * exception after the bars are restored is ignored.
	 */
	@Override
    public void onBackPressed()
	{
    	
		if(!actionBar.isShowing())
		{		
			actionBar.show();
		}
		
		if(mTabHost.getTabWidget().getVisibility() != View.VISIBLE)
		{
			mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
  
		try
		{
			// Find the tag of the current tab and get its container fragment
			String currentTabTag = mTabHost.getCurrentTabTag();
			// The tab tag doubles as the fragment tag, so this finds the container added in
			// initView; the cast requires every tab container to extend BaseContainerFragment.
			BaseContainerFragment currentFragment = (BaseContainerFragment)getSupportFragmentManager().findFragmentByTag(currentTabTag);
			if(!currentFragment.popFragment())
			{
				if(Constants.HaveHome)
				{
					finish();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.ConfermaUscita))
				   .setCancelable(false)
				   .setTitle(getString(R.string.Uscita))
				   .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
								dialog.cancel();
								finish();
						}
					})
					.setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
								dialog.cancel();
					   }});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
		catch(Exception e)
		{
		
		}
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // When the custom action-bar title shows the Acquista or Borsellino string, the item goes
        // straight to the superclass, so the home button skips onBackPressed there.
        if(actionBar != null && actionBar.getCustomView() != null)
		{
            TextView view = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			if(view != null)
			{
                if(view.getText().equals(getString(R.string.Acquista)) || view.getText().equals(getString(R.string.Borsellino)))
				{
				    return super.onOptionsItemSelected(item);
			    }
		    }
	    }
		
		switch (item.getItemId())
		{
			case android.R.id.home:
		        onBackPressed(); 
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
	    }
    }

	/**
	 * Activates Facebook app-event logging and starts the immediate update check on every resume.
	 * The try covers an update manager left null by onCreate.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		AppEventsLogger.activateApp(getApplication());

		try
		{
			mUpdateManager.mode(UpdateManager.IMMEDIATE).start();
		}
		catch (Exception e){}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
    /**
     * Paired with onStop: the auth listener and the PushData receiver are added here and removed
     * there, so broadcast pushes are handled only while the activity is started.
     */
    @Override
    public void onStart()
	{
        super.onStart();
        if (mAuth != null)
		{
            mAuth.addAuthStateListener(mAuthListener);
        }
		
		if(Constants.HaveYorCode)
		{
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("PushData"));			
		}
		
		
	}
    @Override
    public void onStop()
	{
        super.onStop();
        if (mAuthListener != null)
		{
            mAuth.removeAuthStateListener(mAuthListener);
        }
		
		if(Constants.HaveYorCode)
		{	
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);		
		}
    }
	/**
	 * Request code used by loginGoogle for the sign-in activity.
	 */
	private static final int RC_SIGN_IN = 2;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (Constants.DEBUG) Log.d(TAG,"onActivityResult requestCode: " + requestCode + " - resultCode: " + resultCode);
		
		// Code 781 closes this activity. Every other code first goes to the Facebook callback
		// manager, which ignores codes it has no callback for.
		if (requestCode == 781)
		{
			finish();
		}
		else
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);

            // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
            if (requestCode == RC_SIGN_IN)
			{
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if(googleAccediCallback != null)
				{
                    googleAccediCallback.onGoogleLoginResult(result);
                }
            }
			
			// Code 50000 is passed on to each AcquistaStripeFragment among the child fragments of
			// the state manager's current fragment; other children do not receive it.
			if(requestCode == 50000)
			{
				if(stateManager != null && stateManager.getCurFragment() != null)
				{
					List fragList = stateManager.getCurFragment().getChildFragmentManager().getFragments();

					if(fragList != null)
					{
						for(Object fragm:fragList)
						{
							if(fragm instanceof AcquistaStripeFragment)
							{
								((Fragment)fragm).onActivityResult(requestCode, resultCode, data);
							}
						}	
					}
				}
			}

        }
    }

    /**
     * Only logs; called by the NetworkChangeReceiver created when HaveYorCode is set.
     */
    @Override
    public void onNetworkAvailable()
    {
        if (Constants.DEBUG) Log.d("MAIN","onNetworkAvailable");
    }

    @Override
    public void onNetworkUnavailable()
    {
        if (Constants.DEBUG) Log.d("MAIN","onNetworkUnavailable");
    }

}
