/*
 * Shows an event's seat map, lets the user pick up to 8 seats with a fare for each, and passes the
 * chosen set to the next purchase or booking screen. onCreateView fills the header from the state
 * manager and, on first load, starts the social-distance call; whatever it answers, refreshAction2
 * then fetches the map, and prepareMap turns its sectors into SeatMap entries for the custom map
 * view. Every tap comes back through seatSelected. That method checks limits, seat kinds and
 * placement, either through the remote seat check or through the local rules. Then
 * selectPriceFromSeat and updateSeatWithPrice add the seat, or deselectOriginal releases it. The
 * fields selected, prezzo, lastcheck and conditions carry this state between calls and across view
 * rebuilds.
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
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MapCustom;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APICheckPostiMappa;
import com.gardalio.helper.api.APIGetMappaEvento;
import com.gardalio.helper.api.APISocialDistance;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

// --------------------------------------------------------------------------------------
// MAPPA DEI POSTI
// --------------------------------------------------------------------------------------
public class MappaFragment extends Fragment {

    private TextView title;
    private ActionBar actionBar;
    /**
     * Set by prepareMap once the seats exist. When onCreateView runs again it rebuilds the map
     * from the kept response and keeps the current selection, instead of fetching again and
     * starting empty.
     */
    private boolean loaded = false;
    /**
     * Running total of the fares of the held seats. updateSeatWithPrice adds to it and the two
     * release paths subtract from it. It is shown with two decimals and a comma; for example 8.5
     * is shown as 8,50 €.
     */
    private float prezzo = 0;
    private TextView prezzo_value;
    private TextView posti_value;
    private DecimalFormat nf;
    private Button conferma;

    /**
     * Last map response handed to prepareMap. canCancelPosition and checkSeatPosition walk its
     * settori and posti lists again, in response order, to judge placement.
     */
    private HashMap<String, Object> map = null;
    /**
     * Distinct sector names in image order. The sector at index i uses the drawables numbered i +
     * 1: seat_free_, seat_occupied_, seat_booking_ and seat_legend_.
     */
    private ArrayList<String> setImgMap = null;
    /**
     * Every seat built by prepareMap across all sectors. updateListaPosti enables or dims these
     * entries.
     */
    private ArrayList<SeatMap> seats = null;
    /**
     * Seats currently held, in the order they were added. seatSelected caps the list at 8, and the
     * confirm button copies it to the state manager.
     */
    private ArrayList<SeatMap> selected = null;
    private MapCustom mapView = null;
    private View rootView;

    private MyStateManager stateManager;
    private QuickAction quickAction;

    /**
     * Keeps showMobilePage from running again once it has completed for this fragment instance,
     * even when prepareMap runs again after a view rebuild.
     */
    private boolean mobileAdvLoaded = false;
    /**
     * Answer of the social-distance call. When true, new selections and multi-seat releases go
     * through the remote seat check; when false, only checkSeatPosition and canCancelPosition
     * decide.
     */
    private boolean socialdistance = false;

    /**
     * Latest seat-check response, kept on success or error. updateListaPosti reads its
     * postiSuggeriti list to decide which seats stay tappable.
     */
    HashMap<String, Object> lastcheck = null;

    /**
     * Condition answers sent with every remote seat check. The congiunti key starts at -1, is set
     * from the server's condition dialog, and goes back to -1 whenever updateListaPosti runs with
     * no check or nothing held.
     */
    private HashMap<String, String> conditions = new HashMap<>();

    /**
     * Builds the view every time the fragment is shown. It hides the host's tab bar, locks
     * portrait, fills the title, cinema, date and price header from the state manager's current
     * film, cinema and event, and wires the map and confirm button. On first load it starts the
     * remote chain; after a rebuild it replays the kept map and selection. The casts require the
     * host activity to be MainActivity and the application context to be DataManager.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mappa, container, false);

        // set action bar
        setHasOptionsMenu(true);
        // Makes the host rebuild its menu so onCreateOptionsMenu adds the legend item for this
        // screen.
        getActivity().invalidateOptionsMenu();
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.INVISIBLE);

        // set portrait orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // set start color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // On Lollipop and later the status bar takes colorPrimary; the flag is needed before
            // setStatusBarColor has any effect.
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        // instaza common object
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        // congiunti default
        if (!conditions.containsKey("congiunti")) {
            // The default is written only when the key is absent, so a value set by a condition
            // dialog is not overwritten by a view rebuild.
            conditions.put("congiunti", "-1");
        }

        // Two fixed decimals. Call sites then swap a dot for a comma, so 12.5 shows as 12,50 where
        // the default locale prints a dot.
        nf = new DecimalFormat("0.00");

        // Titolo film
        TextView titolo_label = (TextView) rootView.findViewById(R.id.titolo_label);
        // Each label keeps its layout text and gets a colon appended. The view is inflated fresh
        // on each call, so the colon is never doubled.
        titolo_label.setText(titolo_label.getText() + ":");
        TextView titolo_value = (TextView) rootView.findViewById(R.id.titolo_value);
        // The upper-cased film title comes straight from the current film map. A missing
        // TitoloFilm value would throw here, before the map loads.
        titolo_value.setText(((String) stateManager.getCurFilm().get("TitoloFilm")).toUpperCase());

        // Cinema
        TextView cinema_label = (TextView) rootView.findViewById(R.id.cinema_label);
        cinema_label.setText(cinema_label.getText() + ":");
        TextView cinema_value = (TextView) rootView.findViewById(R.id.cinema_value);
        cinema_value.setText(((String) stateManager.getCurCinema().get("cinema")).toUpperCase());

        // Data
        TextView data_label = (TextView) rootView.findViewById(R.id.data_label);
        data_label.setText(data_label.getText() + ":");
        TextView data_value = (TextView) rootView.findViewById(R.id.data_value);
        // Date and start time of the current event are joined with " - ".
        data_value.setText(((String) stateManager.getCurEvento().get("sDataSolare") + " - " + (String) stateManager.getCurEvento().get("sOraInizio")));

        // Prezzo
        TextView prezzo_label = (TextView) rootView.findViewById(R.id.prezzo_label);
        prezzo_label.setText(prezzo_label.getText() + ":");
        prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);
        // Shows the current total. On first load this is 0,00 €, and after a rebuild it is the
        // total kept from before.
        String prezzo_string = nf.format(prezzo).replace(".", ",") + " €";
        prezzo_value.setText(prezzo_string);

        // Posti
        TextView posti_label = (TextView) rootView.findViewById(R.id.posti_label);
        posti_label.setText(posti_label.getText() + ":");
        posti_value = (TextView) rootView.findViewById(R.id.posti_value);

        // custom map
        mapView = (MapCustom) rootView.findViewById(R.id.mappa);
        // Every seat tap in the custom view arrives here. The seat's raw data is logged only when
        // Constants.DEBUG is set.
        mapView.setCallback(new MapCustom.MapCustomCallback() {

            @Override
            public void onPostoSelected(SeatMap seatMap) {

                if (Constants.DEBUG) {
                    Log.d("SELEZIONATO", seatMap.getPosto().toString());
                }

                // select seat
                seatSelected(seatMap);
            }
        });

        // conferma
        conferma = (Button) rootView.findViewById(R.id.conferma);
        // Copies the total and the selection to the state manager, then replaces this fragment
        // with the next screen chosen by the mode string. An unrecognised mode performs only the
        // copy.
        conferma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stateManager.setCurPrezzo(prezzo);
                stateManager.setCurPosti(selected);
                if (stateManager.getAcquistaprenota().equals("prenota")) {
                    PrenotaFragment fragment = new PrenotaFragment();
                    stateManager.getCurFragment().replaceFragment(fragment, true);
                } else if (stateManager.getAcquistaprenota().equals("cinecard")) {
                    CinecardFragment fragment = new CinecardFragment();
                    stateManager.getCurFragment().replaceFragment(fragment, true);
                } else if (stateManager.getAcquistaprenota().equals("borsellino")) {
                    BorsellinoFragment fragment = new BorsellinoFragment();
                    stateManager.getCurFragment().replaceFragment(fragment, true);
                } else if (stateManager.getAcquistaprenota().equals("acquista")) {
                    // In purchase mode, the cinema info's circuito_di_pagamento value chooses one
                    // of two dedicated purchase fragments. Null info, a missing or null key, or
                    // any other value falls back to AcquistaFragment.
                    if (stateManager.getCurCinemaInfo() != null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento") != null && ((String) stateManager.getCurCinemaInfo().get("circuito_di_pagamento")).equals("STRIPE")) {
                        AcquistaStripeFragment fragment = new AcquistaStripeFragment();
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    } else if (stateManager.getCurCinemaInfo() != null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento") != null && ((String) stateManager.getCurCinemaInfo().get("circuito_di_pagamento")).equals("XPAY")) {
                        AcquistaXPayFragment fragment = new AcquistaXPayFragment();
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    } else {
                        AcquistaFragment fragment = new AcquistaFragment();
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    }
                }
            }
        });

        // set title and reload
        if (!loaded) {
            // First load: a fresh empty selection, then the asynchronous social-distance and map
            // calls. The map and legend appear only when those calls answer.
            selected = new ArrayList<SeatMap>();
            refreshAction();
        } else {
            // Rebuilt view: seats are recreated from the kept response, the held seats are marked
            // in the view again, and the list and suggestions are refreshed from lastcheck.
            prepareMap(map);
            mapView.reloadSelected(selected);
            conferma.setEnabled(true);
            updateListaPosti();
        }
        return rootView;
    }

    /**
     * Styles the support action bar with a custom title view that shows the select-seats string
     * and an up button. This is skipped when the activity has no support action bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // action bar show home button
            actionBar.setDisplayHomeAsUpEnabled(true);

            // setCustom view
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent icon keeps the bar without a visible logo next to the custom title.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(getString(R.string.SelezionaPosti));
        }
    }

    /**
     * First step of loading: asks the social-distance service whether remote seat checks apply.
     * Both the success and the error callback switch to the UI thread, store the flag and continue
     * to refreshAction2, so the map loads either way. If the fragment is no longer attached when
     * the answer arrives (getActivity null), the chain stops there.
     */
    private void refreshAction() {
        APISocialDistance distance = new APISocialDistance(getActivity(), new APISocialDistance.APISocialDistanceCallback() {

            @Override
            public void onAPISocialDistanceOk(String esito) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            socialdistance = true;
                            refreshAction2();
                        }
                    });
                }
            }

            @Override
            public void onAPISocialDistanceError(String esito) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            socialdistance = false;
                            refreshAction2();
                        }
                    });
                }
            }
        });
        // Starts the request. The callbacks above run later, so onCreateView returns before any
        // seat exists.
        distance.checkSocialDistance();
    }

    /**
     * Fetches the full event map. On success the response is stored in the state manager and built
     * by prepareMap; on error loadError offers retry or back. The mode string picks the argument:
     * prenota sends 1, cinecard sends 2, and acquista and borsellino both send 3. Any other mode
     * sends no request, so the map stays empty and no dialog appears.
     */
    private void refreshAction2() {
        // api crea mappa
        APIGetMappaEvento api = new APIGetMappaEvento(getActivity(), new APIGetMappaEvento.APIGetMappaEventoCallback() {

            @Override
            public void onAPIGetMappaEventoOk(final HashMap<String, Object> esito) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            stateManager.setCurMap(esito);
                            prepareMap(esito);
                        }
                    });
                }
            }

            @Override
            public void onAPIGetMappaEventoError(String esito) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        });
        // create the map
        if (stateManager.getAcquistaprenota().equals("prenota")) {
            api.getFullData("1");
        } else if (stateManager.getAcquistaprenota().equals("cinecard")) {
            api.getFullData("2");
        } else if (stateManager.getAcquistaprenota().equals("acquista")) {
            api.getFullData("3");
        } else if (stateManager.getAcquistaprenota().equals("borsellino")) {
            api.getFullData("3");
        }

    }

    /**
     * Turns a map response into seats for the view. It needs a non-empty settori list and a values
     * map whose max_colonna and max_fila parse as integers, which give the grid size. Otherwise it
     * calls loadError, and a non-numeric value throws instead. It keeps the response in map,
     * orders the sector images, builds one SeatMap per posti entry with a drawable chosen by
     * tipologia and status, then passes everything to the view and builds the legend.
     */
    private void prepareMap(HashMap<String, Object> esito) {
        map = esito;
        // ready to make map
        ArrayList<HashMap<String, String>> prezzi;
        // The checks cover settori and values only. Each sector must still carry attributes, posti
        // and prezzi, or the loops below throw.
        if (((ArrayList<HashMap<String, Object>>) esito.get("settori")) != null && ((ArrayList<HashMap<String, Object>>) esito.get("settori")).size() > 0 && esito.get("values") != null) {
            int max_col = Integer.parseInt(((HashMap<String, String>) esito.get("values")).get("max_colonna"));
            int max_row = Integer.parseInt(((HashMap<String, String>) esito.get("values")).get("max_fila"));

            // carica mappa
            ArrayList<HashMap<String, Object>> sections = (ArrayList<HashMap<String, Object>>) esito.get("settori");

            // determina quale immagine utilizzare per la mappa
            setImgMap = new ArrayList<String>();
            // Collects each distinct sector name once, in the order first seen.
            ArrayList<String> imgManca = new ArrayList<String>();
            for (int i = 0; i < sections.size(); i++) {
                HashMap<String, Object> sec = sections.get(i);
                if (!imgManca.contains(((HashMap<String, String>) sec.get("attributes")).get("nome"))) {
                    imgManca.add(((HashMap<String, String>) sec.get("attributes")).get("nome"));
                    if (((HashMap<String, String>) sec.get("attributes")).get("nome").equals("NORMALE")) {
                    } else if (((HashMap<String, String>) sec.get("attributes")).get("nome").equals("VIP")) {
                    }
                }
            }
            // define seat image
            for (int i = 0; i < imgManca.size(); i++) {
                // NORMALE and PLATEA go first so they take the lowest image numbers, and the other
                // names follow. Example: sectors VIP, NORMALE, VIP, GALLERIA give imgManca [VIP,
                // NORMALE, GALLERIA] and setImgMap [NORMALE, VIP, GALLERIA], so VIP seats use
                // seat_free_2.
                if (imgManca.get(i).equals("NORMALE") || imgManca.get(i).equals("PLATEA")) {
                    setImgMap.add(imgManca.get(i));
                }
            }
            // Appends the remaining names; the contains test keeps NORMALE and PLATEA from being
            // added twice.
            for (int i = 0; i < imgManca.size(); i++) {
                if (setImgMap.contains(imgManca.get(i))) {
                } else {
                    setImgMap.add(imgManca.get(i));
                }
            }

            // create seats
            seats = new ArrayList<SeatMap>();
            // d and indiceImg are declared outside the loops, so their values carry over. A
            // LOVE_SEAT entry that matches none of its four cases keeps the drawable of the
            // previous seat.
            Drawable d = null;
            int indiceImg = 0;
            for (int i = 0; i < sections.size(); i++) {
                HashMap<String, Object> sec = sections.get(i);

                // Finds this sector's position in setImgMap. Names there are distinct, so exactly
                // one index matches, and for example the third name gives image number 3.
                for (int q = 0; q < setImgMap.size(); q++) {
                    if (setImgMap.get(q).equals(((HashMap<String, String>) sec.get("attributes")).get("nome"))) {
                        indiceImg = q;
                    }
                }

                prezzi = (ArrayList<HashMap<String, String>>) sec.get("prezzi");
                boolean isDx = false;
                boolean isSx = false;
                ArrayList<HashMap<String, String>> posti = (ArrayList<HashMap<String, String>>) sec.get("posti");
                // immagine
                for (int k = 0; k < posti.size(); k++) {
                    HashMap<String, String> post = posti.get(k);
                    // DISABILE and ACCOMPAGNATORE seats have their own free images and share one
                    // occupied image. Status 0 counts as free, and any other value counts as
                    // occupied.
                    if (post.get("tipologia").equals("DISABILE")) {
                        if (post.get("status").equals("0")) {
                            d = getResources().getDrawable(R.drawable.seat_h_free);
                        } else {
                            d = getResources().getDrawable(R.drawable.seat_h_occupied);
                        }
                        isDx = false;
                        isSx = false;
                    } else if (post.get("tipologia").equals("ACCOMPAGNATORE")) {
                        if (post.get("status").equals("0")) {
                            d = getResources().getDrawable(R.drawable.seat_a_free);
                        } else {
                            d = getResources().getDrawable(R.drawable.seat_h_occupied);
                        }
                        isDx = false;
                        isSx = false;
                    } else if (post.get("tipologia").equals("RISERVATO") || post.get("tipologia").equals("NON VENDIBILE") || post.get("tipologia").equals("BLOCCATI")) {
                        if (post.get("status").equals("0")) {
                            d = getResources().getDrawable(R.drawable.seat_disabled_free);
                        } else {
                            d = getResources().getDrawable(R.drawable.seat_disabled_free);
                        }
                        isDx = false;
                        isSx = false;
                    } else if (post.get("tipologia").contains("LOVE_SEAT")) {
                        if (post.get("status").equals("0") && post.get("tipologia").equals("LOVE_SEAT L")) {
                            d = getResources().getDrawable(R.drawable.seat_love_sx_free);
                            isSx = true;
                            isDx = false;
                        } else if (post.get("status").equals("0") && post.get("tipologia").equals("LOVE_SEAT R")) {
                            d = getResources().getDrawable(R.drawable.seat_love_dx_free);
                            isSx = false;
                            isDx = true;
                        } else if (post.get("status").equals("1") && post.get("tipologia").equals("LOVE_SEAT L")) {
                            d = getResources().getDrawable(R.drawable.seat_love_sx_occupied);
                            isSx = true;
                            isDx = false;
                        } else if (post.get("status").equals("1") && post.get("tipologia").equals("LOVE_SEAT R")) {
                            d = getResources().getDrawable(R.drawable.seat_love_dx_occupied);
                            isSx = false;
                            isDx = true;
                        } else {
                            isSx = false;
                            isDx = false;
                        }
                    } else {
                        // Ordinary seats use the sector's numbered drawable, looked up by name at
                        // runtime. For example, indiceImg 1 with status 1 gives seat_occupied_2.
                        // getIdentifier returns 0 when no drawable has that name, and getDrawable
                        // then throws Resources.NotFoundException.
                        String idImgS = "";
                        if (post.get("status").equals("0")) {
                            idImgS = "seat_free_" + (indiceImg + 1);
                        } else {
                            idImgS = "seat_occupied_" + (indiceImg + 1);
                        }
                        // determina ID immagine
                        int idImg = getResources().getIdentifier(idImgS, "drawable", getActivity().getPackageName());
                        d = getResources().getDrawable(idImg);
                        isDx = false;
                        isSx = false;
                    }

                    // Set Seat
                    SeatMap seat = new SeatMap();
                    seat.setPosto(post);
                    seat.setStatus(post.get("status"));
                    seat.setSettore((HashMap<String, String>) sec.get("attributes"));

                    // In borsellino mode with Constants.HaveBorsellino set, a non-empty
                    // other.price_list_borsellino gives the seat a new list: the sector fares
                    // followed by those entries. In every other case the seat holds the sector's
                    // own prezzi list object, shared with every seat of that sector.
                    if (Constants.HaveBorsellino && stateManager.getAcquistaprenota().equals("borsellino")) {
                        if (map.get("other") != null && ((HashMap<String, Object>) map.get("other")).get("price_list_borsellino") != null && ((ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) map.get("other")).get("price_list_borsellino")).size() > 0) {
                            ArrayList<HashMap<String, String>> pr = new ArrayList<>();
                            pr.addAll(prezzi);
                            pr.addAll((ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) map.get("other")).get("price_list_borsellino"));
                            seat.setPrezzo(pr);
                        } else {
                            seat.setPrezzo(prezzi);
                        }
                    } else {
                        seat.setPrezzo(prezzi);
                    }
                    seat.setIsDx(isDx);
                    seat.setIsSx(isSx);
                    seat.setImage(d);
                    seat.setImageOriginal(d);
                    seats.add(seat);
                }
            }

            // Create full map
            mapView.setMappa(seats, max_col, max_row);
            setLegenda();

            // Marked only after a complete build, so an error part-way leaves loaded false and the
            // next onCreateView fetches again.
            loaded = true;

            // The host's showMobilePage("map") runs once per fragment instance. An exception from
            // it is caught, which leaves mobileAdvLoaded false, so the call is tried again on the
            // next build.
            try {
                if (!mobileAdvLoaded) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showMobilePage("map");
                    }
                    mobileAdvLoaded = true;
                }
            } catch (Exception e) {

            }
        } else {
            loadError();
        }
    }

    /**
     * Handles a seat tap; seats disabled by updateListaPosti are ignored. For a seat not yet held,
     * it enforces the 8-seat cap and fare availability, refuses VIP sectors in cinecard mode,
     * warns before DISABILE and ACCOMPAGNATORE seats, and refuses reserved kinds. Other seats go
     * to the remote check or to checkSeatPosition before a fare is chosen. For a held seat it
     * releases it, asking the server first when more than one is held. The condition dialog calls
     * it again with the same seat.
     */
    private void seatSelected(SeatMap seat) {

        // posto abilitato
        if (seat.getEnabled()) {

            // non è un posto già booking
            if (!seat.isBooking) {

                // limite posti selezionabili raggiunto
                if (selected.size() == 8) {
                    // The tap is ignored once 8 seats are held, with no message.
                    return;
                }

                // prendo tutti i prezzi del posto
                ArrayList<HashMap<String, String>> prezzi = seat.getPrezzo();

                // In borsellino mode the seat's fare list is narrowed in place to the tipo
                // BORSELLINO entries, when there are any. Seats that share the sector's list
                // object see the narrowed list too.
                if (stateManager.getAcquistaprenota().equals("borsellino")) {
                    ArrayList<HashMap<String, String>> newPriceList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < prezzi.size(); i++) {
                        if (prezzi.get(i).get("tipo").equals("BORSELLINO")) {
                            newPriceList.add(prezzi.get(i));
                        }
                    }
                    if (newPriceList.size() > 0) {
                        prezzi.clear();
                        prezzi.addAll(newPriceList);
                    }
                }

                // se non ci sono tariffe per questo posto (tranne cinecard!)
                if (prezzi.size() == 0 && !stateManager.getAcquistaprenota().equals("cinecard")) {
                    // No fare and not cinecard: only an alert is shown, and the seat stays free.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.NoPriceTicket)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // controllo i posti selezionati
                else if (selected.size() < 8 && (prezzi.size() > 0 || stateManager.getAcquistaprenota().equals("cinecard"))) {
                    // se è la cinecard non è possibile prenotare posti il VIP
                    if ((seat.getSettore().get("nome").contains("VIP")) && stateManager.getAcquistaprenota().equals("cinecard")) {
                        // Cinecard mode refuses any sector whose name contains VIP.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.NoCinecardVip)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // se è posto disabile o relativo accompagnatore mostra messaggio
                    else if ((seat.getPosto().get("tipologia").equals("DISABILE"))) {
                        // DISABILE seats need confirmation first. Prosegui runs the local
                        // checkSeatPosition and then fare selection, even when socialdistance is
                        // on, so the server check is not used for these seats.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.DisabileWarning)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setNeutralButton(getString(R.string.Prosegui), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // controllo la posizione del posto acquistabile
                                if (checkSeatPosition(seat)) {
                                    selectPriceFromSeat(seat);
                                } else {
                                    postiAdiacentiError();
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if ((seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE"))) {
                        // ACCOMPAGNATORE seats follow the same confirm-then-local-check path as
                        // DISABILE seats, with their own warning text.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.AccompagnatoreWarning)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setNeutralButton(getString(R.string.Prosegui), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // controllo la posizione del posto acquistabile
                                if (checkSeatPosition(seat)) {
                                    selectPriceFromSeat(seat);
                                } else {
                                    postiAdiacentiError();
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if ((seat.getPosto().get("tipologia").equals("RISERVATO")) || seat.getPosto().get("tipologia").equals("NON VENDIBILE") || (seat.getPosto().get("tipologia").equals("BLOCCATI"))) {
                        // Reserved, unsellable and blocked seats are refused with an alert and
                        // never reach fare selection.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.PostoRiservato)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {

                        // With social distance on, the server judges the tap. The mode string maps
                        // to a reservation code: prenota gives 1, cinecard gives 2, two other
                        // named modes give 5 and 4, and everything else, creditcard included,
                        // gives 3.
                        if (socialdistance) {
                            // types

                            String type = "";
                            // - prenota
                            if (stateManager.getAcquistaprenota().equals("prenota")) {
                                type = "1";
                            }
                            // - cinecard
                            else if (stateManager.getAcquistaprenota().equals("cinecard")) {
                                type = "2";
                            }
                            // - acquista
                            else if (!stateManager.getAcquistaprenota().equals("creditcard")) {
                                // paypal
                                if (stateManager.getAcquistaprenota().equals("paypal")) {
                                    type = "5";
                                }
                                // h3g
                                else if (stateManager.getAcquistaprenota().equals("h3g")) {
                                    type = "4";
                                } else {
                                    type = "3";
                                }
                            } else {
                                type = "3";
                            }
                            // Copied into a final local so the anonymous callbacks below can read
                            // it.
                            final String reservationFinal = type;

                            // check posti
                            try {
                                // check posti isolati
                                APICheckPostiMappa posti = new APICheckPostiMappa(getActivity(), new APICheckPostiMappa.APICheckPostiMappaCallback() {

                                    // When isServiceEnabled is the string "true", the server's
                                    // answer decides: it is kept in lastcheck, and a non-empty
                                    // message_condition opens a question dialog. Without a
                                    // message_condition the seat goes straight to fare selection,
                                    // skipping the local placement check. Any other answer,
                                    // including a null response, falls back to checkSeatPosition.
                                    @Override
                                    public void onAPICheckPostiMappaOk(final HashMap<String, Object> esito) {
                                        if (Constants.DEBUG) {
                                            Log.d("MappaFragment", "OK esito: " + esito);
                                        }

                                        // next step
                                        if (esito != null && esito.containsKey("isServiceEnabled") && esito.get("isServiceEnabled") != null && esito.get("isServiceEnabled").equals("true")) {
                                            lastcheck = esito;

                                            // A message_condition map with a non-empty message
                                            // turns the check into a question whose answer is
                                            // stored in conditions.
                                            if (esito.get("message_condition") != null && ((Map) esito.get("message_condition")).get("message") != null && !((Map) esito.get("message_condition")).get("message").equals("")) {

                                                // alert for condition
                                                Map map = ((Map) esito.get("message_condition"));
                                                String title = getString(R.string.Attenzione);
                                                String message = map.get("message").toString();

                                                // Fields read from message_condition: name is the
                                                // conditions key to write. The success and failure
                                                // pairs give each button's label and the value
                                                // stored when it is pressed. Empty strings count as
                                                // missing, so no value is written.
                                                String btnname = map.get("name") != null && !map.get("name").equals("") ? map.get("name").toString() : null;
                                                String btnOkText = null;
                                                if (map.get("success_text") != null && !map.get("success_text").equals("")) {
                                                    btnOkText = map.get("success_text").toString();
                                                }
                                                String btnOkValue = map.get("success_value") != null && !map.get("success_value").equals("") ? map.get("success_value").toString() : null;

                                                String btnKoText = null;
                                                if (map.get("failure_text") != null && !map.get("failure_text").equals("")) {
                                                    btnKoText = map.get("failure_text").toString();
                                                }
                                                String btnKoValue = map.get("failure_value") != null && !map.get("failure_value").equals("") ? map.get("failure_value").toString() : null;

                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                // Positive button: stores the success value under
                                                // the name, then runs seatSelected again on the same
                                                // seat. The seat is still not held, so the check
                                                // repeats with the new condition value.
                                                builder.setMessage(message).setCancelable(false).setTitle(getString(R.string.Attenzione)).setPositiveButton(btnOkText, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        if (btnname != null && btnOkValue != null) {
                                                            conditions.remove(btnname);
                                                            conditions.put(btnname, btnOkValue);
                                                        }
                                                        seatSelected(seat);

                                                    }
                                                }).setNegativeButton(btnKoText, new DialogInterface.OnClickListener() {
                                                    // Negative button: stores the failure value, then
                                                    // checks again only the seats already held, without
                                                    // the tapped seat. Success and error both store the
                                                    // response in lastcheck and refresh the list, so the
                                                    // enabled seats follow the new condition.
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        if (btnname != null && btnKoValue != null) {
                                                            conditions.remove(btnname);
                                                            conditions.put(btnname, btnKoValue);
                                                        }

                                                        // recheck seat
                                                        APICheckPostiMappa posti = new APICheckPostiMappa(getActivity(), new APICheckPostiMappa.APICheckPostiMappaCallback() {

                                                            @Override
                                                            public void onAPICheckPostiMappaOk(final HashMap<String, Object> esito) {
                                                                if (getActivity() != null) {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            lastcheck = esito;
                                                                            updateListaPosti();
                                                                        }
                                                                    });
                                                                }
                                                            }

                                                            @Override
                                                            public void onAPICheckPostiMappaError(final HashMap<String, Object> esito) {
                                                                if (getActivity() != null) {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            lastcheck = esito;
                                                                            updateListaPosti();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                        // Sends an empty string as the seat id along with
                                                        // the current selection, the reservation code, the
                                                        // session and all conditions.
                                                        posti.checkPosto("", selected, reservationFinal, stateManager.getSession(), conditions);
                                                    }
                                                });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            } else {
                                                // seleziona il posto escludendo i posti adiacenti
                                                selectPriceFromSeat(seat);
                                            }
                                        }
                                        // seleziona il posto esludendo i posti adiacenti
                                        else {
                                            if (checkSeatPosition(seat)) {
                                                selectPriceFromSeat(seat);
                                            } else {
                                                postiAdiacentiError();
                                            }
                                        }
                                    }

                                    // Shows the response's statusmessage, or the generic
                                    // server-error text when it is missing or empty. The seat is
                                    // not selected, and lastcheck is left as it was.
                                    @Override
                                    public void onAPICheckPostiMappaError(HashMap<String, Object> esito) {

                                        if (Constants.DEBUG) {
                                            Log.d("MappaFragment", "ERROR esito: " + esito);
                                        }

                                        // error message
                                        String genError = getString(R.string.ServerError);
                                        String errore = "";
                                        if (esito != null && esito.containsKey("statusmessage") && esito.get("statusmessage") != null && !esito.get("statusmessage").equals("")) {
                                            errore = esito.get("statusmessage").toString();
                                        } else {
                                            errore = genError;
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(errore).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                                // Sends the tapped seat's idposto, the seats already held, the
                                // reservation code, the session and all conditions. The tapped
                                // seat is not added until the callback accepts it.
                                posti.checkPosto((String) seat.getPosto().get("idposto"), selected, reservationFinal, stateManager.getSession(), conditions);
                            } catch (Exception e) {
                            }
                        } else {
                            // Without social distance, only the local rule decides: a fare is
                            // chosen if checkSeatPosition passes, otherwise the adjacency alert is
                            // shown.
                            if (checkSeatPosition(seat)) {
                                selectPriceFromSeat(seat);
                            } else {
                                postiAdiacentiError();
                            }
                        }
                    }
                }
            }
            // il posto è già booking, lo deseleziono
            else {
                // A held seat was tapped, so it is released. With a single seat held,
                // deselectOriginal runs directly, and canCancelPosition allows any release when
                // one or no seat is held.
                if (selected.size() > 0) {

                    // solo se c'è un posto prenotato
                    if (selected.size() == 1) {
                        deselectOriginal(seat);
                    } else {

                        // types
                        String type = "";
                        // - prenota
                        if (stateManager.getAcquistaprenota().equals("prenota")) {
                            type = "1";
                        }
                        // - cinecard
                        else if (stateManager.getAcquistaprenota().equals("cinecard")) {
                            type = "2";
                        }
                        // - acquista
                        else if (!stateManager.getAcquistaprenota().equals("creditcard")) {
                            // paypal
                            if (stateManager.getAcquistaprenota().equals("paypal")) {
                                type = "5";
                            }
                            // h3g
                            else if (stateManager.getAcquistaprenota().equals("h3g")) {
                                type = "4";
                            } else {
                                type = "3";
                            }
                        } else {
                            type = "3";
                        }
                        final String reservationFinal = type;

                        // With more than one seat held and social distance on, the server first
                        // checks the selection without this seat, and the callback then releases
                        // it. With social distance off, deselectOriginal and its local rule
                        // decide.
                        if (socialdistance) {
                            final APICheckPostiMappa posti = new APICheckPostiMappa(getActivity(), new APICheckPostiMappa.APICheckPostiMappaCallback() {

                                @Override
                                public void onAPICheckPostiMappaOk(final HashMap<String, Object> esito) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {

                                                if (Constants.DEBUG) {
                                                    Log.d("MappaFragment", "OK esito: " + esito);
                                                }

                                                // When the service is enabled, the release is
                                                // accepted without canCancelPosition. Otherwise
                                                // deselectOriginal applies the local rule, which may
                                                // refuse it.
                                                if (esito != null && esito.containsKey("isServiceEnabled") && esito.get("isServiceEnabled") != null && esito.get("isServiceEnabled").equals("true")) {
                                                    lastcheck = esito;

                                                    Drawable image = null;

                                                    // deseleziono il posto
                                                    if (selected.size() > 0) {
                                                        // Rebuilds the seat's free image. The sector index
                                                        // is found with a break on the first match, then
                                                        // DISABILE, ACCOMPAGNATORE and love-seat halves get
                                                        // their own images, and every other seat gets
                                                        // seat_free_ with its image number.
                                                        String nomeSettore = (String) seat.getSettore().get("nome");
                                                        int indiceImg = 0;
                                                        for (int q = 0; q < setImgMap.size(); q++) {
                                                            if (setImgMap.get(q).equals(nomeSettore)) {
                                                                indiceImg = q;
                                                                break;
                                                            }
                                                        }

                                                        // deseleziona un posto (DISABILE, ACCOMPAGNATORE, NORMALE, VIP Normale)
                                                        if (seat.getPosto().get("tipologia").equals("DISABILE")) {
                                                            // mappa normale
                                                            image = getResources().getDrawable(R.drawable.seat_h_free);
                                                        } else if (seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")) {
                                                            // mappa normale
                                                            image = getResources().getDrawable(R.drawable.seat_a_free);
                                                        } else if (seat.getPosto().get("tipologia").contains("LOVE_SEAT")) {
                                                            // mappa normale
                                                            if (seat.getPosto().get("tipologia").equals("LOVE_SEAT R")) {
                                                                image = getResources().getDrawable(R.drawable.seat_love_dx_free);
                                                            } else if (seat.getPosto().get("tipologia").equals("LOVE_SEAT L")) {
                                                                image = getResources().getDrawable(R.drawable.seat_love_sx_free);
                                                            }
                                                        } else {
                                                            // posto normale del settore
                                                            int idImg = getResources().getIdentifier("seat_free_" + (indiceImg + 1), "drawable", getActivity().getPackageName());
                                                            image = getResources().getDrawable(idImg);
                                                        }

                                                        // aggiornamento prezzo
                                                        if (seat.getPrezzo().size() > 0) {
                                                            // Subtracts the fare that updateSeatWithPrice stored
                                                            // on the seat, only when the seat has at least one
                                                            // fare entry. A result at or below 0 is shown as 0.
                                                            prezzo = prezzo - seat.price;
                                                            if (prezzo <= 0) {
                                                                prezzo = 0;
                                                            }
                                                            prezzo_value.setText(nf.format(prezzo).replace(".", ",") + " €");
                                                        }

                                                        // rimuovi il posto dalla mappa
                                                        for (int i = 0; i < selected.size(); i++) {
                                                            // The seat is found by idposto, removed, repainted
                                                            // free with price 0 and fare id "0", and the list
                                                            // and suggestions are refreshed.
                                                            SeatMap temp = selected.get(i);
                                                            if (((String) seat.getPosto().get("idposto")).equals(((String) temp.getPosto().get("idposto")))) {
                                                                // rimuovi posto dalla lista posti
                                                                selected.remove(i);

                                                                // aggiorno l'immagine
                                                                updateSeatWithPrice(seat, image, 0, false, "0");
                                                                updateListaPosti();
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // se non ci sono posti bloccare conferma
                                                    if (selected.size() <= 0) {
                                                        conferma.setEnabled(false);
                                                    }
                                                } else {
                                                    deselectOriginal(seat);
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onAPICheckPostiMappaError(final HashMap<String, Object> esito) {
                                    // A failed check leaves the seat held and shows the
                                    // statusmessage, or the generic server error when it is
                                    // missing or empty.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {

                                                if (Constants.DEBUG) {
                                                    Log.d("MappaFragment", "ERROR esito: " + esito);
                                                }

                                                // error message
                                                String genError = getString(R.string.ServerError);
                                                String errore = "";
                                                if (esito != null && esito.containsKey("statusmessage") && esito.get("statusmessage") != null && !esito.get("statusmessage").equals("")) {
                                                    errore = esito.get("statusmessage").toString();
                                                } else {
                                                    errore = genError;
                                                }
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage(errore).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        });
                                    }
                                }
                            });
                            // A copy of the selection without this seat is sent for the check.
                            // remove(Object) relies on SeatMap equality, and selected itself is
                            // unchanged until the answer arrives.
                            ArrayList<SeatMap> postiSimula = new ArrayList<>();
                            postiSimula.addAll(selected);
                            postiSimula.remove(seat);
                            posti.checkPosto("", postiSimula, reservationFinal, stateManager.getSession(), conditions);
                        } else {
                            deselectOriginal(seat);
                        }
                    }
                }

                // se non ci sono posti bloccare conferma
                if (selected.size() <= 0) {
                    // On the remote path this runs right after the request is sent, before the
                    // seat is removed. The success callback repeats the check after removal.
                    conferma.setEnabled(false);
                }
            }
        }
    }

    /**
     * Releases a held seat using the local rule. When canCancelPosition refuses, the adjacency
     * alert appears and nothing changes. When it allows, the free image is rebuilt, the fare is
     * subtracted from the total, and the seat is removed by idposto, repainted free and the list
     * refreshed. With nothing held, only the confirm button is disabled.
     */
    private void deselectOriginal(SeatMap seat) {

        if (selected.size() > 0) {
            // determina quale posto posso selezionare o deselezionare in base ai posti prenotati
            if (canCancelPosition(seat)) {

                String nomeSettore = (String) seat.getSettore().get("nome");
                int indiceImg = 0;
                for (int q = 0; q < setImgMap.size(); q++) {
                    if (setImgMap.get(q).equals(nomeSettore)) {
                        indiceImg = q;
                        break;
                    }
                }
                Drawable image = null;
                // deseleziona un posto (DISABILE, ACCOMPAGNATORE, NORMALE, VIP Normale)
                if (seat.getPosto().get("tipologia").equals("DISABILE")) {
                    // mappa normale
                    image = getResources().getDrawable(R.drawable.seat_h_free);
                } else if (seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")) {
                    // mappa normale
                    image = getResources().getDrawable(R.drawable.seat_a_free);
                } else if (seat.getPosto().get("tipologia").contains("LOVE_SEAT")) {
                    if (seat.getPosto().get("tipologia").equals("LOVE_SEAT R")) {
                        image = getResources().getDrawable(R.drawable.seat_love_dx_free);
                    } else if (seat.getPosto().get("tipologia").equals("LOVE_SEAT L")) {
                        image = getResources().getDrawable(R.drawable.seat_love_sx_free);
                    }
                } else {
                    // Ordinary seats return to seat_free_ with their sector's image number, for
                    // example seat_free_1 for a seat in setImgMap's first sector.
                    int idImg = getResources().getIdentifier("seat_free_" + (indiceImg + 1), "drawable", getActivity().getPackageName());
                    image = getResources().getDrawable(idImg);
                }

                // aggiornamento prezzo
                if (seat.getPrezzo().size() > 0) {
                    // This subtraction has no floor at 0, unlike the one in the remote-release
                    // callback.
                    prezzo = prezzo - seat.price;
                    prezzo_value.setText(nf.format(prezzo).replace(".", ",") + " €");
                }

                // rimuovi il posto dalla mappa
                for (int i = 0; i < selected.size(); i++) {
                    SeatMap temp = selected.get(i);
                    if (((String) seat.getPosto().get("idposto")).equals(((String) temp.getPosto().get("idposto")))) {
                        // rimuovi posto dalla lista posti
                        selected.remove(i);

                        // aggiorno l'immagine
                        updateSeatWithPrice(seat, image, 0, false, "0");
                        updateListaPosti();
                        break;
                    }
                }
            } else {
                postiAdiacentiError();
                return;
            }
        }

        // se non ci sono posti bloccare conferma
        if (selected.size() <= 0) {
            conferma.setEnabled(false);
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    //
    // PREZZI
    //
    // -------------------------------------------------------------------------------------------------------------
    private void selectPriceFromSeat(final SeatMap seat) {
        // Chooses a fare for a seat that passed the checks and books it through
        // updateSeatWithPrice. Cinecard books at price 0 with fare id "0", even when there is no
        // fare. A single fare is taken directly, and several fares open a list picked by label;
        // Cancel leaves the seat free. A fare's amount is prezzo plus supplemento, both parsed as
        // floats, so "7.50" and "1.00" give 8.5.
        final ArrayList<HashMap<String, String>> prezzi = seat.getPrezzo();

        // The same in-place narrowing to BORSELLINO fares as in seatSelected. A list that is
        // already narrowed stays as it is.
        if (stateManager.getAcquistaprenota().equals("borsellino")) {
            ArrayList<HashMap<String, String>> newPriceList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < prezzi.size(); i++) {
                if (prezzi.get(i).get("tipo").equals("BORSELLINO")) {
                    newPriceList.add(prezzi.get(i));
                }
            }
            if (newPriceList.size() > 0) {
                prezzi.clear();
                prezzi.addAll(newPriceList);
            }
        }

        // se non ci sono tariffe per questo posto (tranne cinecard!)
        if ((prezzi == null || prezzi.size() == 0) && !stateManager.getAcquistaprenota().equals("cinecard")) {
            // Reached when the list is empty outside cinecard: only an alert, and the seat stays
            // free.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.NoPriceTicket)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // se la modalità di acquisto è cinecard ed il posto è disponibile fai il booking
            if (stateManager.getAcquistaprenota().equals("cinecard")) {
                // Cinecard books right away at price 0, with no fare dialog, and refreshes the
                // list.
                updateSeatWithPrice(seat, null, 0, true, "0");
                updateListaPosti();
                return;
            }
            // 1 sola tariffa
            else if (prezzi.size() == 1 && !stateManager.getAcquistaprenota().equals("cinecard")) {
                // scelgo la tariffa ed aggiorno immagine
                HashMap<String, String> price = prezzi.get(0);
                // With exactly one fare the seat is booked at prezzo plus supplemento, with that
                // fare's idbiglietto. A value that does not parse as a float throws here.
                updateSeatWithPrice(seat, null, (Float.parseFloat((String) price.get("prezzo")) + Float.parseFloat((String) price.get("supplemento"))), true, (String) price.get("idbiglietto"));
                updateListaPosti();
                return;
            }
            // seleziona la tariffa dalla lista
            else {
                // lista prezzi
                final String[] items = new String[prezzi.size()];
                // The dialog lists the biglietto labels in fare order. The pick is matched back by
                // label text, so two fares with the same label both resolve to the first of them.
                for (int i = 0; i < prezzi.size(); i++) {
                    items[i] = (String) ((HashMap<String, String>) prezzi.get(i)).get("biglietto");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.ScegliTariffa));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selectedItem) {
                        // scelgo la tariffa ed aggiorno immagine
                        for (int i = 0; i < prezzi.size(); i++) {
                            HashMap<String, String> price = (HashMap<String, String>) prezzi.get(i);
                            if (((String) price.get("biglietto")).equals(items[selectedItem])) {
                                updateSeatWithPrice(seat, null, Float.parseFloat((String) price.get("prezzo")) + Float.parseFloat((String) price.get("supplemento")), true, (String) price.get("idbiglietto"));
                                updateListaPosti();
                                // setTariffa is called only on this list path; single-fare and
                                // cinecard bookings leave it unset.
                                seat.setTariffa(price);
                                break;
                            }
                        }
                    }
                });
                // Cancel only closes the dialog; nothing has been added to the selection or the
                // total.
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Applies a new state to a seat here and in the view. With img null it picks the booked image:
     * the love-seat halves, or seat_booking_ with the sector's image number. Callers pass a free
     * image when releasing. It stores price, isBooking and idbiglietto on the seat. When booking
     * it also appends the seat to selected, adds the price to the total and enables confirm.
     * Removing the seat from selected and lowering the total are left to the callers.
     */
    private void updateSeatWithPrice(SeatMap seat, Drawable img, float price, boolean isBooking, String idbiglietto) {
        Drawable finale = img;
        if (img == null) {
            // nome settore
            String nomeSettore = (String) seat.getSettore().get("nome");

            // determina indice immagine
            int indiceImg = 0;

            // The first sector name that matches gives the image index; an unknown name keeps 0,
            // which means image number 1.
            for (int q = 0; q < setImgMap.size(); q++) {
                if (setImgMap.get(q).equals(nomeSettore)) {
                    indiceImg = q;
                    break;
                }
            }
            if (((String) seat.getPosto().get("tipologia")).contains("LOVE_SEAT")) {
                if (((String) seat.getPosto().get("tipologia")).equals("LOVE_SEAT R")) {
                    finale = getResources().getDrawable(R.drawable.seat_love_dx_booking);
                } else if (((String) seat.getPosto().get("tipologia")).equals("LOVE_SEAT L")) {
                    finale = getResources().getDrawable(R.drawable.seat_love_sx_booking);
                }
            } else {
                // set posto in modalità booking e aggiorno la mappa
                // determina ID immagine
                int idImg = getResources().getIdentifier(("seat_booking_" + (indiceImg + 1)), "drawable", getActivity().getPackageName());
                finale = getResources().getDrawable(idImg);
            }
        }
        seat.price = price;
        seat.isBooking = isBooking;
        seat.setImage(finale);
        seat.idbiglietto = idbiglietto;
        if (isBooking) {
            selected.add(seat);

            // update prezzo
            prezzo = prezzo + seat.price;
            prezzo_value.setText(nf.format(prezzo).replace(".", ",") + " €");

            // abilita conferma
            conferma.setEnabled(true);
        }
        // The view receives the same drawable, price, booking flag and fare id used on the
        // SeatMap.
        mapView.updateSeatImage(seat, finale, price, isBooking, idbiglietto);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // Check Position
    // -----------------------------------------------------------------------------------------------------------------------------
    private boolean canCancelPosition(SeatMap seat) {

        // Decides whether a held seat may be released; with one or no seat held it returns true.
        // It walks every seat of every sector in response order into postiDisabili, and into posti
        // it puts the held seats plus the other occupied ones. Only the first or the last held
        // seat in that order can be released. It passes if the window from one seat before the
        // first to one seat after the last has no occupied seat, or if an occupied seat lies
        // beside or beyond the released end, as tested below.
        ArrayList<HashMap<String, String>> posti = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> postiDisabili = new ArrayList<HashMap<String, String>>();

        if (selected.size() > 1) {

            ArrayList<HashMap<String, Object>> sections = (ArrayList<HashMap<String, Object>>) map.get("settori");

            // After the walk, max and max_2 hold the posti indices of the first and last held
            // seat, while min and min_2 hold their indices in postiDisabili. max ends as the
            // smaller posti index despite its name.
            int max = 999;
            int min = 999;

            int min_2 = 0;
            int max_2 = 0;

            // prepare lists of seats
            for (int q = 0; q < sections.size(); q++) {

                HashMap<String, Object> sec = sections.get(q);
                ArrayList<HashMap<String, String>> seats = (ArrayList<HashMap<String, String>>) sec.get("posti");

                if (seats != null) {
                    for (int p = 0; p < seats.size(); p++) {

                        HashMap<String, String> seatStatus = seats.get(p);
                        boolean selectedPosition = false;

                        // selected seats
                        for (int k = 0; k < selected.size(); k++) {
                            SeatMap psel = selected.get(k);

                            if (((String) seatStatus.get("idposto")).equals(((String) psel.getPosto().get("idposto")))) {
                                // A held seat is matched by idposto. Its index in posti updates
                                // max and max_2, and its index in postiDisabili updates min and
                                // min_2 further down.
                                posti.add(seatStatus);

                                if ((posti.size() - 1) > max_2) {
                                    max_2 = posti.size() - 1;
                                }

                                if ((posti.size() - 1) < max) {
                                    max = posti.size() - 1;
                                }

                                selectedPosition = true;
                            }
                        }

                        // other not selected occupied seats
                        if (!selectedPosition && seatStatus.get("status").equals("1")) {
                            // Occupied seats that are not held also go into posti, so posti mixes
                            // held and occupied seats in walk order.
                            posti.add(seatStatus);
                        }
                        // selected seat or other seats
                        else {
                            if (selectedPosition) {
                                if (postiDisabili.size() > min_2) {
                                    min_2 = postiDisabili.size();
                                }

                                if (postiDisabili.size() < min) {
                                    min = postiDisabili.size();
                                }
                            }
                        }

                        // add seats
                        postiDisabili.add(seatStatus);
                    }
                }
            }

            // first and last selected seat
            HashMap<String, String> min_temp = posti.get(max);
            // min_temp and max_temp are the first and last held seats in walk order.
            HashMap<String, String> max_temp = posti.get(max_2);

            // A held seat strictly between the first and the last returns false at once. With
            // three held seats B, C, D, releasing C is refused.
            if (((String) seat.getPosto().get("idposto")).equals(((String) min_temp.get("idposto"))) || ((String) seat.getPosto().get("idposto")).equals(((String) max_temp.get("idposto")))) {

                // The window runs one seat past each end of the selection, clipped at the list
                // ends. Example: A to F in one sector with C and D held (indices 2 and 3) gives
                // min 2, min_2 3 and a window from 1 to 4, that is B to E.
                int minimo = 0;
                int massimo = min_2;

                if (min != 0) {
                    minimo = min - 1;
                }
                if (min_2 != postiDisabili.size() - 1) {
                    massimo = min_2 + 1;
                }

                // index of the seat to cancel
                int indiceSeat = -1;
                for (int k = 0; k < postiDisabili.size(); k++) {
                    HashMap<String, String> post = postiDisabili.get(k);
                    if (((String) post.get("idposto")).equals(((String) seat.getPosto().get("idposto")))) {
                        indiceSeat = k;
                    }
                }

                // no occupied seats in the interval
                boolean noOccupatiIntervallo = true;
                // With no occupied seat anywhere in the window, the release is allowed.
                for (int k = minimo; k <= massimo; k++) {
                    HashMap<String, String> post = postiDisabili.get(k);
                    if (((String) post.get("status")).equals("1")) {
                        noOccupatiIntervallo = false;
                        break;
                    }
                }

                if (noOccupatiIntervallo) {
                    return true;
                }

                // verifica lo stato dei col adiacenti
                for (int k = minimo; k <= massimo; k++) {
                    HashMap<String, String> post2 = postiDisabili.get(k);

                    if (k > 0) {
                        HashMap<String, String> preW = postiDisabili.get(k - 1);
                        // left seat
                        if (((String) preW.get("status")).equals("1") && !((String) preW.get("idposto")).equals(((String) seat.getPosto().get("idposto"))) && k > indiceSeat) {
                            return true;
                        }
                    }
                    if (k < postiDisabili.size() - 1) {
                        HashMap<String, String> aftW = postiDisabili.get(k + 1);
                        // right seat
                        if (((String) aftW.get("status")).equals("1") && !((String) aftW.get("idposto")).equals(((String) seat.getPosto().get("idposto"))) && k < indiceSeat) {
                            return true;
                        }
                    }

                    // posto occupato non adiacente al posto da cancellare
                    if (((String) post2.get("status")).equals("1") && !((String) post2.get("idposto")).equals(((String) seat.getPosto().get("idposto"))) && k != indiceSeat - 1 && k != indiceSeat + 1) {
                        return true;
                    }
                }
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Local placement rule for adding a seat. With seats already held, the new seat must be free
     * and sit just before the first or just after the last held seat in the list of all free
     * seats, across all sectors in response order. With none held, DISABILE and ACCOMPAGNATORE
     * seats pass. Other seats pass if their row has no occupied seat, or if the seat next to them
     * in the row's list is occupied.
     */
    private boolean checkSeatPosition(SeatMap seat) {

        ArrayList<HashMap<String, String>> posti = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> postiDisponibili = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, Object>> sections = (ArrayList<HashMap<String, Object>>) map.get("settori");

        // The number of held seats chooses between the two rules.
        int numPos = selected.size();
        int indiceScelto = -1;

        // se ho dei posti prenotati
        if (numPos > 0) {
            // check posizione
            if (sections != null && sections.size() > 0) {
                for (int i = 0; i < sections.size(); i++) {
                    HashMap<String, Object> sec = sections.get(i);
                    if (sec != null) {
                        if (sec.get("posti") != null) {
                            ArrayList<HashMap<String, String>> seats = (ArrayList<HashMap<String, String>>) sec.get("posti");
                            // controlla tutti i posti liberi
                            for (int q = 0; q < seats.size(); q++) {
                                HashMap<String, String> seatStatus = seats.get(q);
                                if (seatStatus.get("status").equals("0")) {
                                    if (((String) seatStatus.get("idposto")).equals(((String) seat.getPosto().get("idposto")))) {
                                        indiceScelto = postiDisponibili.size();
                                    }
                                    postiDisponibili.add(seatStatus);
                                }
                            }
                        }
                    }
                }
            }

            // A seat that is not found among the free seats keeps indiceScelto -1 and ends in
            // false.
            if (indiceScelto >= 0) {

                int min = 9999;
                int max = 0;

                for (int i = 0; i < postiDisponibili.size(); i++) {
                    HashMap<String, String> temp = postiDisponibili.get(i);
                    for (int j = 0; j < selected.size(); j++) {
                        if (((String) selected.get(j).getPosto().get("idposto")).equals(((String) temp.get("idposto")))) {
                            if (i < min) {
                                min = i;
                            }
                            if (i > max) {
                                max = i;
                            }
                        }
                    }
                }

                // Occupied seats are left out of the free list, so adjacency jumps over them.
                // Example: with A free, B occupied and C free, and A held, the free list is [A,
                // C], so C sits at max + 1 and passes.
                if (indiceScelto == min - 1 || indiceScelto == max + 1) {
                    return true;
                }
            }
        }
        // nessun posto prenotato
        else {
            // With nothing held, these two kinds always pass.
            if ((((String) seat.getPosto().get("tipologia")).equals("DISABILE")) || ((String) seat.getPosto().get("tipologia")).equals("ACCOMPAGNATORE")) {
                return true;
            }

            // posti della stessa fila
            for (int i = 0; i < sections.size(); i++) {
                HashMap<String, Object> sec = sections.get(i);
                if (sec != null) {
                    if (sec.get("posti") != null) {
                        ArrayList<HashMap<String, String>> seats = (ArrayList<HashMap<String, String>>) sec.get("posti");
                        // controlla tutti i posti
                        for (int q = 0; q < seats.size(); q++) {
                            HashMap<String, String> seatStatus = seats.get(q);
                            // Rows are matched by the fila value across every sector, so rows with
                            // the same label in different sectors form one list.
                            if (((String) seatStatus.get("fila")).equals(((String) seat.getPosto().get("fila")))) {
                                if (((String) seatStatus.get("idposto")).equals(((String) seat.getPosto().get("idposto")))) {
                                    indiceScelto = postiDisponibili.size();
                                }
                                if (((String) seatStatus.get("status")).equals("1")) {
                                    posti.add(seatStatus);
                                }
                                // add posto
                                postiDisponibili.add(seatStatus);
                            }
                        }
                    }
                }
            }

            // nessun posto occupato nella fila
            if (posti.size() <= 0) {
                // A row with no occupied seat lets any seat in it start the selection.
                return true;
            }

            // il posto deve essere adiacente a un posto occupato
            HashMap<String, String> preW = null;
            // Neighbours are taken from the row's list, occupied seats included. In a row of A
            // (occupied), B and C, tapping B passes because A is occupied, and tapping C fails
            // because B is free.
            if (indiceScelto > 0 && indiceScelto - 1 >= 0) {
                preW = (HashMap<String, String>) postiDisponibili.get(indiceScelto - 1);
            }

            HashMap<String, String> aftW = null;
            if (indiceScelto < postiDisponibili.size() - 1 && indiceScelto + 1 <= postiDisponibili.size() - 1) {
                aftW = (HashMap<String, String>) postiDisponibili.get(indiceScelto + 1);
            }

            if (((preW != null) && ((String) preW.get("status")).equals("1")) || ((aftW != null) && (((String) aftW.get("status")).equals("1")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the held-seat label (idposto values joined with " - ") and which seats can be
     * tapped. When a check response is stored and seats are held, a non-empty postiSuggeriti keeps
     * held and suggested seats enabled at full alpha and dims all other seats to alpha 100 and
     * disables them. With nothing held or no stored check, every seat is enabled again and
     * congiunti goes back to -1.
     */
    private void updateListaPosti() {

        // aggiornamento lista posti
        String txt = "";
        for (int i = 0; i < selected.size(); i++) {

            SeatMap temp = selected.get(i);

            txt = txt + ((String) temp.getPosto().get("idposto"));
            if (i < selected.size() - 1) {
                txt = txt + " - ";
            }
        }
        // With nothing held the label is an empty string.
        posti_value.setText(txt);

        // aggiornamento lista posti abilitati
        // in caso di set di posti posso modificare i posti abilitati
        if (lastcheck != null && selected.size() > 0) {

            if (seats != null) {

                // A missing, null or empty postiSuggeriti leaves every seat's state as it was.
                if (lastcheck.containsKey("postiSuggeriti") && lastcheck.get("postiSuggeriti") != null) {
                    ArrayList<HashMap<String, String>> postiSuggeriti = ((ArrayList<HashMap<String, String>>) lastcheck.get("postiSuggeriti"));
                    if (postiSuggeriti != null && postiSuggeriti.size() > 0) {

                        for (int q = 0; q < seats.size(); q++) {
                            boolean da_deselezionare = true;
                            for (int k = 0; k < selected.size(); k++) {
                                SeatMap ps = selected.get(k);
                                if(ps!=null && ps.getPosto()!=null && ps.getPosto().containsKey("idposto") && ps.getPosto().get("idposto")!=null && seats.get(q).getPosto()!=null && seats.get(q).getPosto().get("idposto")!=null) {
                                    if (((String) ps.getPosto().get("idposto")).equals(((String) seats.get(q).getPosto().get("idposto")))) {
                                        da_deselezionare = false;
                                        break;
                                    }
                                }
                            }

                            // Held seats are skipped so they keep their booked look and stay
                            // tappable for release.
                            if (da_deselezionare) {
                                boolean trovato = false;
                                for (int p = 0; p < postiSuggeriti.size(); p++) {
                                    HashMap<String, String> temp = postiSuggeriti.get(p);
                                    if(temp!=null && temp.containsKey("idposto") && temp.get("idposto")!=null && seats.get(q).getPosto()!=null && seats.get(q).getPosto().get("idposto")!=null) {
                                        if (((String) temp.get("idposto")).equals(((String) seats.get(q).getPosto().get("idposto")))) {
                                            mapView.updateSeatAlpha(seats.get(q), 255);
                                            seats.get(q).setEnabled(true);
                                            trovato = true;
                                        }
                                    }
                                }
                                // Seats that are not suggested become untappable; seatSelected
                                // ignores them until a later refresh enables them.
                                if (!trovato) {
                                    mapView.updateSeatAlpha(seats.get(q), 100);
                                    seats.get(q).setEnabled(false);
                                }
                            }
                        }
                    }
                }
            }

        }
        // riabilita tutti i posti
        else {
            // Restores every seat, including those dimmed by an earlier suggestion list.
            if (seats != null) {
                for (int q = 0; q < seats.size(); q++) {
                    mapView.updateSeatAlpha(seats.get(q), 255);
                    seats.get(q).setEnabled(true);
                }
            }
            // The condition answer is reset together with the seats, so the next check starts
            // again from -1.
            conditions.remove("congiunti");
            conditions.put("congiunti", "-1");
        }
    }

    /**
     * Shared alert for placements refused by checkSeatPosition or canCancelPosition. It changes no
     * state.
     */
    private void postiAdiacentiError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.PostiAdiacenti)).setCancelable(false).setTitle(getString(R.string.Attenzione)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // Carica Mappa
    // -----------------------------------------------------------------------------------------------------------------------------
    private void loadError() {
        // Map loading failed. OK calls popFragment on the current fragment holder, and Retry
        // starts the whole chain again from the social-distance call.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                stateManager.getCurFragment().popFragment();
            }
        }).setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                refreshAction();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the legend popup: items 0 to 4 are two headers without icons and three seat states.
     * One item per sector follows from id 5, with seat_legend_(i + 1) matching that sector's image
     * number. For example, setImgMap [NORMALE, VIP] adds NORMALE with seat_legend_1 and VIP with
     * seat_legend_2. prepareMap calls it, so the legend exists only after a map has loaded.
     */
    private void setLegenda() {
        quickAction = new QuickAction(getActivity(), 1);
        quickAction.addActionItem(new ActionItem(0, (getString(R.string.LegendaPosti).toUpperCase()) , null));
        quickAction.addActionItem(new ActionItem(1, (getString(R.string.PostoLibero).toUpperCase()) , getResources().getDrawable(R.drawable.mapleg_freeseat)));
        quickAction.addActionItem(new ActionItem(2, (getString(R.string.PostoSelezionato).toUpperCase()) , getResources().getDrawable(R.drawable.mapleg_selseat)));
        quickAction.addActionItem(new ActionItem(3, (getString(R.string.PostoOccupato).toUpperCase()) , getResources().getDrawable(R.drawable.mapleg_occuseat)));
        quickAction.addActionItem(new ActionItem(4, (getString(R.string.LegendaSettori).toUpperCase()) , null));

        // add legend for seats
        for (int i = 0; i < setImgMap.size(); i++) {
            int idImgS = getResources().getIdentifier("seat_legend_" + (i + 1), "drawable", getActivity().getPackageName());
            quickAction.addActionItem(new ActionItem(5 + i, setImgMap.get(i) , getResources().getDrawable(idImgS)));
        }
    }

    /**
     * Inflates the legend menu, then posts the icon tint and click wiring to the main thread's
     * queue, so that part runs after this call returns and finds the item's view by id at that
     * point. menu.getItem(0) takes the first item as the legend. A tap shows the popup anchored at
     * that view, but only after setLegenda has run.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_legenda, menu);

        new Handler().post(new Runnable() {
            public void run() {
                final View btn = getActivity().findViewById(R.id.action_maplegenda);
                MenuItem item = menu.getItem(0);
                Drawable icon = getResources().getDrawable(R.drawable.icon_info_map);
                item.setIcon(stateManager.setActionBarDrawableColor(getActivity(), icon));
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (quickAction != null) {
                            quickAction.show(btn);
                        }
                        return false;
                    }
                });
            }
        });
    }

    /**
     * These lifecycle overrides only call the superclass. The selection lives in the fields and
     * survives a view rebuild, while nothing of it is written to the saved-instance bundle.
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

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
