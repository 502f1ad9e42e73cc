/*
 * Shows a pull-to-refresh list of cinemas fetched from the server and routes a tap to one of three
 * screens. With the fromSceglicinema argument the list comes from
 * APIGetCinemasFromCoordinateAndFilm and a tap opens showtimes; otherwise APIGetCinemasFromGroup
 * supplies it and a tap opens either the bookings screen (fromTickets) or the cinema detail. Every
 * tap first stores the chosen cinema map in the shared state manager, and then navigates through
 * the container registered there as the current fragment. After a group load, a pending cinema id
 * or name in the state manager opens that cinema's detail directly.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Taps, pending-cinema matches and the error dialog all navigate through getCurFragment(), so a
 * container must already be registered in the state manager.
 */
public class CinemaListFragment extends Fragment {
    private ActionBar mActionBar;

    private MyStateManager StateManager;

    /**
     * False when this onCreateView made a new adapter and true when the instance kept its adapter
     * from an earlier view, so a recreated view does not fetch the list again.
     */
    private boolean loaded = false;
    private TextView title;
    private ListView listView; // LISTVIEW

    /**
     * Kept across view recreation on the same instance; its null state decides whether to fetch.
     */
    private CinemaListAdapter<HashMap<String, String>> adapter = null;

    private SwipeRefreshLayout swipeView;

    /**
     * Set from the arguments only when they are true and never reset in this class; if both flags
     * are true, fromScegliCinema wins in the tap handler.
     */
    private boolean fromScegliCinema = false;
    private boolean fromTickets = false;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cinemalist, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // disabilito la rotazione

