/*
 * Shows the films whose programming period includes the current moment and lets the user open one.
 * onCreateView reads the fromCinema argument and either builds a new adapter with two click
 * handlers or reuses an existing one that still holds items. It then binds the list and
 * swipe-to-refresh, and either starts a load or restores the empty or list view. refreshAction
 * calls the group-wide films API or the per-cinema one, and its callbacks move to the UI thread to
 * run setItems or loadError. Item clicks store the chosen film in the shared state manager and
 * push the next screen through the current container fragment.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.adapter.FilmsOggiAdapter;
import com.gardalio.helper.api.APIGetAllFilmsFromGroup;
import com.gardalio.helper.api.APIGetFilms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FilmOggiFragment extends Fragment {

	private ListView listView;
    private RelativeLayout empty;
	/**
	 * True when onCreateView reused an adapter kept from an earlier view, meaning no new fetch is
	 * started.
	 */
	private boolean loaded = false;

    private SwipeRefreshLayout swipeView;

	/**
	 * A field of the fragment instance, so it survives when only the view is recreated, as on
	 * returning from the back stack.
	 */
	private FilmsOggiAdapter<HashMap<String, String>> adapter = null;
	private TextView title;
	/**
	 * Set from the "fromCinema" argument; it chooses both the API in refreshAction and the next
	 * screen on item click.
	 */
	private boolean fromCinema = false;

	private MyStateManager stateManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_filmoggi, container, false);

		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(Build.VERSION.SDK_INT >= 21) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
		}

		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		if (getArguments() != null && getArguments().containsKey("fromCinema")) {
			if (getArguments().getBoolean("fromCinema"))
				fromCinema = true;
		}

		// An adapter that was already reused (loaded true) but still holds no items is dropped, so
		// the block below builds a fresh one and fetches again.
		if (loaded && adapter != null && adapter.getCount() == 0) {
			loaded = false;
			adapter = null;
		}

		if (adapter == null)
		{
			adapter = new FilmsOggiAdapter<HashMap<String, String>>(getActivity());
			adapter.setFParent(this);
			adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked view's tag must be the adapter's PointsHolder, whose position
					// indexes the adapter's items.
					FilmsOggiAdapter.PointsHolder holder = (FilmsOggiAdapter.PointsHolder)v.getTag();

					int position = holder.position;
					if (adapter.getItem(position) != null) {
						HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);

						stateManager.setCurFilm(item);

						// Unless opened from a cinema or in single-cinema mode, the user first
						// picks a cinema; otherwise the schedule screen opens directly.
						if (!fromCinema && !Constants.SingleCinema) {
							// scegli cinema
							ScegliCinemaFragment frag = new ScegliCinemaFragment();
							stateManager.getCurFragment().replaceFragment(frag, true);
						} else {
							// orari
							OrariFragment frag = new OrariFragment();
							stateManager.getCurFragment().replaceFragment(frag, true);
						}
					}
				}
			});

			adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					FilmsOggiAdapter.PointsHolder holder = (FilmsOggiAdapter.PointsHolder)v.getTag();

					int position = holder.position;
					if (adapter.getItem(position) != null) {
						HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);

						stateManager.setCurFilm(item);

						SchedaFilmFragment frag = new SchedaFilmFragment();
						Bundle args = new Bundle();
						// The "fromFilm" flag is set only when not opened from a cinema; otherwise
						// the arguments bundle stays empty.
						if (!fromCinema) {
							args.putBoolean("fromFilm",true);
						}
						frag.setArguments(args);
						stateManager.getCurFragment().replaceFragment(frag, true);
					}
				}
			});
			loaded = false;
		} else {
			loaded = true;
		}

		listView = (ListView)rootView.findViewById(R.id.films_ListView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        // Sets the colors of the pull-to-refresh spinner.
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        empty = (RelativeLayout)rootView.findViewById(R.id.films_empty);
		// Hidden until a load result, or the reused adapter's count below, decides which of the
		// empty view and the list is shown.
		empty.setVisibility(View.GONE);

		if (!loaded)
		{
			refreshAction();
		} else if (loaded) {
			if (adapter.getCount() == 0){
				empty.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				empty.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

		return rootView;
	}

    private void refreshAction()
    {
        // Same condition as the item click: the group-wide API is used unless opened from a cinema
        // or in single-cinema mode.
        if (!fromCinema && !Constants.SingleCinema) {
            APIGetAllFilmsFromGroup api = new APIGetAllFilmsFromGroup(getActivity(), new APIGetAllFilmsFromGroup.APIGetAllFilmsFromGroupCallback() {
                @Override
                public void onAPIGetAllFilmsFromGroupOk(final ArrayList<HashMap<String, String>> array) {
                    // Results are dropped when the list has no view or no adapter, and nothing
                    // runs once the fragment is detached and getActivity is null. runOnUiThread
                    // makes the view updates run on the main thread.
                    if (listView != null) {
                        if (listView.getAdapter() == null)
                            return;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setItems(array);
                                    swipeView.setRefreshing(false);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onAPIGetAllFilmsFromGroupError(String error) {
                    // Errors are logged only in debug builds; the user sees the dialog from
                    // loadError.
                    if (Constants.DEBUG) {
                        Log.d("APIGetAllFilmsFromGroup", "Error: " + error);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });
            api.getFullData();
        } else {
            APIGetFilms api = new APIGetFilms(getActivity(), new APIGetFilms.APIGetFilmsCallback() {
                @Override
                public void onAPIGetFilmsOk(final ArrayList<HashMap<String, String>> array) {
                    if (listView != null) {
                        if (listView.getAdapter() == null)
                            return;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setItems(array);
                                    swipeView.setRefreshing(false);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onAPIGetFilmsError(String error) {
                    if (Constants.DEBUG) {
                        Log.d("APIGetFilms", "Error: " + error);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });
            api.getFullData();
        }
    }

    private void setItems(ArrayList<HashMap<String, String>> array)
    {
        // A null array leaves the list unchanged.
        if(array != null) {
            // Keeps each film whose programming window contains the current time. Only the date
            // part before the first space is used, and the window is widened to whole days. For
            // example, a start of "D1 20:30" becomes "D1 00:00" and an end of "D2 18:00" becomes
            // "D2 23:59". Both bounds are inclusive.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
            for(int i=0;i<array.size();i++) {
                HashMap<String, String> map = array.get(i);

                Date date = new Date(System.currentTimeMillis());

                // Entries with a missing start or end value, or one without a space separating
                // date and time, are skipped.
                if (map.get("InizioProgrammazione") == null || !map.get("InizioProgrammazione").contains(" ") || map.get("FineProgrammazione") == null || !map.get("FineProgrammazione").contains(" "))
                    continue;

                String[] dataInizio = map.get("InizioProgrammazione").split(" ");
                String[] dataFine = map.get("FineProgrammazione").split(" ");

                String inizio = dataInizio[0] + " 00:00";
                String fine = dataFine[0] + " 23:59";
                Date dInizio = null;
                Date dFine = null;
                try {
                    dInizio = formatter.parse(inizio);
                    dFine = formatter.parse(fine);
                } catch (ParseException e1) {
                    // A parse failure leaves a bound null, and the check below then drops the
                    // entry.
                    e1.printStackTrace();
                }
                if (dInizio != null && dFine != null) {
                    if ((dInizio.before(date) || dInizio.equals(date)) && (dFine.after(date) || dFine.equals(date)))
                    {
                        items.add(map);
                    }
                }
            }
            if (Constants.DEBUG) {
                Log.d("FilmOggiFragment", "setItems: " + items.size());
            }
            // The adapter's contents are replaced by the filtered list, and the empty view is
            // shown when nothing matched.
            adapter.setItem(items);

            if (items.size() == 0){
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

	private void loadError()
	{
		// The dialog cannot be dismissed by back or by touching outside. Ok pops this screen from
		// the current container fragment, and Retry runs refreshAction again.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						stateManager.getCurFragment().popFragment();
					}
				})
				.setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
                        refreshAction();
					}
				});

		builder.create().show();
	}

	@Override
	public void onResume()
	{
        super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	  super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// No resources are held here beyond those the base class releases.
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	    super.onSaveInstanceState(outState);
	}

}
