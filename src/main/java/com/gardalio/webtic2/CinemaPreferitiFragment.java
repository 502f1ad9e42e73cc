/*
 * Shows the user's favourite cinemas in a pull-to-refresh list and, when one is tapped, opens one
 * of three screens depending on the flags passed in the arguments. onCreateView reads those flags,
 * builds the adapter and its two click listeners, wires the list and swipe view, and then calls
 * refreshAction for the first load. refreshAction reads the favourites from the shared state
 * manager. When the screen was opened from the cinema-choice flow, it fetches cinemas through the
 * API and keeps only the ones that are favourites; otherwise it shows the stored favourites
 * directly. Both paths switch between the list and the empty panel and stop the refresh spinner,
 * and an API error opens a dialog that offers Retry or going back.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaPreferitiListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CinemaPreferitiFragment extends Fragment{
	private ActionBar actionBar;
	private ListView listView;
	private SwipeRefreshLayout swipeView;
	private RelativeLayout empty;
	private TextView emptyText;
	private TextView title;
	private MyStateManager stateManager;
	/**
	 * False right after the adapter is created and true when the view is rebuilt around an
	 * existing adapter, so the parent tab is switched only on a first load.
	 */
	private boolean loaded = false;
	private CinemaPreferitiListAdapter<HashMap<String, String>> adapter = null;
	
	/**
	 * These two flags are set once from the arguments; if both are true, the click handler tests
	 * fromScegliCinema first, so that branch wins.
	 */
	private boolean fromScegliCinema = false;
	private boolean fromTickets = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myView;
		
		myView = inflater.inflate(R.layout.fragment_cinemapreferiti,container, false);
	
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (getArguments() != null){			
			if (getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")){
				fromScegliCinema = true;
			}
			if (getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")){
				fromTickets = true;
			}
		}
		
		// The application context must be a DataManager, or this cast throws.
		stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
		
		// The adapter is built only while the field is null, so when the view is recreated on the
		// same fragment instance, the existing adapter and its listeners are kept and loaded
		// becomes true.
		if (adapter == null){
			adapter = new CinemaPreferitiListAdapter<HashMap<String, String>>(getActivity());
			adapter.setFParent(this);
			adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					// The row position comes from the holder object the adapter stored as the
					// clicked view's tag.
					int position = ((CinemaPreferitiListAdapter.PointsHolder) v.getTag()).position;
					if (adapter.getItem(position) != null){
						HashMap<String, String> cinema = (HashMap<String, String>) adapter.getItem(position);
						Fragment fragment;
						// The tapped cinema is stored in the state manager before any of the three
						// navigation branches runs.
						stateManager.setCurCinema(cinema);
						if (fromScegliCinema){
							fragment = new OrariFragment();
							stateManager.getCurFragment().replaceFragment(fragment, true);
						} else if (fromTickets){
							Bundle args = new Bundle();
							// Only the cinema's id_cinema value is passed to the bookings screen,
							// not the whole map.
							args.putSerializable("cinema", (Serializable) cinema.get("id_cinema"));
							fragment = new MyPrenotazioniFragment();
							fragment.setArguments(args);
							stateManager.getCurFragment().replaceFragment(fragment, true);
						} else {
							fragment = new SchedaCinemaFragment();
							stateManager.getCurFragment().replaceFragment(fragment, true);
						}
					}
				}
			});
			adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					int position = ((CinemaPreferitiListAdapter.PointsHolder) v.getTag()).position;
					if (adapter.getItem(position) != null){
						HashMap<String, String> cinema = (HashMap<String, String>) adapter.getItem(position);
						// The cinema is removed only if it is currently a favourite, and
						// refreshAction then rebuilds the list so that its row disappears.
						if (stateManager.isPreferito(getActivity(), cinema)){
							stateManager.delPreferiti(getActivity(), cinema);
							refreshAction();
						}
					}
				}
			});
			loaded = false;
		} else {
			loaded = true;
		}
		
		listView = (ListView)myView.findViewById(R.id.cinema_ListView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);	
		swipeView = (SwipeRefreshLayout) myView.findViewById(R.id.swipe1);
		swipeView.setColorScheme(android.R.color.holo_blue_dark, 
				android.R.color.holo_blue_light, 
				android.R.color.holo_green_light,
				android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
            	swipeView.setRefreshing(true);
            	refreshAction();            
            }
        });
        
                
        emptyText = (TextView)myView.findViewById(R.id.empty); 
        empty = (RelativeLayout)myView.findViewById(R.id.cinema_empty);
		// The empty panel starts hidden; refreshAction decides whether to show it.
		empty.setVisibility(View.GONE);
		
		if (fromScegliCinema){
			// In the cinema-choice flow, the empty message is set to the choose-cinema text before
			// any data loads.
			TextView lines = (TextView)empty.findViewById(R.id.empty); 
			lines.setText(getString(R.string.PreferitiScegliCinemaEmpty));
		}
               
        // First load; later loads come from a swipe, a favourite removal or the Retry button.
        refreshAction();
        
        return myView;
	}
	
	
	private void refreshAction(){		
		ArrayList<HashMap<String, String>> mPref = stateManager.getPreferiti(getActivity());
		
		// The API path runs only in the cinema-choice flow and only when there is at least one
		// favourite; with zero favourites the else branch shows the generic empty text instead.
		if (fromScegliCinema && mPref != null && mPref.size() > 0){
			APIGetCinemasFromCoordinateAndFilm apiCinemas = new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
				@Override
				public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {
					// The callback can arrive after the view or activity is gone, so it returns
					// early rather than touching dead views.
					if (listView == null || listView.getAdapter() == null) return;
					if (getActivity() == null) return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// When the API returns a null or empty list, the current list is left
							// unchanged and only the spinner is stopped.
							if (array != null && array.size() > 0){
								// keep only the cinemas that are among the favourites
								ArrayList<HashMap<String, String>> mPref = new ArrayList<HashMap<String, String>>();
								for (int i=0; i < array.size(); i++) {
									HashMap<String, String> m = array.get(i);
									if (stateManager.isPreferito(getActivity(), m)){
										mPref.add(m);
									}
								}
								// If none of the fetched cinemas is a favourite, the empty panel
								// is shown; on a first load the parent, which must be a
								// ScegliCinemaFragment, is also switched to tab index 1.
								if (mPref.size() == 0){
									empty.setVisibility(View.VISIBLE);
									emptyText.setText(getString(R.string.PreferitiScegliCinemaEmpty));
									listView.setVisibility(View.GONE);
									if (!loaded){
										((ScegliCinemaFragment)getParentFragment()).mTabHost.setCurrentTab(1);
									}
								} else {
									adapter.setItem(mPref);
									empty.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
								}
							}
							swipeView.setRefreshing(false);
						}
					});
				}

				@Override
				public void onAPIGetCinemasFromCoordinateAndFilmError(
						String errorMessage) {
	        		// The error message is logged only in debug builds.
	        		if (Constants.DEBUG) {
	        			Log.d("APIGetCinemasFromCoordinateAndFilm",  "Error: "+errorMessage);
	    			}
	        		// If the activity is already gone, the error is dropped without showing a
	        		// dialog.
	        		if (getActivity() == null) return;
        			getActivity().runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
		        			loadError();
		        			swipeView.setRefreshing(false);
	        			}
	        		});
				}
	        });
			
			apiCinemas.getFullData();
		} else {
			if (mPref == null || mPref.size() == 0){
				empty.setVisibility(View.VISIBLE);
				emptyText.setText(getString(R.string.PreferitiCinemaEmpty));
				listView.setVisibility(View.GONE);
			} else {
				adapter.setItem(mPref);
				empty.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			swipeView.setRefreshing(false);
		}		
		
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must choose: OK pops this fragment off the
	 * current fragment stack, and Retry runs refreshAction again.
	 */
	private void loadError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
		       .setCancelable(false)
		       .setTitle(getString(R.string.Errore))
		       .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   stateManager.getCurFragment().popFragment();
		           }
		       })
		       .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   refreshAction();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	

	/**
	 * These lifecycle overrides only call the superclass and add no behaviour of their own.
	 */
	public void onResume(){
		super.onResume();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	  
	}
	
	public void onPause() {
		 super.onPause();
	}
	
	public void onDestroy() {
		 super.onDestroy();
		 
	}
	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
}
