/*
 * Shows a booking summary built from the shared MyStateManager and sends the reservation when the
 * user confirms. onCreateView reads the current event (date, time, hall), price, chosen seats,
 * film and cinema, formats each into its label, and builds a poster URL for a SimpleDraweeView.
 * The confirm button calls prenota, whose APISetReservation callback moves back to the UI thread.
 * From there it shows a success dialog that leads to the bookings screen, a server message as an
 * error, or a generic error dialog whose Retry button calls prenota again. onViewCreated then
 * styles the action bar with a custom title.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APISetReservation;
import com.facebook.drawee.view.SimpleDraweeView;

import hotchemi.android.rate.AppRate;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class PrenotaFragment extends Fragment {

    private View rootView;

    private ActionBar actionBar;
    private TextView title;

    private MyStateManager stateManager;

    private boolean loaded = false;

    /**
     * Poster URL built in onCreateView from either the film hash or the cinema and event ids.
     */
    private String locUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)  {
        rootView = inflater.inflate(R.layout.fragment_prenota, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        ((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        // Locks the host activity to portrait while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setStatusBarColor exists only from API 21, and the color takes effect only when the
        // window draws the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        TextView dataLabel = (TextView)rootView.findViewById(R.id.data_label);
        // Each label gets a trailing colon appended to its layout text; the view is inflated fresh
        // on every call, so the colon is added once.
        dataLabel.setText(dataLabel.getText() + ":");

        TextView dataValue = (TextView)rootView.findViewById(R.id.data_value);

        // "sDataSolare" must be in dd/MM/yyyy form. It is shown as day name, two-digit day, full
        // month name and year in the default locale, then uppercased.
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
        Date dateData = null;
        // If parsing fails, dateData stays null and the value view keeps its layout text.
        try { dateData = sdf1.parse(stateManager.getCurEvento().get("sDataSolare").toString()); } catch (ParseException e) { e.printStackTrace(); }

        if(dateData != null) {
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE dd MMMM yyyy");
            String stringData = sdf2.format(dateData);
            dataValue.setText(stringData.toUpperCase());
        }

        TextView oraLabel = (TextView)rootView.findViewById(R.id.ora_label);
        oraLabel.setText(oraLabel.getText() + ":");

        TextView oraValue = (TextView)rootView.findViewById(R.id.ora_value);
        oraValue.setText((CharSequence) stateManager.getCurEvento().get("sOraInizio"));

        TextView salaLabel = (TextView)rootView.findViewById(R.id.sala_label);
        salaLabel.setText(salaLabel.getText() + ":");

        TextView salaValue = (TextView)rootView.findViewById(R.id.sala_value);
        // Uses the hall name minus its "SALA " prefix when a name exists and "iCodSala" is
        // non-empty, so "SALA 3" shows as "3"; otherwise it shows "iCodSala" as is.
        if(stateManager.getCurEvento().get("sala") != null && !stateManager.getCurEvento().get("iCodSala").equals(""))
            salaValue.setText(((String)stateManager.getCurEvento().get("sala")).replace("SALA ", ""));
        else
            salaValue.setText((CharSequence) stateManager.getCurEvento().get("iCodSala"));

        TextView prezzoLabel = (TextView)rootView.findViewById(R.id.prezzo_label);
        prezzoLabel.setText(prezzoLabel.getText() + ":");

        TextView prezzoValue = (TextView)rootView.findViewById(R.id.prezzo_value);
        // Formats to two decimals and swaps a dot for a comma, so 7.5 becomes "7,50" and shows as
        // "7,50 €".
        String prezzoIntero = new DecimalFormat("0.00").format(stateManager.getCurPrezzo()).replace(".", ",");
        prezzoValue.setText(prezzoIntero + " \u20ac");

        TextView postiLabel = (TextView)rootView.findViewById(R.id.posti_label);
        postiLabel.setText(postiLabel.getText() + ":");

        TextView postiValue = (TextView)rootView.findViewById(R.id.posti_value);
        String postiString = "";
        // Joins each seat's "idposto" with " - ", so seats "f5" and "f6" show as "F5 - F6"; no
        // seats give an empty text.
        for (int i = 0; i < stateManager.getCurPosti().size(); i++) {

            postiString += stateManager.getCurPosti().get(i).getPosto().get("idposto");

            if(i < stateManager.getCurPosti().size() - 1)
                postiString += " - ";

        }
        postiValue.setText(postiString.toUpperCase());

        // Gestione locandina
        SimpleDraweeView locImg = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar locProg = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

        // The ids default to "0" and the hash to empty, and they are filled by the branch below.
        String idCinema = "0";
        String idEvento = "0";

        String uriHash = "";

        // A non-blank "HashTitoloFilm" wins and leaves both ids at "0". Otherwise the ids come
        // from the current cinema and film, and in single-cinema mode with no current cinema only
        // the event id is set.
        if(stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")) {

            uriHash = stateManager.getCurFilm().get("HashTitoloFilm");

        } else {

            if (stateManager.getCurCinema() != null) {

                idCinema = stateManager.getCurCinema().get("id_cinema");

                idEvento = stateManager.getCurFilm().get("iCodFilm");

            } else if(Constants.SingleCinema) {

                idEvento = stateManager.getCurFilm().get("iCodFilm");

            }

        }

        // The query fixes t=0 and i=png-l. SimpleDraweeView fetches the image asynchronously, so
        // the progress bar is hidden at once and the image view handles its own loading.
        locUrl = "https://mobile.ticketing.example/mobile/HandlerLocandina.ashx?idcinema=" + idCinema + "&idevento=" + idEvento + "&t=0&i=png-l&hash=" + uriHash;
        locImg.setImageURI(locUrl);

        locImg.setVisibility(View.VISIBLE);
        locProg.setVisibility(View.GONE);

        // The title is set only when both the film map and its "TitoloFilm" value exist.
        if(stateManager.getCurFilm() != null && stateManager.getCurFilm().get("TitoloFilm") != null) {
            TextView titolo = (TextView)rootView.findViewById(R.id.titolo);
            titolo.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
        }

        if(stateManager.getCurCinema() != null && stateManager.getCurCinema().get("cinema") != null) {
            TextView cinema = (TextView)rootView.findViewById(R.id.cinema);
            // Lowercasing first makes WordUtils.capitalize give title case, so "CINEMA ROMA" shows
            // as "Cinema Roma".
            cinema.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()));
        }


        Button conferma = (Button)rootView.findViewById(R.id.conferma);
        conferma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                prenota();

            }
        });

        return rootView;
    }

    /**
     * Builds a new APISetReservation for each attempt, so Retry sends a fresh request. The
     * callbacks post to the UI thread and drop the result when the fragment is no longer attached.
     */
    private void prenota() {

        APISetReservation apiSetReservation = new APISetReservation(getActivity(), new APISetReservation.APISetReservationCallback() {
            @Override
            public void onAPISetReservationOk(final HashMap<String, String> array) {

                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Success needs "status" to equal "OK"; the server's "message" becomes the
                        // dialog text.
                        if(array.get("status") != null && array.get("status").equals("OK")) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(array.get("message"))
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.Conferma))
                                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        // Switches the tab host to index 3 and may offer the
                                        // rating dialog. It then replaces the current fragment
                                        // with MyPrenotazioniFragment in single-cinema mode, or
                                        // with TicketsFragment otherwise.
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.cancel();

                                            ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);

                                            if(getActivity() != null) AppRate.showRateDialogIfMeetsConditions(getActivity());

                                            Bundle bundle = new Bundle();
                                            // The "cinema" argument is added only when a current
                                            // cinema exists.
                                            if(stateManager.getCurCinema() != null) bundle.putSerializable("cinema", (Serializable) stateManager.getCurCinema().get("id_cinema"));

                                            if(Constants.SingleCinema) {

                                                MyPrenotazioniFragment mFragment = new MyPrenotazioniFragment();
                                                mFragment.setArguments(bundle);

                                                stateManager.getCurFragment().replaceFragment(mFragment, false);

                                            } else {

                                                TicketsFragment mFragment = new TicketsFragment();
                                                mFragment.setArguments(bundle);

                                                stateManager.getCurFragment().replaceFragment(mFragment, false);

                                            }

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } else if (array.get("message") != null && !array.get("message").trim().equals("")) {

                            // A non-OK status with a non-blank message shows that message as an
                            // error, with no retry.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(array.get("message"))
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.Errore))
                                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.cancel();

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } else {

                            // Neither an OK status nor a message counts as a server failure, which
                            // offers a retry.
                            loadError();

                        }

                    }
                });

            }

            @Override
            public void onAPISetReservationError(String error) {

                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The error text from the API is not shown; the generic server-error
                        // dialog is used instead.
                        loadError();

                    }
                });

            }
        });
        // Starts the request; its result arrives through the callback above.
        apiSetReservation.getFullData();

    }

    /**
     * The dialog cannot be cancelled by tapping outside it, so the user must choose Ok or Retry;
     * Retry runs prenota again.
     */
    private void loadError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        prenota();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs after the view exists, replacing the action bar title with a custom view on a grey
        // background with a transparent icon.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // The title view exists only after setCustomView has inflated the custom layout above.
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            title.setText(getString(R.string.Prenota));
        }

    }

    /**
     * This and the lifecycle overrides below only call the superclass.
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
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
