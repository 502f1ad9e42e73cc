/*
 * Shows the detail screen for the cinema held in the shared state manager. The header (name,
 * address, city and province) comes from the current cinema map. An API request fills the phone
 * line, and a failure offers retry or back. A FragmentTabHost hosts two child fragments that get
 * the same "fromCinema" extras, and a tab-change listener swaps each tab's selected and unselected
 * layouts. When Constants.SingleCinema is set, the fragment registers its parent container, hides
 * the favourites button and builds the header from the API result. An optional banner resizes the
 * tab content once it loads or fails, and the options menu adds a navigation action that uses the
 * cinema's coordinates.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.NavigationTool;
import com.gardalio.helper.api.APIGetInfoCinema;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class SchedaCinemaFragment extends Fragment {

	/**
	 * Inflated layout; the API, ad and tab callbacks all look up views through it, so they rely on
	 * onCreateView having run first.
	 */
	private View rootView;
	
	/**
	 * Taken from the application context; it holds the current cinema map, its extended info map,
	 * the favourites and the current container fragment that this class reads and writes.
	 */
	private MyStateManager stateManager;
	
	/**
	 * Decides in onCreateView between issuing a fresh request through refreshAction and reusing
	 * the info already cached in the state manager.
	 */
	private boolean loaded = false;
	
	/**
	 * The change listener maps TAG_1, TAG_2 and TAG_3 to tab positions 0, 1 and 2; initView adds
	 * only two tabs, so getChildTabViewAt(2) returns null and the null checks skip it.
	 */
	private static final String TAG_1 = "tab1";
	
	private static final String TAG_2 = "tab2";
	
	private static final String TAG_3 = "tab3";
	
	/**
	 * Created in initView; newTabSpecIndicator inflates against its tab widget, so setup must have
	 * run before any indicator is built.
	 */
	private FragmentTabHost mTabHost;
	
	private TextView title;
	
	private ActionBar actionBar;
	

	
	/**
	 * Assigned only when Constants.HaveBanner is true; it stays null otherwise, which onDestroy
	 * checks.
	 */
	private AdView mAdView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_schedacinema, container, false);
		
				
		// Abilito il menu delle opzioni
		setHasOptionsMenu(true);
		// Forces the activity to rebuild its menu so onCreateOptionsMenu adds the navigation item
		// for this screen.
		getActivity().invalidateOptionsMenu();

		// Blocco orientamento schermo
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		// Applico colore barra superiore
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // setStatusBarColor exists only from API 21, and the color takes effect only with
		    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
		    Window window = getActivity().getWindow();
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
		}
		
		// The cast requires the application class to be DataManager; any other application class
		// throws ClassCastException here.
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
		

        if (Constants.SingleCinema) {
            // Registering the parent container here is what lets loadError's back button pop it in
            // single-cinema mode.
            stateManager.setCurFragment(((BaseContainerFragment) getParentFragment()));
        }

        if (!loaded) {
			refreshAction();
		} else {
			
			if (stateManager.getCurCinemaInfo() != null) {
				setCinemaInfo();
			}
		}
	
		// Each key is optional; a missing key leaves its TextView with whatever the layout
		// provides.
		if (stateManager.getCurCinema() != null) {
			
			if (stateManager.getCurCinema().get("cinema") != null) {
				
				TextView txt  =(TextView)rootView.findViewById(R.id.nome);
				// Lower-casing first makes capitalize produce title case, because capitalize only
				// raises the first letter of each whitespace-separated word and leaves the rest as
				// they are.
				String nome = WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase());
				
				// Title-casing turns an all-caps "UCI " prefix into "Uci ", so this restores it:
				// "UCI CINEMAS" becomes "uci cinemas", then "Uci Cinemas", then "UCI Cinemas".
				nome = nome.replace("Uci ","UCI ");
				
				txt.setText(nome);
				
				
			}
			
			if (stateManager.getCurCinema().get("indirizzo") != null) {
				TextView txt  =(TextView)rootView.findViewById(R.id.indirizzo);
				txt.setText(WordUtils.capitalize(stateManager.getCurCinema().get("indirizzo").toLowerCase()));
				
				
			}

			
			TextView txt  =(TextView)rootView.findViewById(R.id.citta);
			// City and province are joined with a comma: "ROMA" and "RM" give "Roma, Rm". With no
			// city the text starts with ", ", and with neither key it is empty.
			String text = "";
			
			if (stateManager.getCurCinema().get("citta") != null) {
				text =  WordUtils.capitalize(stateManager.getCurCinema().get("citta").toLowerCase());
			}
			
			if (stateManager.getCurCinema().get("provincia") != null) {
				text = text+", "+WordUtils.capitalize(stateManager.getCurCinema().get("provincia").toLowerCase());
			}
			
			txt.setText(text);
		}
		
		
		// Pulsante preferiti
		final Button preferiti = (Button) rootView.findViewById(R.id.btnPreferiti);
        if (!Constants.SingleCinema) {
            preferiti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The favourite state is read again on every click, so the toggle follows the
                    // stored list even if it changed elsewhere; the button's selected flag mirrors
                    // the result.
                    if (stateManager.isPreferito(getActivity(), stateManager.getCurCinema())) {
                        stateManager.delPreferiti(getActivity(), stateManager.getCurCinema());
                        preferiti.setSelected(false);
                    } else {

                        stateManager.addPreferiti(getActivity(), stateManager.getCurCinema());
                        preferiti.setSelected(true);
                    }
                }
            });

            // Sets the initial selected state from the stored favourites before any click.
            preferiti.setSelected(stateManager.isPreferito(getActivity(), stateManager.getCurCinema()));
        } else {
            // GONE hides the button and also frees its layout space.
            preferiti.setVisibility(View.GONE);
        }

		
		// Called after the header is filled; it sets up the tab host and adds the child fragments.
		initView();
		
		
		if (Constants.HaveBanner){
		
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
	   
	        mAdView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					
					try{
						
						// Pushes the tab content below the activity's tab widget (its height plus
						// one pixel) and reserves a bottom margin equal to the ad height in
						// pixels. Any exception, for example from a different activity type or a
						// null view, is swallowed and the layout stays as it was.
						int height = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
						
						FrameLayout content = (FrameLayout)rootView.findViewById(R.id.realtabcontent);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
						
						params.setMargins(0, height+1, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
						content.setLayoutParams(params);
						
					}catch(Exception e){}

				}
				public void onAdFailedToLoad(int i) {
					super.onAdFailedToLoad(i);
					
					try{
						
						int height = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
						
						FrameLayout content = (FrameLayout)rootView.findViewById(R.id.realtabcontent);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
						
						// With no ad the bottom margin is zero, so the content reaches the bottom
						// edge while still clearing the tab widget.
						params.setMargins(0, height+1, 0, 0);
						content.setLayoutParams(params);
						
					}catch(Exception e){}

				};
			});
		
		}
		
        if (!Constants.SingleCinema) {
		
		String idCinema = stateManager.getCurCinema().get("id_cinema");


        }
		
		return rootView;
	}
	
	private void refreshAction() {
		
		// getFullData starts the request. Both callbacks post their work to the UI thread, and the
		// getActivity() null checks drop results that arrive after the fragment has detached.
		new APIGetInfoCinema(getActivity(), new APIGetInfoCinema.APIGetInfoCinemaCallback() {
			
			@Override
			public void onAPIGetInfoCinemaOk(final HashMap<String, String> info) {
				
				if (getActivity() != null) {
					
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// The info is cached before anything else so a later onCreateView can
							// reuse it through setCinemaInfo.
							stateManager.setCurCinemaInfo(info);

                            if (Constants.SingleCinema) {

                                // Copying "nome" into "cinema" and making this map the current
                                // cinema lets favourites, navigation and the header code read one
                                // shared map.
                                info.put("cinema", info.get("nome"));
                                stateManager.setCurCinema(info);

                                TextView txt  =(TextView)rootView.findViewById(R.id.nome);
                                // Unlike the header path there is no lower-casing here, so
                                // existing capitals survive: "UCI roma" becomes "UCI Roma".
                                String nome = WordUtils.capitalize(info.get("nome"));

                                txt.setText(nome);

                                txt =(TextView)rootView.findViewById(R.id.indirizzo);
                                txt.setText(WordUtils.capitalize(info.get("indirizzo")));

                                txt = (TextView)rootView.findViewById(R.id.citta);
                                String text = "";

                                // getCurCinema() is now the same info map, so these checks test
                                // the very map the values are read from.
                                if (stateManager.getCurCinema().get("citta") != null) {
                                    text =  WordUtils.capitalize(info.get("citta").toLowerCase());
                                }

                                if (stateManager.getCurCinema().get("provincia") != null) {
                                    text = text+", "+WordUtils.capitalize(info.get("provincia").toLowerCase());
                                }

                                txt.setText(text);

                            }

							// The phone line is filled in both modes once the info is stored.
							setCinemaInfo();
							
						}
					});
				}
			}
			
			@Override
			public void onAPIGetInfoCinemaError(String msg) {
				if (getActivity() != null) {
					
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadError();
						}
					});					
				}
			}
		}).getFullData();
				
	}

	/**
	 * Prefers "telefono" and falls back to "telefono_call_center"; null or whitespace-only values
	 * count as missing. If both are missing the TextView keeps its previous text. Only the label
	 * is bold, and the number is appended to the HTML string as it is.
	 */
	private void setCinemaInfo() {
		
		if (stateManager.getCurCinemaInfo() != null) {
			
			TextView txt  =(TextView)rootView.findViewById(R.id.tel);
			
			if (stateManager.getCurCinemaInfo().get("telefono") != null && !stateManager.getCurCinemaInfo().get("telefono").trim().equals("")) {
				txt.setText(Html.fromHtml("<b>"+getString(R.string.Tel)+":</b> "+stateManager.getCurCinemaInfo().get("telefono")));
				
			} else if (stateManager.getCurCinemaInfo().get("telefono_call_center") != null && !stateManager.getCurCinemaInfo().get("telefono_call_center").trim().equals("")) {
				txt.setText(Html.fromHtml("<b>"+getString(R.string.Tel)+":</b> "+stateManager.getCurCinemaInfo().get("telefono_call_center")));
			}

		}
	}

	private void loadError() {
		
		// Not cancelable, so the user must choose either back or retry.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
		.setCancelable(false)
		.setTitle(getString(R.string.Errore))
		.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
                // Back pops the container fragment stored in the state manager; in single-cinema
                // mode that container was registered in onCreateView.
                stateManager.getCurFragment().popFragment();
			}
		})
		.setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Retry issues the whole request again; another failure opens a new dialog.
				refreshAction();
			}
		});
			
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The action bar is styled here rather than in onCreateView; getSupportActionBar returns
		// null when the activity has no action bar, which the next check handles.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		
		if (actionBar != null) {


            // The up arrow is shown only when this screen is reached from a cinema list, and
            // hidden in single-cinema mode.
            if (!Constants.SingleCinema) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }


			// The custom title view replaces the default title, and the transparent drawable
			// blanks the icon slot.
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));	
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			
			ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));

			actionBar.setIcon(colorDrawable);
			
			View customNav = actionBar.getCustomView();
			TextView textview = (TextView)customNav.findViewById(R.id.actionBarTitle);
			textview.setText(getString(R.string.SchedaCinema));
		}
	
	}
	
	private void initView() {
		// setup must run before any addTab; realtabcontent is the container for the child
		// fragments.
		mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);		
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tag) {
				
				// Each branch shows the tabSelected layout at the chosen position and
				// tabUnselected at the other two, so exactly one tab looks selected.
				if (tag.equals(TAG_1)){
					// Setto Immagine tab sinistra
					RelativeLayout view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0); 
					if (view != null) {
				        RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.VISIBLE);
				        tabUnselected.setVisibility(View.GONE);
				        
				    }
					
					// Setto Immagine tab centrale
					view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (view != null) {
						RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.GONE);
				        tabUnselected.setVisibility(View.VISIBLE);
				    }
					
					// Setto Immagine tab destra
					view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (view != null) {
				        RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.GONE);
				        tabUnselected.setVisibility(View.VISIBLE);
				    }				 				
				} else if (tag == TAG_2){
					// Setto Immagine tab sinistra
					RelativeLayout view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0); 
					if (view != null) {
				        RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.GONE);
				        tabUnselected.setVisibility(View.VISIBLE);
				        
				    }
					
					// Setto Immagine tab centrale
					view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (view != null) {
						RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.VISIBLE);
				        tabUnselected.setVisibility(View.GONE);
				        
				    }
					
					// Setto Immagine tab destra
					view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (view != null) {
				        RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.GONE);
				        tabUnselected.setVisibility(View.VISIBLE);
				    }	
				} else if (tag == TAG_3){
					// Setto Immagine tab sinistra
					RelativeLayout view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0); 
					if (view != null) {
				        RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.GONE);
				        tabUnselected.setVisibility(View.VISIBLE);
				        
				    }
					
					// Setto Immagine tab centrale
					view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (view != null) {
						RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.GONE);
				        tabUnselected.setVisibility(View.VISIBLE);
				        
				    }
					
					// Setto Immagine tab destra
					view = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (view != null) {
				        RelativeLayout tabSelected = (RelativeLayout) view.findViewById(R.id.tabSelected);
				        RelativeLayout tabUnselected = (RelativeLayout) view.findViewById(R.id.tabUnselected);
				        
				        tabSelected.setVisibility(View.VISIBLE);
				        tabUnselected.setVisibility(View.GONE);
				    }	
				}
			}
		});
		
		// The same Bundle is passed to both tabs, so each child fragment receives "fromCinema" set
		// to true.
		Bundle extras = new Bundle();
		extras.putBoolean("fromCinema", true);	
				
		// Labels are upper-cased and line breaks become spaces, so "a\nb" is shown as "A B".
		mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(newTabSpecIndicator(getString(R.string.FilmDiOggi).toUpperCase().replace("\n"," "))),FilmOggiFragment.class, extras);
		mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(newTabSpecIndicator(getString(R.string.FilmsAZ).toUpperCase().replace("\n"," "))),FilmAZFragment.class, extras);

	}
	
	/**
	 * The tab widget is passed only to supply layout params (attachToRoot is false). The same text
	 * goes into both title views, one for each selection state.
	 */
	private View newTabSpecIndicator(String _title) {
		View tabIndicator = LayoutInflater.from(getActivity())
				.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title1);
		title.setText(_title);
		
		TextView title1 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title2);
		title1.setText(_title);
		return tabIndicator;
		
	}


	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

		// The item is added each time the menu is built, with its icon tinted through the state
		// manager.
		final Drawable gift = getResources().getDrawable(R.drawable.icon_navigate);
		MenuItem item = menu.add(getString(R.string.ScegliNavigatore));
		item.setIcon(stateManager.setActionBarDrawableColor(getActivity(),gift));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				
				// Coordinates may use a comma as the decimal mark, so "45,5" is parsed as 45.5.
				// Missing coordinates do nothing, and unparsable ones are ignored silently.
				if (NavigationTool.CanNavigate(getActivity())) {
					
					if (stateManager.getCurCinema().get("latitudine") != null &&  stateManager.getCurCinema().get("longitudine") != null) {
						try{
							NavigationTool.Navigate(getActivity(), Double.parseDouble(stateManager.getCurCinema().get("latitudine").replace(",", ".")), Double.parseDouble(stateManager.getCurCinema().get("longitudine").replace(",", ".")));
						}catch(NumberFormatException e){}
					}

				} else {
					Toast.makeText(getActivity(), R.string.missing_navigation_intent, Toast.LENGTH_LONG).show();
				}
				
				// Returning false does not consume the click, so the menu's default handling still
				// runs.
				return false;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {

		super.onActivityResult(arg0, arg1, arg2);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Only a banner created in onCreateView is destroyed here.
		if (mAdView != null) {
			mAdView.destroy();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
	}
	


}
