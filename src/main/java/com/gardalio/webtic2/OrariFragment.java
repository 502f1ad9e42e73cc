/*
 * Shows the showtimes of the current film, grouped by day, and lets the user pick a show and a
 * booking or payment method. onCreateView reads the current film and cinema from the
 * MyStateManager held by the application and fills the poster and header texts. Unless a list is
 * already kept, it starts refreshAction, which loads the cinema info, then (optionally) the
 * borsellino parameters, then the showtimes, posting each result to the UI thread before the next
 * call. setItems groups the rows into date sections for ProgrammazioneAdapter. A tapped show
 * stores the event and the chosen method in the state manager, and nextFrame moves to the seat map
 * or to login.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.ProgrammazioneAdapter;
import com.gardalio.helper.api.APIGetInfoCinema;
import com.gardalio.helper.api.APIGetParametriBorsellino;
import com.gardalio.helper.api.APIGetProgrammazione;
import com.gardalio.helper.api.APIGetProgrammazioneFromFilm;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.text.WordUtils;

public class OrariFragment extends Fragment {

    /**
     * Holds the showtimes; its bottom padding follows the banner's height once an ad loads.
     */
    private ListView listView;
    private TextView title;
    private ActionBar actionBar;
    private MyStateManager stateManager;
    private View rootView;
    /**
     * Poster request URL, built in onCreateView from the current film and cinema.
     */
    private String locUrl;
    private AdView mAdView;
    /**
     * True when the view was filled from the kept list, false when a new fetch was started
     * instead.
     */
    private boolean loaded = false;
    private SwipeRefreshLayout swipeView;
    /**
     * Rebuilt on every non-empty setItems call; never reused across calls.
     */
    private ProgrammazioneAdapter adapter = null;
    /**
     * Last rows passed to setItems, null or empty included. It outlives the view, so when
     * onCreateView runs again on the same instance a non-null list is shown without a new request.
     */
    private ArrayList<HashMap<String,String>> list = null;
    /**
     * Makes showMobilePage("hours") run at most once per fragment instance, however often setItems
     * is called.
     */
    private boolean mobileAdvLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_orari, container, false);

        // Turns off this fragment's menu and asks the activity to rebuild it, so items added by
        // the previous screen disappear.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        // The application context is cast to DataManager to reach the state manager that every
        // screen shares.
        DataManager dataManager = (DataManager) getActivity().getApplicationContext();
        stateManager = dataManager.getStateManager();
        // A new random session id is set each time this view is created, including when the user
        // comes back to it.
        stateManager.setSession(UUID.randomUUID().toString());

        listView = (ListView) rootView.findViewById(R.id.orari_ListView);
        listView.setTextFilterEnabled(false);

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeView.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light);
        // The spinner stays on until one of the success or error callbacks reached from
        // refreshAction clears it.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // A kept list is shown as is; otherwise the full request chain runs.
        if (list != null) {
            setItems(list);
            loaded = true;
        } else {
            refreshAction();
            loaded = false;
        }

        SimpleDraweeView img = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

        // Defaults sent when no cinema or film code applies: "0" for both ids and an empty hash.
        String cod_cinema = "0";
        String cod_film = "0";
        String hashfilm = "";

        // Picks the poster key in priority order. A non-blank HashTitoloFilm is sent alone, with
        // both ids left at "0". Otherwise, with a current cinema, its id_cinema and the film's
        // iCodFilm are sent. Otherwise only the film code is sent, and only in SingleCinema mode.
        // Example: HashTitoloFilm "abc" gives idcinema=0, idevento=0, hash=abc.
        if(stateManager.getCurFilm().containsKey("HashTitoloFilm")
                && stateManager.getCurFilm().get("HashTitoloFilm") != null
                && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")) {
            hashfilm = stateManager.getCurFilm().get("HashTitoloFilm");
        } else if(stateManager.getCurCinema() != null) {
            cod_cinema = stateManager.getCurCinema().get("id_cinema");
            cod_film = stateManager.getCurFilm().get("iCodFilm");
        } else {
            if (Constants.SingleCinema) {
                cod_film = stateManager.getCurFilm().get("iCodFilm");
            }
        }

        // The query carries the cinema id, event id, the hash and two fixed parameters.
        locUrl = "https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx"
                + "?idcinema=" + cod_cinema
                + "&idevento=" + cod_film
                + "&t=0"
                + "&i=png-l"
                + "&hash=" + hashfilm;


        // The image view loads the URL itself, so the progress bar is hidden at once rather than
        // after loading.
        img.setImageURI(locUrl);
        img.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        // Title is shown upper-cased; it is skipped when the film map has no TitoloFilm.
        if (stateManager.getCurFilm() != null &&
                stateManager.getCurFilm().get("TitoloFilm") != null) {
            TextView text = (TextView) rootView.findViewById(R.id.titolo);
            text.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
        }

        if (stateManager.getCurCinema() != null &&
                stateManager.getCurCinema().get("cinema") != null) {
            TextView text = (TextView) rootView.findViewById(R.id.cinema);
            // Name is lower-cased, then each word is capitalized, then "Uci " is restored to upper
            // case. Example: "UCI CINEMAS ROMA" becomes "uci cinemas roma", then "Uci Cinemas
            // Roma", then "UCI Cinemas Roma". The replace only matches "Uci" followed by a space.
            String cinema_fixed = WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase());
            cinema_fixed = cinema_fixed.replace("Uci ","UCI ");
            text.setText(cinema_fixed);
        }

        /** BANNER **/

        if (Constants.HaveBanner) {
            // Banner loading runs only when Constants.HaveBanner is set; otherwise mAdView stays
            // null, and onDestroy checks for that.
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        if (listView != null) {
                            // Pads the list bottom by the banner height in pixels so the last rows
                            // are not hidden under the ad.
                            listView.setPadding(0, 0, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    try {
                        if (listView != null) {
                            // With no ad, the padding goes back to zero so the list uses the full
                            // height.
                            listView.setPadding(0, 0, 0, 0);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Replaces the action bar title with a custom layout on a light grey background, with an
        // up arrow and a transparent icon.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            text.setText(getString(R.string.ScegliDataOra));
        }
    }

    /**
     * Runs the whole load chain: cinema info, then borsellino parameters when enabled, then
     * getProgrammazione. It is started on first view creation, on pull-to-refresh and from the
     * Retry button in loadError.
     */
    private void refreshAction() {
        APIGetInfoCinema api_info = new APIGetInfoCinema(getActivity(), new APIGetInfoCinema.APIGetInfoCinemaCallback() {
            @Override
            public void onAPIGetInfoCinemaOk(final HashMap<String, String> info) {
                // A response can arrive after the fragment is detached; then getActivity() is null
                // and the result is dropped without touching views.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The info is always stored. In SingleCinema mode the same map also
                            // becomes the current cinema, and its "nome" is copied to "cinema" so
                            // code reading the cinema name finds it.
                            stateManager.setCurCinemaInfo(info);
                            if (Constants.SingleCinema) {
                                info.put("cinema", info.get("nome"));
                                stateManager.setCurCinema(info);
                                TextView text = (TextView) rootView.findViewById(R.id.cinema);
                                String cinema_fixed = WordUtils.capitalize(info.get("nome").toLowerCase());
                                text.setText(cinema_fixed);
                            }
                            // Borsellino parameters are fetched before the showtimes. Both success
                            // and error continue to getProgrammazione, so a failure here never
                            // blocks the list; it only leaves the stored parameters unchanged.
                            if (Constants.HaveBorsellino) {
                                APIGetParametriBorsellino api = new APIGetParametriBorsellino(getActivity(), new APIGetParametriBorsellino.APIGetParametriBorsellinoCallback() {
                                    @Override
                                    public void onAPIGetParametriBorsellinoOk(final HashMap<String, String> array) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if (Constants.DEBUG) {
                                                        Log.d("OrariFragment", array.toString());
                                                    }

                                                    stateManager.setParametriBorsellino(array);
                                                    getProgrammazione();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onAPIGetParametriBorsellinoError(String s) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getProgrammazione();
                                                }
                                            });
                                        }
                                    }
                                });
                                // The parameters are keyed by the current cinema's id_cinema;
                                // without a current cinema that step is skipped.
                                if ( stateManager != null &&  stateManager.getCurCinema() != null) {
                                    api.getParametri( stateManager.getCurCinema().get("id_cinema"));
                                } else {
                                    getProgrammazione();
                                }
                            } else {
                                getProgrammazione();
                            }
                        }
                    });
                }
            }

            // A failure here stops the chain: the error dialog is shown and the spinner cleared.
            @Override
            public void onAPIGetInfoCinemaError(String s) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //show error
                            loadError();
                            swipeView.setRefreshing(false);
                        }
                    });
                }
            }
        });
        api_info.getFullData();
    }

    /**
     * Uses the same non-blank HashTitoloFilm test as the poster. With a hash, showtimes come from
     * the per-film API; otherwise from the general one. Every callback path ends by clearing the
     * refresh spinner.
     */
    private void getProgrammazione() {
        if (stateManager.getCurFilm() != null && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")) {
            APIGetProgrammazioneFromFilm api = new APIGetProgrammazioneFromFilm(getActivity(), new APIGetProgrammazioneFromFilm.APIGetProgrammazioneFromFilmCallback() {
                @Override
                public void onAPIGetProgrammazioneFromFilmOk(final ArrayList<HashMap<String, String>> array) {
                    // Results are applied only while the view and activity still exist.
                    if (listView != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setItems(array);
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetProgrammazioneFromFilmError(String s) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //show error
                                loadError();
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });
            api.getFullData();
        } else {
            APIGetProgrammazione api = new APIGetProgrammazione(getActivity(), new APIGetProgrammazione.APIGetProgrammazioneCallback() {
                @Override
                public void onAPIGetProgrammazioneOk(final ArrayList<HashMap<String, String>> array) {
                    if (listView != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setItems(array);
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetProgrammazioneError(String s) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //show error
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

    /**
     * Two passes over the rows. The first collects the distinct sDataSolare days and sorts them
     * ascending. The second builds, for each day, the list of rows on that day. Example: rows on
     * day B, day A, day B, with A before B, give sections [A, B] and cells [[row 2], [row 1, row
     * 3]].
     */
    private void setItems(ArrayList<HashMap<String, String>> array) {

        // Stored before the size check, so an empty or null result is kept too, while the list
        // view keeps its previous adapter.
        list = array;

        if (list != null && list.size() > 0) {

            if (Constants.DEBUG) {
                Log.d("OrariFragment", "setItems: " + array.size());
            }

            ArrayList<ArrayList<HashMap<String, String>>> cells = new ArrayList<>();
            ArrayList<Date> sections = new ArrayList<>();

            // Days are parsed as day/month/year; the resulting Date is midnight of that day.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");

            for (int i = 0; i < array.size(); i++) {
                HashMap<String, String> hash = array.get(i);
                Date section = null;
                try {
                    section = fmt.parse(hash.get("sDataSolare").toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // contains relies on Date.equals, which compares milliseconds; same-day strings
                // parse to the same midnight and so are kept once.
                if (!sections.contains(section))
                    sections.add(section);
            }

            Collections.sort(sections, new DateComparator());

            if (Constants.DEBUG) {
                Log.d("OrariFragment", "setSections: " + sections.size());
            }

            for (int i = 0; i < sections.size(); i++) {
                Date section = sections.get(i);
                ArrayList<HashMap<String, String>> items = new ArrayList<>();
                // Each section scans every row again, re-parsing its date, so the work is sections
                // times rows.
                for (int j = 0; j < array.size(); j++) {
                    HashMap<String, String> hash = array.get(j);
                    Date dt = null;
                    try {
                        dt = fmt.parse(hash.get("sDataSolare").toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (dt.equals(section)) {
                        items.add(hash);
                    }
                }
                cells.add(items);
            }

            if (Constants.DEBUG) {
                Log.d("OrariFragment", "setItems: " + cells.size());
            }

            // The adapter receives the grouped rows and their matching days in the same order,
            // index for index.
            adapter = new ProgrammazioneAdapter(getActivity(), getActivity().getLayoutInflater(), R.layout.fragment_orari_cell, R.id.orari_section, R.id.cell_itemHolder, 0, cells, sections);

            adapter.setInfoActionClickListener(new ProgrammazioneAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View itemView, HashMap<String, String> hash) {

                    // The event is stored first because the checks below read it back through
                    // getCurEvento.
                    stateManager.setCurEvento(hash);

                    int prenota = 0;
                    int compra = 0;
                    int cinecard = 0;
                    int borsellino = 0;

                    // A method is offered only when the cinema info flag parses as "true" and the
                    // event's own flag is "1". Borsellino depends only on the stored parameters
                    // having enabled "1", not on the event.
                    if (Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("prenotazioni")) && stateManager.getCurEvento().get("PrenEnabled").equals("1")) {
                        prenota = 1;
                    }

                    if (Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("acquisti")) && stateManager.getCurEvento().get("CreditCardEnabled").equals("1")) {
                        compra = 1;
                    }

                    if (Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("cinecard")) && stateManager.getCurEvento().get("CinecardEnabled").equals("1")) {
                        cinecard = 1;
                    }

                    if (stateManager.getParametriBorsellino() != null && stateManager.getParametriBorsellino().get("enabled").equals("1")) {
                        borsellino = 1;
                    }

                    // Borsellino alone is not enough. If booking, card and cinecard are all off, a
                    // warning is shown and nothing proceeds.
                    if (prenota == 0 && compra == 0 && cinecard == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.NoAcquistaPrenota))
                                .setCancelable(false)
                                .setTitle(getString(R.string.Attenzione))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }

                    // Options are listed in a fixed order: booking, card, cinecard, borsellino.
                    // Only the enabled ones are added.
                    List<String> options = new ArrayList<String>();

                    if (prenota != 0) {
                        options.add(getString(R.string.Prenota));
                    }
                    if (compra != 0) {
                        options.add(getString(R.string.AcquistaCC));
                    }
                    if (cinecard != 0) {
                        options.add(getString(R.string.AcquistaCinecard));
                    }
                    if (borsellino != 0) {
                        options.add(getString(R.string.AcquistaBorsellino));
                    }
                    String[] items = new String[options.size()];
                    for (int i = 0; i < options.size(); i++) {
                        items[i] = options.get(i);
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.ScegliMetodo));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The tapped label is matched by text, not by position, because the
                            // list's length and order change with the enabled options. Each match
                            // records the mode in the state manager before moving on.
                            if (items[i].equals(getString(R.string.Prenota))) {
                                stateManager.setAcquistaprenota("prenota");
                                nextFrame();
                            } else if (items[i].equals(getString(R.string.AcquistaCinecard))) {
                                stateManager.setAcquistaprenota("cinecard");
                                nextFrame();
                            } else if (items[i].equals(getString(R.string.AcquistaBorsellino))) {
                                stateManager.setAcquistaprenota("borsellino");
                                nextFrame();
                            } else if (items[i].equals(getString(R.string.AcquistaCC))) {
                                stateManager.setAcquistaprenota("acquista");
                                nextFrame();
                            }
                        }
                    });
                    // Cancel only closes the dialog; the current event stays set.
                    builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // Replacing the adapter here also resets the list's scroll position.
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler is created inside runOnUiThread, so the 200 ms delayed call
                        // runs on the main thread. The flag is set even when the activity has gone
                        // by then, so the page is never tried again.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    if (!mobileAdvLoaded) {
                                        if (getActivity() !=  null) {
                                            ((MainActivity) getActivity()).showMobilePage("hours");
                                        }
                                        mobileAdvLoaded = true;
                                    }
                                } catch (Exception e) {
                                    if (Constants.DEBUG) {
                                        Log.e("OrariFragment", e.getLocalizedMessage());
                                    }
                                }
                            }
                        }, 200);
                    }
                });
            }
        }
    }

    /**
     * A logged-in user goes straight to MappaFragment. Otherwise LoginFragment is opened with
     * fromOrari set, so the login screen can tell it was reached from here.
     */
    private void nextFrame() {

        if (stateManager.getIsLogged()) {
            MappaFragment nextFrag = new MappaFragment();
            stateManager.getCurFragment().replaceFragment(nextFrag, true);
        } else {
            LoginFragment nextFrag = new LoginFragment();
            Bundle b = new Bundle();
            b.putBoolean("fromOrari", true);
            nextFrag.setArguments(b);
            stateManager.getCurFragment().replaceFragment(nextFrag, true);
        }
    }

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

    /**
     * The banner view is released with the fragment; it is null when banners are off.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sorts days ascending by Date.compareTo.
     */
    public class DateComparator implements Comparator<Date> {
        @Override
        public int compare(Date p1, Date p2) {
            return p1.compareTo(p2);
        }
    }

    /**
     * Dialog that cannot be dismissed by tapping outside. OK closes this screen through
     * popFragment. Retry reruns the full refreshAction chain from the cinema info request.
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
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
