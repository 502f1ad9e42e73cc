/*
 * Shows cinemas as markers on a Google map and as a distance-sorted list, and opens a follow-up
 * screen when the user picks one. onCreateView reads the navigation flags and wires the widgets,
 * then asks for the map. Once the map has loaded, refreshAction fetches cinemas from one of two
 * APIs, chosen by fromScegliCinema, and builds the markers. When a stored position or a live
 * location fix is available, distances are added and the nearest 20 fill the list. The map, list,
 * markers and title lookup are shared fields reused by the map callbacks, and onDestroyView clears
 * the static map so the next view fetches a fresh one.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.apache.commons.lang3.text.WordUtils;

// ############################ CINEMALOCALIZZA
@SuppressWarnings( "unused" )
public class CinemaLocalizzaFragment extends Fragment {

    /* *** STATIC *** */
    private static View rootView;
    /**
     * Static, so it is shared across instances; it stays null until onMapReady delivers a map and
     * is reset in onDestroyView.
     */
    private static GoogleMap mMap;
    /* ********* */

    // chooser
    private SegmentedRadioGroup chooser;

    // localizza
    private ImageView localizza;
    /**
     * Toggles between map and list; kept hidden until distances are known, because the list is
     * only filled once a position exists.
     */
    private ImageView maplist;

    // actionbar
    private ActionBar actionBar;

    // definizioni
    private boolean loaded = false;
    /**
     * Set once the list has been filled from a position, so the location listener fills it only on
     * the first fix after setUpMap resets it.
     */
    private boolean listloaded = false;
    /**
     * Cinemas from the last successful fetch; when a position is known they are sorted by
     * distance, so index 0 is the nearest cinema.
     */
    private ArrayList<HashMap<String, String>> list;
    /**
     * Marker options kept after a fetch so they can be re-added when a new map instance loads for
     * this same fragment.
     */
    private ArrayList<MarkerOptions> markers;
    /**
     * Maps a marker title to its cinema row so that an info window click can find the cinema; if
     * two cinemas give the same title, the later one replaces the earlier.
     */
    private WeakHashMap<String, HashMap<String, String>> haspMap;
    /**
     * Shows at most the 20 nearest cinemas, and only once distances have been computed.
     */
    private ListView listView;

    // Format
    private DecimalFormat nf;

    // Adapter
    private CinemaListAdapter<HashMap<String, String>> adapter = null;

    /**
     * Holds the shared current position, the chosen cinema and the fragment navigator used for
     * every transition out of this screen.
     */
    private MyStateManager stateManager;

    // Check che quale tab è stata cliccata
    private boolean fromScegliCinema = false;
    /**
     * Both flags come from the fragment arguments and pick the destination after a cinema is
     * chosen; fromScegliCinema wins when both are true.
     */
    private boolean fromTickets = false;

    // Title
    private TextView title;

    /**
     * Sorts cinema rows by their "distance" string, ascending; rows without a distance get
     * Float.MAX_VALUE and so sort after every row that has one.
     */
    public class DistanceComparator implements Comparator<HashMap<String, String>> {
        @Override
        public int compare(HashMap<String, String> left, HashMap<String, String> right) {
            // Distances are stored with a comma decimal separator, so it is turned back into a dot
            // before parsing; for example "1,2" becomes 1.2f.
            Float x = left.get("distance") != null ? Float.parseFloat(left.get("distance").replace(",", ".")) : Float.MAX_VALUE;
            Float y = right.get("distance") != null ? Float.parseFloat(right.get("distance").replace(",", ".")) : Float.MAX_VALUE;
            // Boxed Float comparison; equal distances compare as 0, so Collections.sort keeps
            // their original order.
            return x.compareTo(y);
        }
    }

    public CinemaLocalizzaFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Builds the view, wires the chooser, list and buttons, and starts the map setup whose
     * callbacks later load the data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cinemalocalizza, container, false);

        // No options menu here; invalidating forces the activity to rebuild its menu without this
        // fragment's items, and the screen is locked to portrait.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        /*
         * ritorno dai tab della scelta del canale
         */
        if (this.getArguments() != null) {
            // A flag is set only when the key is present and true; a missing or false key leaves
            // it false.
            if (this.getArguments().containsKey("fromSceglicinema"))
                if (this.getArguments().getBoolean("fromSceglicinema"))
                    fromScegliCinema = true;

            if (this.getArguments().containsKey("fromTickets"))
                if (this.getArguments().getBoolean("fromTickets"))
                    fromTickets = true;
        }

        // Assumes the application context is a DataManager, since the cast fails for any other
        // Application subclass.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        // Formats kilometres with one decimal place; for example 1234 m becomes 1.234 km and then
        // "1.2", before the dot is swapped for a comma.
        nf = new DecimalFormat("0.0");
        // The map is delivered asynchronously when none is cached, so everything that needs it
        // waits for the map callbacks.
        setUpMapIfNeeded();

        // Chooser
        chooser = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_text);
        // Switches the map type by segment id; changes made before the map is ready are ignored
        // because of the null check.
        chooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(mMap != null) {
                    if (i == R.id.button_one) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else if (i == R.id.button_two) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else if (i == R.id.button_three) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });

        // The adapter is created only once per fragment instance, so its click listener and items
        // survive when the view is rebuilt from the back stack.
        if(adapter == null){
            adapter = new CinemaListAdapter<HashMap<String, String>>(getActivity());
            adapter.setFParent(this);
            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's holder, stored as the view tag, carries the row position, which is
                    // used to read the clicked cinema back from the adapter.
                    CinemaListAdapter.PointsHolder holder = (CinemaListAdapter.PointsHolder) view.getTag();
                    int position = holder.position;
                    if(adapter.getItem(position) != null){
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> point = (HashMap<String, String>) adapter.getItem(position);

                        // The chosen cinema is stored before navigating, because the next fragment
                        // reads it from the state manager.
                        stateManager.setCurCinema(point);
                        if(fromScegliCinema){
                            Fragment f = new OrariFragment();
                            stateManager.getCurFragment().replaceFragment(f, true);
                        }else if(fromTickets){

                            Bundle bundle = new Bundle();
                            // Only the ticket screen gets the cinema id as an argument; the other
                            // two destinations rely on the stored current cinema.
                            bundle.putSerializable("cinema", point.get("id_cinema"));
                            Fragment f = new MyPrenotazioniFragment();
                            f.setArguments(bundle);
                            stateManager.getCurFragment().replaceFragment(f, true);
                        }else{
                            Fragment f = new SchedaCinemaFragment();
                            stateManager.getCurFragment().replaceFragment(f, true);
                        }
                    }

                }
            });
        }

        // The list starts hidden, and the maplist button below reveals it later.
        listView = (ListView) rootView.findViewById(R.id.cinema_ListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);
        listView.setVisibility(View.GONE);

        // Localizza
        localizza = (ImageView) rootView.findViewById(R.id.localizza);
        // The icon is tinted with the primary colour; the same Drawable is dimmed to alpha 150
        // while the list is shown.
        final Drawable mDrawable = getResources().getDrawable(R.drawable.map_location);
        localizza.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawable));
        localizza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recentring needs the map and either built markers or a stored position, which
                // are the two inputs that mapToFitMarkers reads.
                if(mMap != null && (markers != null || stateManager.getCoordCur() != null))
                    mapToFitMarkers();
            }
        });

        // maplist
        maplist = (ImageView) rootView.findViewById(R.id.maplist);
        final Drawable mDrawablelist = getResources().getDrawable(R.drawable.btn_list);
        final Drawable mDrawableMap = getResources().getDrawable(R.drawable.btn_map);
        maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawablelist));
        maplist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // List shown: switch back to the map, re-enable the map-only controls and show the
                // list icon for the next toggle.
                if(listView.getVisibility() == View.VISIBLE){
                    maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawablelist));
                    listView.setVisibility(View.GONE);
                    SupportMapFragment myknowmapfragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.cinema_MapView);
                    myknowmapfragment.getView().setVisibility(View.VISIBLE);
                    chooser.setDisabled(false);
                    chooser.changeAlpha(255);
                    localizza.setEnabled(true);
                    if(mDrawable != null){
                        mDrawable.setAlpha(255);
                    }

                }else{
                    // Map shown: hide the map view, then disable and dim the map type chooser and
                    // the locate button, which have no effect on the list.
                    maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawableMap));
                    listView.setVisibility(View.VISIBLE);
                    SupportMapFragment myknowmapfragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.cinema_MapView);
                    myknowmapfragment.getView().setVisibility(View.GONE);
                    chooser.setDisabled(true);
                    chooser.changeAlpha(150);
                    localizza.setEnabled(false);
                    if(mDrawable != null){
                        mDrawable.setAlpha(150);
                    }
                }
            }
        });
        // Revealed by onMapLoaded when a stored position exists, or by the location listener after
        // it fills the list.
        maplist.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * When the static map is still null, it requests one from the child SupportMapFragment and
     * configures it in the callback; otherwise it configures the existing map right away.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment fragmentManager = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.cinema_MapView));
            // getMapAsync calls back on the main thread, so setUpMap runs on the UI thread in both
            // branches.
            fragmentManager.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // Check if we were successful in obtaining the map.
                    if (mMap != null) {
                        setUpMap();
                    }
                }
            });
        }else{
            setUpMap();
        }
    }

    /**
     * Configures a ready map: location layer, UI controls and the three listeners that drive
     * loading, list filling and navigation.
     */
    private void setUpMap() {
        // Resetting this lets the next location fix fill the list again for this map.
        listloaded = false;
        // The blue location dot, and with it location change events, is enabled only when fine or
        // coarse location permission is already granted; no permission is requested here.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // For showing a move to my location button
            mMap.setMyLocationEnabled(true);
        } else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // For zoom button
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // For showing a default location button
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // For map toolbar
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Fills the list from a live fix when the fetch had no stored position to compute
        // distances with; it does nothing once the adapter has rows or the list is already loaded.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location myLocation) {
                // list must already be fetched; a fix that arrives before the fetch finishes is
                // ignored, and a later fix fills the list.
                if(adapter.getCount() == 0 && list != null && !listloaded){
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, String> point = list.get(i);

                        double lat;
                        double lon;
                        try{
                            lat = Double.parseDouble(point.get("latitudine").replace(",", "."));
                            lon = Double.parseDouble(point.get("longitudine").replace(",", "."));
                        }catch (NumberFormatException | NullPointerException ex){
                            // Rows with missing or non-numeric coordinates get no distance and end
                            // up last after sorting.
                            continue;
                        }
                        
                        Location loc2 = new Location("cinema");
                        loc2.setLatitude(lat);
                        loc2.setLongitude(lon);

                        float distance = myLocation.distanceTo(loc2);
                        // distanceTo returns metres, so dividing by 1000 gives kilometres; for
                        // example 15300 m gives "15,3".
                        point.put("distance", nf.format(distance / 1000).replace(".", ","));
                    }
                    // Sorting list in place also reorders it for mapToFitMarkers, which treats
                    // index 0 as the nearest cinema.
                    Collections.sort(list, new DistanceComparator());
                    int num = 0;
                    // Caps the list at 20 rows; for example 35 cinemas give 20 rows and 7 give 7.
                    if(list.size() < 20){
                        num = list.size();
                    }else{
                        num = 20;
                    }
                    // subList is only a view of list, so it is copied into a new ArrayList before
                    // being handed to the adapter.
                    adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, num)));
                    maplist.setVisibility(View.VISIBLE);
                    ((View) maplist.getParent()).findViewById(R.id.maplist_label).setVisibility(View.VISIBLE);
                    // Frames the user's fix and the nearest cinema, instead of the stored position
                    // used by mapToFitMarkers.
                    mapToFitMarkers2(myLocation);
                    listloaded = true;
                }
            }
        });

        // Runs after the map has finished rendering: it fetches data the first time, and on a new
        // map instance it re-adds the markers already built.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // loaded is an instance field, so when this fragment's view is rebuilt it is still
                // true, and the new map, which starts without markers, is filled from the stored
                // options instead of fetching again.
                if(!loaded){
                    refreshAction();
                }else{
                    if (mMap != null) {
                        if (markers != null && markers.size() > 0) {
                            for (int i = 0; i < markers.size(); i++) {
                                MarkerOptions marker = markers.get(i);
                                mMap.addMarker(marker);
                            }
                            mapToFitMarkers();
                        }
                    }
                }

                // With a stored position the list can be filled from the fetch, so the toggle is
                // shown and the location listener is kept from refilling the list.
                if(stateManager.getCoordCur() != null){
                    maplist.setVisibility(View.VISIBLE);
                    ((View) maplist.getParent()).findViewById(R.id.maplist_label).setVisibility(View.VISIBLE);
                    listloaded = true;
                }
            }
        });

        // Opens the cinema whose info window was tapped, found by the marker title in haspMap.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                if(haspMap != null){
                    // The lookup uses the formatted title set when the marker was built, so the
                    // same capitalisation must be applied there.
                    final HashMap<String, String> point = haspMap.get(marker.getTitle());
                    stateManager.setCurCinema(point);
                    try {
                        // Navigation is posted 100 ms later on this thread's Handler, so the map's
                        // click handling finishes before the fragment is replaced.
                        new Handler().postDelayed(new Runnable() {
                        public void run() {
                            next(point);
                        }
                        }, 100);
                    } catch (Exception e) {
                        // If posting fails, it navigates at once.
                        Log.e("Exception", "Exception :: " + e.getMessage());
                        next(point);
                    }
                }
            }
        });
    }

    /**
     * Shared navigation after a cinema is chosen; the destination follows the same flag order as
     * the list click handler.
     */
    private void next(HashMap<String, String> point){
        // Re-reads the state manager from the application context, since this runs from a delayed
        // callback.
        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();

        // Choosing a cinema from the schedule flow leads to its showtimes, the tickets flow to
        // bookings for that cinema id, and any other flow to the cinema's detail card.
        if(fromScegliCinema){
            Fragment f = new OrariFragment();
            stateManager.getCurFragment().replaceFragment(f, true);
        }else if(fromTickets){

            Bundle bundle = new Bundle();
            bundle.putSerializable("cinema", point.get("id_cinema"));
            Fragment f = new MyPrenotazioniFragment();
            f.setArguments(bundle);
            stateManager.getCurFragment().replaceFragment(f, true);
        }else{
            Fragment f = new SchedaCinemaFragment();
            stateManager.getCurFragment().replaceFragment(f, true);
        }
    }

    /**
     * Fetches cinemas and rebuilds the markers, distances and list; the group API is used unless
     * the screen was opened from the cinema choice flow.
     */
    private void refreshAction(){
        if(!fromScegliCinema){
            // Results arrive in a callback and are applied on the UI thread, because markers and
            // the adapter must be changed there.
            new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
                @Override
                public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> array) {
                    // Skips results when the map was cleared or the fragment is detached, because
                    // both are needed to draw markers.
                    if(mMap != null) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null or empty result changes nothing and leaves loaded
                                    // false, so a later map load fetches again.
                                    if (array != null && array.size() > 0) {
                                        list = array;

                                        if (Constants.DEBUG)
                                            Log.d("CinemaLocalizzaFragment", "setItems: " + array.size());

                                        // New collections for each successful fetch; markers
                                        // already on the map are not removed here.
                                        markers = new ArrayList<MarkerOptions>();
                                        haspMap = new WeakHashMap<String, HashMap<String, String>>();
                                        // Distances can only be computed from a stored position;
                                        // without one the list stays unsorted and the location
                                        // listener fills the adapter later.
                                        if(stateManager.getCoordCur() != null){
                                            for (int i = 0; i < list.size(); i++) {
                                                HashMap<String, String> point = list.get(i);

                                                double lat;
                                                double lon;
                                                try{
                                                    lat = Double.parseDouble(point.get("latitudine").replace(",", "."));
                                                    lon = Double.parseDouble(point.get("longitudine").replace(",", "."));
                                                }catch (NumberFormatException | NullPointerException ex){
                                                    continue;
                                                }
                                                
                                                // GET DISTANCE
                                                if(stateManager.getCoordCur() != null){
                                                    Location loc2 = new Location("cinema");
                                                    loc2.setLatitude(lat);
                                                    loc2.setLongitude(lon);

                                                    // Distance in metres from the stored position,
                                                    // converted to the comma decimal kilometre string
                                                    // that DistanceComparator parses.
                                                    float distance = stateManager.getCoordCur().distanceTo(loc2);
                                                    point.put("distance", nf.format(distance / 1000).replace(".", ","));
                                                }
                                            }
                                            // After sorting, index 0 is the nearest cinema with
                                            // coordinates, and both the marker loop and
                                            // mapToFitMarkers rely on that order.
                                            Collections.sort(list, new DistanceComparator());
                                        }

                                        // Builds one marker per cinema with parsable coordinates;
                                        // rows without them appear only in the list.
                                        for (int i = 0; i < list.size(); i++) {
                                            HashMap<String, String> point = list.get(i);


                                            double lat;
                                            double lon;
                                            try{
                                                lat = Double.parseDouble(point.get("latitudine").replace(",", "."));
                                                lon = Double.parseDouble(point.get("longitudine").replace(",", "."));
                                            }catch (NumberFormatException | NullPointerException ex){
                                                continue;
                                            }
                                            
                                            // The name and address are lowercased, then each word
                                            // is capitalised, and the "Uci " prefix is restored to
                                            // "UCI "; for example "UCI CINEMAS MILANO" becomes
                                            // "UCI Cinemas Milano".
                                            MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).title(WordUtils.capitalize(point.get("cinema").toLowerCase()).replace("Uci ", "UCI ")).snippet(WordUtils.capitalize(point.get("indirizzo").toLowerCase()));
                                            mMap.addMarker(marker);

                                            // The key is the exact title shown in the info window,
                                            // which is what onInfoWindowClick looks up.
                                            haspMap.put(marker.getTitle(), point);

                                            markers.add(marker);
                                        }

                                        // Frames either the stored position and nearest cinema, or
                                        // all markers when no position is stored.
                                        mapToFitMarkers();

                                        // The list is filled here only when distances exist;
                                        // otherwise the location listener fills it.
                                        if(stateManager.getCoordCur() != null){
                                            int num = 0;
                                            if(list.size() < 20){
                                                num = list.size();
                                            }else{
                                                num = 20;
                                            }
                                            // The first 20 of the sorted rows, copied out of the
                                            // subList view.
                                            adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, num)));
                                        }

                                        // Marks data as fetched, so the next map load of this
                                        // fragment re-adds markers instead of fetching again.
                                        loaded = true;
                                    }
                                }
                            });
                        }
                    }
                }
                // Fetch failure: the error dialog is shown on the UI thread, and only while the
                // fragment is still attached.
                @Override
                public void onAPIGetCinemasFromGroupError(String errorMessage) {
                    // Logged only in debug builds.
                    if (Constants.DEBUG)
                        Log.d("APIGetCinemasFromGroup", "Error: " + errorMessage);

                    // getActivity() is null after the fragment detaches, so no dialog is shown
                    // then.
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }
            }).getFullData();
        }else{
            // Same processing as the group branch, but with the coordinate and film API and
            // without the "UCI" title fix.
            new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {

                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {
                    // Results are ignored when the map is gone or the fragment is detached.
                    if(mMap != null){
                        if(getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Null or empty results leave every field unchanged and loaded
                                    // false.
                                    if(array != null && array.size() > 0){
                                        list = array;

                                        if(Constants.DEBUG)
                                            Log.d("CinemaLocalizzaFragment", "setItems: " + array.size());

                                        // Cleared for each successful fetch, before distances are
                                        // added and the rows are sorted.
                                        markers = new ArrayList<MarkerOptions>();
                                        if(stateManager.getCoordCur() != null) {
                                            for (int i = 0; i < list.size(); i++) {
                                                HashMap<String, String> point = list.get(i);

                                                double lat;
                                                double lon;
                                                try{
                                                    lat = Double.parseDouble(point.get("latitudine").replace(",", "."));
                                                    lon = Double.parseDouble(point.get("longitudine").replace(",", "."));
                                                }catch (NumberFormatException | NullPointerException ex){
                                                    continue;
                                                }

                                                // GET DISTANCE
                                                if(stateManager.getCoordCur() != null){
                                                    Location loc2 = new Location("cinema");
                                                    loc2.setLatitude(lat);
                                                    loc2.setLongitude(lon);

                                                    float distance = stateManager.getCoordCur().distanceTo(loc2);
                                                    point.put("distance", nf.format(distance / 1000).replace(".", ","));
                                                }
                                            }
                                            Collections.sort(list, new DistanceComparator());
                                        }

                                        // The title map is rebuilt after sorting, so each key
                                        // points to the same row object that the list holds.
                                        haspMap = new WeakHashMap<String, HashMap<String, String>>();
                                        for (int i = 0; i < list.size(); i++) {
                                            HashMap<String, String> point = list.get(i);

                                            double lat;
                                            double lon;
                                            try{
                                                lat = Double.parseDouble(point.get("latitudine").replace(",", "."));
                                                lon = Double.parseDouble(point.get("longitudine").replace(",", "."));
                                            }catch (NumberFormatException | NullPointerException ex){
                                                continue;
                                            }

                                            // Titles here skip the "UCI" replacement, so haspMap
                                            // keys match exactly what this marker shows.
                                            MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).title(WordUtils.capitalize(point.get("cinema").toLowerCase())).snippet(WordUtils.capitalize(point.get("indirizzo").toLowerCase()));
                                            mMap.addMarker(marker);

                                            haspMap.put(marker.getTitle(), point);

                                            markers.add(marker);
                                        }

                                        // Fits the camera to the stored position and nearest
                                        // cinema, or to all markers built above.
                                        mapToFitMarkers();

                                        if(stateManager.getCoordCur() != null){
                                            int num = 0;
                                            if(list.size() < 20){
                                                num = list.size();
                                            }else{
                                                num = 20;
                                            }
                                            adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, num)));
                                        }

                                        // Marks the fetch as done so that a later map load reuses
                                        // these markers.
                                        loaded = true;
                                    }
                                }
                            });
                        }
                    }
                }

                // Reports the failure through the same dialog as the group API.
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmError(String errorMessage) {
                    if (Constants.DEBUG)
                        Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: " + errorMessage);

                    // Shows the dialog only while attached, on the UI thread.
                    if(getActivity() != null){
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
    }

    /**
     * Shows a dialog the user cannot dismiss: OK leaves this screen through the navigator, and
     * Retry runs refreshAction again.
     */
    private void loadError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setCancelable(false) means the back key cannot close it, so the user must pick one of
        // the two buttons.
        builder.setMessage(getString(R.string.ServerError))
        .setCancelable(false)
        .setTitle(getString(R.string.Errore))
        .setNegativeButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Pops this fragment, returning to the previous screen.
                        stateManager.getCurFragment().popFragment();
                    }
                })
        .setNeutralButton(getString(R.string.Retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Retries with the same API choice, since fromScegliCinema is unchanged.
                        refreshAction();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * set zoom to a map with markers.
     */
    private void mapToFitMarkers() {
        // Builds camera bounds from the stored position and the nearest cinema, or from every
        // marker when no position is stored.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int padding;
        // With a stored position the view shows the user and the closest cinema rather than every
        // marker.
        if(stateManager.getCoordCur() != null){
            double lat = stateManager.getCoordCur().getLatitude();
            double lng = stateManager.getCoordCur().getLongitude();
            builder.include(new LatLng(lat, lng));

            // After sorting, index 0 is the nearest cinema; if its coordinates do not parse, the
            // bounds hold the user's position only.
            if(list != null && list.size() > 0){
                HashMap<String, String> map = list.get(0);

                double lat2;
                double lng2;
                try{
                    lat2 = Double.parseDouble(map.get("latitudine").replace(",", "."));
                    lng2 = Double.parseDouble(map.get("longitudine").replace(",", "."));
                    builder.include(new LatLng(lat2, lng2));
                }catch (NumberFormatException | NullPointerException ex){
                }
            }
            // A larger padding in pixels keeps the two points well inside the screen edges.
            padding = 120; // padding around the cinemas all the way around the screen
        }else{
            // Reached only when no position is stored; markers must already be built, as both call
            // paths ensure.
            for (MarkerOptions marker : markers) {
                builder.include(marker.getPosition());
            }
            padding = 30; // padding around the cinemas all the way around the screen
        }



        // The bounds are the smallest box holding every included point, with newLatLngBounds
        // fitting that box within the padding.
        LatLngBounds bounds = builder.build();
        // newLatLngBounds needs the map to be laid out, which holds here because the callers run
        // after the map has loaded or from a user tap.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.moveCamera(cu);
    }

    /**
     * set zoom to a map with markers.
     */
    private void mapToFitMarkers2(Location myLocation) {
        // Same framing as mapToFitMarkers, but centred on a live location fix instead of the
        // stored position.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int padding;
        // The location listener always passes a fix, so this branch frames the user and the
        // nearest cinema by distance.
        if(myLocation != null){
            double lat = myLocation.getLatitude();
            double lng = myLocation.getLongitude();
            builder.include(new LatLng(lat, lng));

            if(list != null && list.size() > 0){
                HashMap<String, String> map = list.get(0);

                double lat2;
                double lng2;
                try{
                    lat2 = Double.parseDouble(map.get("latitudine").replace(",", "."));
                    lng2 = Double.parseDouble(map.get("longitudine").replace(",", "."));
                    builder.include(new LatLng(lat2, lng2));
                }catch (NumberFormatException | NullPointerException ex){
                }
            }
            // Same 120 pixel padding as the stored position case.
            padding = 120; // padding around the cinemas all the way around the screen
        }else{
            // Reached only for a null location, and then relies on markers already being built.
            for (MarkerOptions marker : markers) {
                builder.include(marker.getPosition());
            }
            padding = 30; // padding around the cinemas all the way around the screen
        }



        // Moves the camera at once, without animation, to the computed bounds.
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.moveCamera(cu);
    }

    /**
     * Clearing the static map means the next view requests a map from its own SupportMapFragment
     * instead of reusing the one tied to this destroyed view.
     */
    @Override
    public void onDestroyView() {
        // The fragment's fields such as loaded, markers and the adapter are kept, which lets
        // onMapLoaded restore the markers when the view is created again.
        super.onDestroyView();
        mMap = null;
    }

    /**
     * Only defers to the superclass; no map or list state is refreshed on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only forwards the result to the superclass; no request code is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}

// ############################ FINE CINEMALOCALIZZA