        if (getArguments() != null) {
            if (getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")) fromScegliCinema = true;
            if (getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")) fromTickets = true;
        }

        StateManager = ((com.gardalio.helper.DataManager) getActivity().getApplicationContext()).getStateManager();

        // The click listener is attached once together with the adapter and reads the flags at tap
        // time.
        if (adapter == null) {
            adapter = new CinemaListAdapter<>(getActivity());
            adapter.setFParent(this);

            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's tag holds a PointsHolder whose position indexes the adapter; a
                    // null item is ignored.
                    int position = ((CinemaListAdapter.PointsHolder) v.getTag()).position;
                    if (adapter.getItem(position) != null) {
                        HashMap<String, String> selectedCinema = (HashMap<String, String>) adapter.getItem(position);
                        StateManager.setCurCinema(selectedCinema);

                        if (fromScegliCinema) {
                            OrariFragment orariFragment = new OrariFragment();
                            StateManager.getCurFragment().replaceFragment(orariFragment, true);
                        } else if (fromTickets) {
                            Bundle args = new Bundle();
                            // Only the id_cinema string goes to the bookings screen, under the key
                            // "cinema".
                            args.putSerializable("cinema", selectedCinema.get("id_cinema"));
                            MyPrenotazioniFragment fragment = new com.gardalio.webtic2.MyPrenotazioniFragment();
                            fragment.setArguments(args);

                            StateManager.getCurFragment().replaceFragment(fragment, true);
                        } else {
                            SchedaCinemaFragment schedaCinemaFragment = new SchedaCinemaFragment();
                            StateManager.getCurFragment().replaceFragment(schedaCinemaFragment, true);
                        }
                    }
                }
            });
            loaded = false;
        } else {
            loaded = true;
        }

        listView = (ListView) view.findViewById(R.id.cinema_ListView);
        // A reused adapter is set on the new list as well, so the rows that are already loaded
        // show at once.
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe1);
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Error callbacks always stop the spinner; success callbacks stop it only when a
                // non-empty list arrives.
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // The first fetch does not turn the spinner on.
        if (!loaded) {
            // ricevo da server l'elenco dei cinema
            refreshAction();
        }

        return view;

    }

    /**
     * Picks the request by fromScegliCinema and starts it with getFullData(); results arrive
     * through callbacks that post to the UI thread before touching the adapter. Callers are the
     * first view creation, a swipe and Retry in the error dialog.
     */
    private void refreshAction() {
        //recupero l'elenco dei cinema
        if (!fromScegliCinema) {
            new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
                @Override
                public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> cinemas) {
                    if (listView == null) return; // questo evita errore listview non trovata
                    if (listView.getAdapter() == null) return;
                    if (getActivity() == null) return; // l'activity puo' essere null

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result leaves the previous rows and the spinner
                            // state unchanged.
                            if (cinemas != null && cinemas.size() > 0) {
                                adapter.setItem(cinemas);
                                swipeView.setRefreshing(false); // stop refresh animation

                                // An id made only of digits is matched against id_cinema, and
                                // anything else against the cinema name ignoring case; for example
                                // "42" matches id_cinema "42" and "centrale" matches "CENTRALE".
                                // The first match opens its detail and clears both fields, and
                                // with no match they stay set for the next load.
                                if (StateManager.showCinema && !StateManager.showCinemaId.equals("")) {
                                    // NOTIFICA CLICCATA si aprira la scheda cinema

                                    for (int i = 0; i < cinemas.size(); i++) {
                                        if (TextUtils.isDigitsOnly(StateManager.showCinemaId)) {
                                            // cerco per id
                                            if (cinemas.get(i).containsKey("id_cinema") && cinemas.get(i).get("id_cinema").equals(StateManager.showCinemaId)) {
                                                StateManager.setCurCinema(cinemas.get(i));
                                                SchedaCinemaFragment frag = new SchedaCinemaFragment();
                                                StateManager.getCurFragment().replaceFragment(frag, true);

                                                StateManager.showCinema = false;
                                                StateManager.showCinemaId = "";

                                                break;
                                            }
                                        } else {
                                            // cerco per tag
                                            if (cinemas.get(i).containsKey("cinema") && cinemas.get(i).get("cinema").toLowerCase().equals(StateManager.showCinemaId.toLowerCase())) {
                                                StateManager.setCurCinema(cinemas.get(i));
                                                SchedaCinemaFragment frag = new SchedaCinemaFragment();
                                                StateManager.getCurFragment().replaceFragment(frag, true);

                                                StateManager.showCinema = false;
                                                StateManager.showCinemaId = "";
                                                break;
                                            }
                                        }
                                    }


                                }

                            }
                        }
                    });
                }

                @Override
                public void onAPIGetCinemasFromGroupError(final String retString) {
                    Log.d("APIGetCinemasFromGroup", "Error: " + retString);
                    // loadError builds a dialog from the activity, so a detached fragment skips
                    // it.
                    if (getActivity() == null) return; // l'activity puo' essere null

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                            swipeView.setRefreshing(false); // stop refresh animation
                        }
                    });

                }
            }).getFullData();

        } else {
            // In choose-cinema mode the list comes from coordinates and film, and no
            // pending-cinema check runs on this path.
            new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> cinemas) {
                    if (listView == null) return; // questo evita errore listview non trovata
                    if (listView.getAdapter() == null) return;
                    if (getActivity() == null) return; // l'activity puo' essere null

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cinemas != null && cinemas.size() > 0) {
                                if (com.gardalio.helper.Constants.DEBUG) Log.d("onAPIGetCinemasFromCoordinateAndFilmOk", "setItems: " + cinemas.size());
                                adapter.setItem(cinemas);
                                swipeView.setRefreshing(false); // stop refresh animation
                            }
                        }
                    });
                }

                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmError(final String retString) {
                    if (getActivity() == null) return; // l'activity puo' essere null

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                            swipeView.setRefreshing(false); // stop refresh animation
                        }
                    });
                }
            }).getFullData();
        }
    }

    /**
     * The dialog cannot be cancelled by the user. Ok closes it and calls popFragment on the
     * current container, and Retry closes it and repeats refreshAction with the same data source.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        StateManager.getCurFragment().popFragment();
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
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
