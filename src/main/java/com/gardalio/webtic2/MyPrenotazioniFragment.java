/*
 * Shows the user's bookings as a pull-to-refresh list, one row per run of consecutive ticket rows
 * that share CODICE_RITIRO, Titolo, DataEvento and OraEvento. onCreateView sets up the adapter,
 * the swipe listener and the logout icon, and starts a fetch only when it has just built the
 * adapter. refreshAction calls APIGetInfoPrenotazioni with the optional cinema argument. On the UI
 * thread it merges the flat ticket rows into grouped maps, sorts them with the latest event first
 * and hands them to the adapter. Tapping a row opens TicketDetailsFragment through the container
 * held by the shared state manager; errors and logout both go through modal dialogs.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter2;
import com.gardalio.helper.adapter.MyPrenotazioniAdapter;
import com.gardalio.helper.api.APIGetInfoPrenotazioni;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class MyPrenotazioniFragment extends Fragment {
    /**
     * Set in onCreateView: false when the adapter was just created there, which triggers a fetch,
     * and true when an adapter from an earlier onCreateView on this same instance is reused, so
     * coming back to the screen does not refetch on its own.
     */
    private boolean isLoaded = false;

    /**
     * Created once per fragment instance and kept across view recreations; it holds the grouped
     * booking maps built in refreshAction, each typed HashMap<String, Object> because it mixes raw
     * String fields with the ElencoBiglietti list.
     */
    private MyPrenotazioniAdapter<HashMap<String, Object>> listAdapter = null;
    private ListView listView;
    private TextView title;
    private ActionBar actionBar;
    private SwipeRefreshLayout swipeView;
    private RelativeLayout empty;
    private MyStateManager stateManager;

    /**
     * Optional filter read from the "cinema" argument; it stays null when the argument is absent
     * and is passed unchanged to getFullData.
     */
    private String selCinema = null;
    private ImageView logout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_myprenotazioni, container, false);

        // Removes this fragment's menu items and asks the activity to rebuild its options menu.
        this.setHasOptionsMenu(false);
        this.getActivity().invalidateOptionsMenu();

        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((MainActivity)this.getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        if (this.getArguments() != null)
            if (this.getArguments().containsKey("cinema"))
                selCinema = this.getArguments().getString("cinema");

        // The application context is cast to DataManager, so the running Application must be that
        // class; the state manager it returns is shared by the whole app.
        this.stateManager = ((DataManager) this.getActivity().getApplicationContext()).getStateManager();

        // Registers the parent container as current. Row taps and logout later call
        // replaceFragment on it, so this fragment must be hosted inside a BaseContainerFragment,
        // or the cast fails.
        this.stateManager.setCurFragment((BaseContainerFragment) this.getParentFragment());

        empty = (RelativeLayout) view.findViewById(R.id.prenotazioni_empty);

        logout = (ImageView) view.findViewById(R.id.logout);

        Drawable icon = this.getResources().getDrawable(R.drawable.logout);
        // The logout icon is recoloured through the state manager before it is set on the view.
        icon = this.stateManager.setPrimaryDrawableColor(this.getActivity(), icon);

        logout.setImageDrawable(icon);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // Only the first onCreateView of this instance builds the adapter and its click listener.
        // Later calls reuse both, along with whatever items the adapter already holds.
        if (listAdapter == null) {
            listAdapter = new MyPrenotazioniAdapter<>(this.getActivity());

            // Set parent
            listAdapter.setFParent(this);

            // Captured so the anonymous listener can hand this list fragment to the detail screen
            // as its parent.
            final MyPrenotazioniFragment questo = this;

            // Set listener
            listAdapter.setItemActionClickListener(new CommonAdapter2.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view's tag is expected to be a PointsHolder carrying the row
                    // position; any other tag type throws ClassCastException here.
                    MyPrenotazioniAdapter.PointsHolder holder = (MyPrenotazioniAdapter.PointsHolder) view.getTag();
                    int position = holder.position;
                    if (listAdapter.getItem(position) != null) {
                        HashMap<String, Object> item = (HashMap<String, Object>)listAdapter.getItem(position);

                        TicketDetailsFragment fragment = new TicketDetailsFragment();

                        fragment.parent = questo;

                        // We send this fragment the proper arguments
                        Bundle bundle = new Bundle();

                        // Sends the whole grouped map, including the derived listaPosti,
                        // prezzoTotale and the ElencoBiglietti list of raw ticket rows, so the
                        // detail screen needs no further request.
                        bundle.putSerializable("ticket", item);

                        fragment.setArguments(bundle);

                        // Navigation goes through the container registered in stateManager, not
                        // through this fragment's own FragmentManager.
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    }
                }
            });

            isLoaded = false;
        } else {
            isLoaded = true;
        }

        listView = (ListView) view.findViewById(R.id.prenotazioni_ListView);

        listView.setAdapter(listAdapter);
        listView.setTextFilterEnabled(false);

        // We get references to the views
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe1);
        // Swipe: Add listener for pull towards down of the main layout
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light);
        // Pulling down shows the spinner and refetches; only refreshAction's callbacks turn the
        // spinner off again.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // Fetch only for a new adapter; a reused adapter keeps its earlier items until the user
        // pulls to refresh.
        if (!isLoaded)
            refreshAction();

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // setStatusBarColor exists from API 21, and the window has to draw system bar backgrounds
        // for the colour to show.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getActivity().getResources().getColor(R.color.WebticBlack));
        }

        // SET ACTIONBAR
        actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();

        // The support action bar can be null, for example under a theme without one, so all
        // styling is skipped then.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);

            actionBar.setCustomView(R.layout.actionbar_logowebtic);

            actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.WebticBlack)));

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));

            // When Constants.HaveHome is set, the home icon inside the custom action bar view is
            // tinted white, made visible and wired to MainActivity.showHome.
            if (Constants.HaveHome) {
                ImageView home = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarHome);

                Drawable tempDrawable = home.getDrawable();
                // Recolor drawables
                this.stateManager.setDrawableColor(this.getActivity(),  tempDrawable, this.getActivity().getResources().getColor(R.color.white));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showHome();
                    }
                });
            }
        }
    }


    /**
     * Starts the booking request with selCinema. Both callbacks post their view work through
     * runOnUiThread, and every path that reaches the UI ends by clearing the refresh spinner.
     */
    public void refreshAction() {

        new APIGetInfoPrenotazioni(this.getActivity(), new APIGetInfoPrenotazioni.APIGetInfoPrenotazioniCallback() {
            @Override
            public void onAPIGetInfoPrenotazioniOk(final ArrayList<HashMap<String, String>> array) {
                // A response that arrives when no view has been built yet, or when the list has no
                // adapter, is dropped.
                if (listView == null)
                    return;

                if (listView.getAdapter() == null )
                    return;

                // update the GUI on the UI thread
                if (getActivity() != null) {
                    // Skipped when the fragment is detached, since getActivity() then returns
                    // null.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // A null or empty response instead clears the adapter with
                            // setItem(null) and shows the empty placeholder.
                            if (array != null && array.size() > 0) {

                                if (Constants.DEBUG) {
                                    Log.d("APIGetInfoPrenotazioni", "setItems: " + array.size());
                                }

                                ArrayList<HashMap<String, Object>> prenotazioni = new ArrayList<HashMap<String, Object>>();

                                // mappaCurr is the group being built and mappaPrev the last raw
                                // row seen. currPosti collects each IdPosto followed by " - ",
                                // currTotale sums Prezzo plus Supplemento over the group, and
                                // arrayCurr holds the group's raw rows.
                                HashMap<String, Object> mappaCurr = null;
                                HashMap<String, String> mappaPrev = null;

                                ArrayList<HashMap<String, String>> arrayCurr = new ArrayList<>();
                                HashMap<String, String> mappaCurrInterno;
                                String currPosti = "";
                                float currTotale = 0f;

                                // Only adjacent rows are merged, so matching rows separated by a
                                // different row become separate groups. Example: rows with IdPosto
                                // 5 and 6, each with Prezzo "7.5" and Supplemento "1" and the same
                                // four keys, give one group with listaPosti "5 - 6" and
                                // prezzoTotale "17.0".
                                for (int i=0; i < array.size(); i++) {

                                    mappaCurrInterno = array.get(i);

                                    // controllo correttezza del primo elemento con mappaPrev nullo
                                    if (mappaPrev != null) {
                                        // caso in cui scorro roba concatenata
                                        if (mappaPrev.get("CODICE_RITIRO").equals(mappaCurrInterno.get("CODICE_RITIRO")) &&
                                                mappaPrev.get("Titolo").equals(mappaCurrInterno.get("Titolo")) &&
                                                mappaPrev.get("DataEvento").equals(mappaCurrInterno.get("DataEvento")) &&
                                                mappaPrev.get("OraEvento").equals(mappaCurrInterno.get("OraEvento"))) {
                                            // ho roba uguale... allora devo concatenare i posti !

                                            currPosti += mappaCurrInterno.get("IdPosto") + " - ";
                                            // Prezzo and Supplemento are parsed as float strings;
                                            // a missing or non-numeric value throws inside this
                                            // runnable, on the UI thread.
                                            float tot = Float.parseFloat(mappaCurrInterno.get("Prezzo")) + Float.parseFloat(mappaCurrInterno.get("Supplemento"));
                                            currTotale += tot;
                                            // Removes the trailing 3-character " - " separator.
                                            // Rewriting the summary on every merge keeps mappaCurr
                                            // current, and the close-out steps write the same
                                            // values again.
                                            mappaCurr.put("listaPosti", currPosti.substring(0, currPosti.length() - 3));
                                            mappaCurr.put("prezzoTotale", Float.toString(currTotale));

                                            // add current item
                                            arrayCurr.add(mappaCurrInterno);
                                            mappaCurr.put("ElencoBiglietti", arrayCurr);

                                            // aggiorno la mappa previous
                                            mappaPrev = mappaCurrInterno;
                                        } else {

                                            // A key mismatch closes the running group: its summary
                                            // fields are written and it is added to prenotazioni
                                            // before a new group starts from this row. mappaCurr
                                            // is already set here, because mappaPrev is non-null
                                            // only after a group has started.
                                            if (mappaCurr != null) {
                                                mappaCurr.put("listaPosti", currPosti.substring(0, currPosti.length() - 3));
                                                mappaCurr.put("prezzoTotale", Float.toString(currTotale));
                                                mappaCurr.put("ElencoBiglietti", arrayCurr);

                                                prenotazioni.add(mappaCurr);
                                            }

                                            mappaCurr = new HashMap<String, Object>();
                                            // A group map starts as a copy of its first row, so
                                            // Titolo, DataEvento and the other raw fields all come
                                            // from that row.
                                            mappaCurr.putAll(mappaCurrInterno);

                                            // A new list is needed because the group just closed
                                            // still references the old one as its ElencoBiglietti.
                                            arrayCurr = new ArrayList<>();
                                            currPosti = mappaCurrInterno.get("IdPosto") + " - ";
                                            currTotale = Float.parseFloat(mappaCurrInterno.get("Prezzo")) + Float.parseFloat(mappaCurrInterno.get("Supplemento"));

                                            // add current item
                                            arrayCurr.add(mappaCurrInterno);

                                            mappaPrev = mappaCurrInterno;
                                        }
                                    } else {
                                        // primo elemento
                                        mappaCurr = new HashMap<String, Object>();
                                        mappaCurr.putAll(mappaCurrInterno);

                                        // currPosti is still empty for the first row, so appending
                                        // gives just that row's seat followed by the separator.
                                        currPosti += mappaCurrInterno.get("IdPosto") + " - ";
                                        currTotale = Float.parseFloat(mappaCurrInterno.get("Prezzo")) + Float.parseFloat(mappaCurrInterno.get("Supplemento"));

                                        // add current item
                                        arrayCurr.add(mappaCurrInterno);

                                        mappaPrev = mappaCurrInterno;

                                    }
                                }

                                // inserisco l'ultimo caso se ho mappaCurr popolata
                                if (mappaCurr != null) {
                                    // The loop closes a group only when it meets a different row,
                                    // so the last group is closed and added here.
                                    mappaCurr.put("listaPosti", currPosti.substring(0, currPosti.length() - 3));
                                    mappaCurr.put("prezzoTotale", Float.toString(currTotale));
                                    mappaCurr.put("ElencoBiglietti", arrayCurr);
                                    prenotazioni.add(mappaCurr);
                                }

                                // ordino per data
                                final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                // Sort array
                                Collections.sort(prenotazioni, new Comparator<HashMap<String, Object>>() {
                                    @Override
                                    public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                                        Date dateL = null;
                                        Date dateR = null;
                                        try {
                                            // When a string does not match the pattern, the stack
                                            // trace is printed and the date stays null.
                                            dateL = df.parse((String)lhs.get("DataEvento") + " " + (String)lhs.get("OraEvento"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            dateR = df.parse((String)rhs.get("DataEvento") + " " + (String)rhs.get("OraEvento"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // The arguments are reversed, so a later event sorts
                                        // before an earlier one and the newest bookings appear at
                                        // the top.
                                        return dateR.compareTo(dateL);
                                    }
                                });

                                empty.setVisibility(View.GONE);

                                // Replaces the adapter's items with the grouped, sorted list.
                                listAdapter.setItem(prenotazioni);

                                swipeView.setRefreshing(false);
                            } else {
                                listAdapter.setItem(null);

                                empty.setVisibility(View.VISIBLE);

                                swipeView.setRefreshing(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPIGetInfoPrenotazioniError(String error) {
                if (Constants.DEBUG) {
                    Log.d("APIGetInfoPrenotazioni", "Error: " + error);
                }

                // The error dialog and the spinner reset run on the UI thread, and only while the
                // fragment is attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadError();
                            swipeView.setRefreshing(false);
                        }
                    });
                 }
            }
        }).getFullData(selCinema);
    }

    /**
     * Modal error dialog that cannot be dismissed by tapping outside, so a button has to be
     * chosen. Ok pops the top fragment of the state manager's current container, and Retry calls
     * refreshAction again.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setMessage(this.getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(this.getString(R.string.Errore))
                .setNegativeButton(this.getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                stateManager.getCurFragment().popFragment();
                            }
                        });
        builder.setNeutralButton(this.getString(R.string.Retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });

        builder.create().show();
    }


    /**
     * Modal confirmation in which the negative button carries the R.string.Si label and the
     * neutral one R.string.No. Confirming clears the logged-in flag in the shared state manager
     * and swaps the container's content for a LoginFragment with fromTickets set to true.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setMessage(this.getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(this.getString(R.string.Logout))
                .setNegativeButton(this.getString(R.string.Si),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                // The flag is cleared before navigating, so the state manager
                                // already reports logged-out when LoginFragment is created.
                                stateManager.setIsLogged(false);

                                // Logout, quindi vado alla login
                                LoginFragment fragment = new LoginFragment();

                                // We send this fragment the proper arguments
                                Bundle bundle = new Bundle();

                                bundle.putBoolean("fromTickets", true);

                                fragment.setArguments(bundle);

                                stateManager.getCurFragment().replaceFragment(fragment, false);
                            }
                        });
        builder.setNeutralButton(this.getString(R.string.No),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }


    /**
     * These lifecycle overrides only call through to Fragment and add no behaviour of their own.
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
