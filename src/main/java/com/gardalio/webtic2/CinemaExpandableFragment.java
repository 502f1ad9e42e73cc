/*
 * Shows a list of cinemas grouped by province in an expandable list and, when the adapter reports
 * an action on a cinema, opens one of three screens chosen by the flags the fragment was started
 * with. onCreateView reads those flags, builds the adapter once per fragment instance, wires
 * swipe-to-refresh and starts refreshAction only when the adapter is new. refreshAction calls one
 * of two API classes; on success the result is grouped by province on the UI thread and handed to
 * the adapter, and on failure loadError offers retry or going back. The selected cinema, the
 * navigation helper and the static auto-open flags all live in MyStateManager.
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
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaExpandableAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaExpandableFragment extends Fragment {
    private ExpandableListView listView;
    private SwipeRefreshLayout swipeView;
    private MyStateManager stateManager;
    private ActionBar actionBar;
    private TextView title;
    /**
     * Sorted, de-duplicated province names used as group headers; rebuilt on every successful load
     * and passed to the adapter through setItems.
     */
    private List<String> listDataHeader;
    /**
     * Maps each header in listDataHeader to the cinemas of that province, in the order the API
     * returned them.
     */
    private HashMap<String, List<HashMap<String, String>>> listDataChild;

    /**
     * True when onCreateView finds an existing adapter, meaning data was already loaded and no new
     * request is needed.
     */
    private boolean loaded=false;

    /**
     * Kept across onCreateView calls on the same instance, so a rebuilt view reuses the loaded
     * data instead of fetching again.
     */
    private CinemaExpandableAdapter adapter=null;

    /**
     * Set from the "fromSceglicinema" argument; selects both the API used in refreshAction and the
     * screen opened on selection.
     */
    private boolean fromScegliCinema = false;
    /**
     * Set from the "fromTickets" argument; it only changes the screen opened on selection, since
     * refreshAction checks fromScegliCinema alone.
     */
    private boolean fromTickets=false;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cinemaexpandable, container, false);
        // Paired with invalidateOptionsMenu so the activity rebuilds its menu without items from
        // this fragment.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        // Locks the host activity to portrait while this fragment builds its view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // A flag becomes true only when its key is present and true; a missing key, or a stored
        // false, leaves the default false.
        if(getArguments()!=null) {
            if(getArguments().containsKey("fromSceglicinema"))
            {
                if(getArguments().getBoolean("fromSceglicinema"))
                    fromScegliCinema=true;
            }

            if(getArguments().containsKey("fromTickets"))
            {
                if(getArguments().getBoolean("fromTickets"))
                    fromTickets=true;
            }

        }


        // The state manager comes from the application object, so selection and navigation state
        // are shared with the other fragments.
        stateManager =((DataManager) getActivity().getApplicationContext()).getStateManager();




        // The adapter is created only on the first onCreateView of this instance; listDataHeader
        // and listDataChild are still null here, and real data arrives later through setItems.
        if(adapter==null) {

            adapter= new CinemaExpandableAdapter(getActivity(),listDataHeader,listDataChild);
            adapter.setItemActionClickListener(new CinemaExpandableAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view's tag carries the adapter's holder, whose point field is
                    // the cinema's key/value map.
                    CinemaExpandableAdapter.PointsHolder holder = (CinemaExpandableAdapter.PointsHolder) view.getTag();
                    HashMap<String,String> cinema = holder.point;

                    // The selection is stored before navigating, so every branch below leaves it
                    // in the state manager; only the tickets branch also passes the id as an
                    // argument.
                    stateManager.setCurCinema(cinema);

                    // If both flags were true, fromScegliCinema wins here, matching the choice in
                    // refreshAction.
                    if(fromScegliCinema)
                    {
                        OrariFragment f = new OrariFragment();
                        stateManager.getCurFragment().replaceFragment(f, true);
                    }
                    else if(fromTickets)
                    {
                        Bundle arguments = new Bundle();
                        // The "id_cinema" string is stored under the key "cinema" for
                        // MyPrenotazioniFragment.
                        arguments.putSerializable("cinema", cinema.get("id_cinema"));
                        MyPrenotazioniFragment f = new MyPrenotazioniFragment();
                        f.setArguments(arguments);
                        stateManager.getCurFragment().replaceFragment(f, true);
                    }
                    else {
                        SchedaCinemaFragment f = new SchedaCinemaFragment();
                        stateManager.getCurFragment().replaceFragment(f, true);
                    }
                }
            });

            loaded=false;

        }
        else
        {
            loaded=true;
        }

        // Each new view is bound to the same adapter, which is why reusing it keeps the list
        // contents.
        listView = v.findViewById(R.id.cinema_ListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);


        // Swipe
        swipeView =  v.findViewById(R.id.swipe1);
        // Four colours are set for the refresh indicator; the last is repeated.
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });


        // Only a freshly created adapter triggers a fetch; a reused one already holds its items.
        if(!loaded)
            refreshAction();


        return v;
    }


    /**
     * Loads cinemas by coordinate and film when fromScegliCinema is set, otherwise from the group
     * API, which serves both the tickets case and the default case.
     */
    private void refreshAction()
    {
        if(fromScegliCinema)
        {
            APIGetCinemasFromCoordinateAndFilm api = new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {

                    // Without a bound list view and adapter there is nothing to update, so the
                    // result is dropped.
                    if (listView == null)
                        return;
                    if (listView.getAdapter() == null)
                        return;


                    // getActivity is null once the fragment is detached; the result is then
                    // ignored, since the update must run on the UI thread.
                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // A null or empty result leaves the current list unchanged.
                                if (array != null && array.size() > 0) {
                                    if (Constants.DEBUG)
                                        Log.d("CinemaListFragment", "setItems: " + array.size());

                                    listDataHeader = new ArrayList<>();
                                    listDataChild = new HashMap<String, List<HashMap<String, String>>>();

                                    // Preparing listDATAHEADER
                                    for(int i=0; i<array.size(); i++)
                                    {
                                        HashMap<String,String> location = array.get(i);
                                        // Province names are normalised to lower case and then
                                        // word-capitalised, so "MILANO" and "milano" both become
                                        // "Milano" and "REGGIO EMILIA" becomes "Reggio Emilia";
                                        // contains keeps each header once.
                                        if(!listDataHeader.contains(WordUtils.capitalize(location.get("provincia").toLowerCase())))
                                            listDataHeader.add(WordUtils.capitalize(location.get("provincia").toLowerCase()));

                                    }

                                    // Plain String ordering; after normalisation every header
                                    // starts with a capital, so case does not split the order.
                                    Collections.sort(listDataHeader, new Comparator<String>() {
                                        @Override
                                        public int compare(String o1, String o2) {
                                            return o1.compareTo(o2);
                                        }
                                    });

                                    // Preparing listDATACHILD
                                    for(int i=0; i<listDataHeader.size(); i++)
                                    {
                                        // For each header the whole result is scanned again with
                                        // the same normalisation, so a cinema lands under exactly
                                        // the header built from its own province.
                                        String location = listDataHeader.get(i);

                                        List<HashMap<String, String>> locations = new ArrayList<>();
                                        for(int j=0; j<array.size(); j++)
                                        {
                                            HashMap<String,String> l = array.get(j);

                                            if(WordUtils.capitalize(l.get("provincia").toLowerCase()).equals(location))
                                            {
                                                locations.add(l);
                                            }
                                        }
                                        listDataChild.put(location, locations);
                                    }

                                    // Setting adapter
                                    adapter.setItems(listDataHeader, listDataChild);
                                    // The indicator is turned off only after the new items reach
                                    // the adapter.
                                    swipeView.setRefreshing(false);

                                }
                            }
                        });
                }

                // On failure the dialog is shown from the UI thread and the refresh indicator is
                // cleared.
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmError(String error) {
                    if (Constants.DEBUG)
                        Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: " + error);

                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                loadError();
                                swipeView.setRefreshing(false);
                            }
                        });
                }
            });

            // Starts the request; its callbacks post all UI work through runOnUiThread.
            api.getFullData();

        }
        else
        {
            // Same province grouping as the other branch; this branch also handles the pending
            // auto-open request below.
            APIGetCinemasFromGroup api = new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
                @Override
                public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> array) {

                    if (listView == null)
                        return;
                    if (listView.getAdapter() == null)
                        return;


                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (array != null && array.size() > 0) {
                                    if (Constants.DEBUG)
                                        Log.d("CinemaListFragment", "setItems: " + array.size());

                                    listDataHeader = new ArrayList<>();
                                    listDataChild = new HashMap<String, List<HashMap<String, String>>>();

                                    // Preparing listDATAHEADER
                                    for(int i=0; i<array.size(); i++)
                                    {
                                        // Headers are built with the same lower-case then
                                        // capitalise rule as above, so grouping matches between
                                        // the two branches.
                                        HashMap<String,String> location = array.get(i);
                                        if(!listDataHeader.contains(WordUtils.capitalize(location.get("provincia").toLowerCase())))
                                            listDataHeader.add(WordUtils.capitalize(location.get("provincia").toLowerCase()));

                                    }


                                    Collections.sort(listDataHeader, new Comparator<String>() {
                                        @Override
                                        public int compare(String o1, String o2) {
                                            return o1.compareTo(o2);
                                        }
                                    });


                                    // Preparing listDATACHILD
                                    for(int i=0; i<listDataHeader.size(); i++)
                                    {
                                        String location = listDataHeader.get(i);

                                        List<HashMap<String, String>> locations = new ArrayList<>();
                                        for(int j=0; j<array.size(); j++)
                                        {
                                            HashMap<String,String> l = array.get(j);

                                            if(WordUtils.capitalize(l.get("provincia").toLowerCase()).equals(location))
                                            {
                                                locations.add(l);
                                            }
                                        }
                                        listDataChild.put(location, locations);
                                    }

                                    // Setting adapter
                                    adapter.setItems(listDataHeader, listDataChild);
                                    // The indicator is cleared before any auto-open navigation
                                    // runs.
                                    swipeView.setRefreshing(false);


                                    // Pending request, held in static fields of MyStateManager, to
                                    // open one cinema's detail page as soon as the group list
                                    // arrives; an empty id skips it.
                                    if(MyStateManager.showCinema) {
                                        if (!MyStateManager.showCinemaId.equals("")) {

                                            for(int i=0; i<array.size(); i++) {
                                                // An all-digit id is matched exactly against
                                                // "id_cinema", e.g. "42" matches only "42"; any
                                                // other text is matched case-insensitively against
                                                // the "cinema" name, e.g. "odeon" matches "Odeon".
                                                if (TextUtils.isDigitsOnly(MyStateManager.showCinemaId)){
                                                    if(array.get(i).containsKey("id_cinema")) {
                                                        if (array.get(i).get("id_cinema").equals(MyStateManager.showCinemaId)) {
                                                            stateManager.setCurCinema(array.get(i));
                                                            SchedaCinemaFragment f = new SchedaCinemaFragment();
                                                            stateManager.getCurFragment().replaceFragment(f, true);
                                                            // Clearing both static fields after the first match
                                                            // makes the auto-open happen once; with no match
                                                            // they stay set and the next group load tries again.
                                                            MyStateManager.showCinema = false;
                                                            MyStateManager.showCinemaId = "";
                                                            break;
                                                        }
                                                    }
                                                }
                                                else {
                                                    if(array.get(i).containsKey("cinema")) {
                                                        if (array.get(i).get("cinema").toLowerCase().equals(MyStateManager.showCinemaId.toLowerCase())) {
                                                            stateManager.setCurCinema(array.get(i));
                                                            SchedaCinemaFragment f = new SchedaCinemaFragment();
                                                            stateManager.getCurFragment().replaceFragment(f, true);
                                                            MyStateManager.showCinema = false;
                                                            MyStateManager.showCinemaId = "";
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }


                                }
                            }
                        });
                }

                @Override
                public void onAPIGetCinemasFromGroupError(String error) {
                    // Same handling as the other error callback: dialog and indicator reset on the
                    // UI thread.
                    Log.d("APIGetCinemasFromGroup", "Error: " + error);

                    if(getActivity()!=null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                loadError();
                                swipeView.setRefreshing(false);
                            }
                        });
                }
            });

            api.getFullData();
        }

    }



    /**
     * Non-cancelable error dialog: Ok cancels it and pops this fragment through the state manager;
     * Retry cancels it and calls refreshAction again, which uses the same API because the flags do
     * not change.
     */
    private void loadError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }








    /**
     * The lifecycle overrides below only call super; nothing is written in onSaveInstanceState, so
     * the flags come back from the arguments and the list data lives only in this instance's
     * fields.
     */
    @Override
    public void onResume()
    {
        super.onResume();


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }




    @Override
    public void onPause()
    {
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
