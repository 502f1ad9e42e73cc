/*
 * Shows the card of the film held as current in the state manager: poster, title, length,
 * description, a trailer button, and a button that moves on in the booking flow. onCreateView
 * first shows the values already in the film list entry and, when no details have been loaded yet,
 * asks APIGetInfoFilm for them. A successful reply replaces the displayed values and may start an
 * APIGetTrailer lookup when no trailer URL is known yet. setFilmInfo pushes the current values
 * into the views and toggles the trailer controls, and each callback ends by calling it. The
 * fields info and trailerUrl carry the loaded state between these asynchronous steps.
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
import android.util.Log;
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
import com.gardalio.helper.api.APIGetInfoFilm;
import com.gardalio.helper.api.APIGetTrailer;
import com.facebook.drawee.view.SimpleDraweeView;
import com.thefinestartist.finestwebview.FinestWebView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Film card of the current film (stateManager.getCurFilm()): poster, title, length, description and trailer.
 * Argument fromFilm: opened from the Films tab, the next step is the choice of a cinema; else the showtimes.
 */
public class SchedaFilmFragment extends Fragment {

    private View rootView;
    private MyStateManager stateManager;
    private ActionBar actionBar;
    private boolean fromFilm = false;
    /**
     * Details returned by APIGetInfoFilm; null until the first successful reply, and kept if the
     * view is recreated on the same fragment instance, which skips the reload.
     */
    private HashMap<String, String> info = null;
    /**
     * Once set it is never replaced: setFilmInfo fills it from iCodTrailerYouTube only while it is
     * null, and a trailer lookup starts only while it is null.
     */
    private String trailerUrl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedafilm, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the hosting activity to portrait while this card is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        if (getArguments() != null && getArguments().getBoolean("fromFilm")) {
            fromFilm = true;
        }

        SimpleDraweeView locandina = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar locandinaProgress = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);
        // Poster query: a film with a title hash is looked up by hash, with both ids left at "0".
        // Otherwise the current cinema's id and the film code are used, or only the film code in a
        // single-cinema build with no current cinema; with neither, both ids stay "0".
        String imageCinemaId = "0";
        String imageEventoId = "0";
        String imageHashValue = "";
        if (!hasHash()) {
            if (stateManager.getCurCinema() != null) {
                imageCinemaId = stateManager.getCurCinema().get("id_cinema");
                imageEventoId = stateManager.getCurFilm().get("iCodFilm");
            } else {
                if (Constants.SingleCinema) {
                    imageEventoId = stateManager.getCurFilm().get("iCodFilm");
                }
            }
        } else {
            imageHashValue = stateManager.getCurFilm().get("HashTitoloFilm");
        }
        locandina.setImageURI("https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx?idcinema=" + imageCinemaId + "&idevento=" + imageEventoId + "&t=0&i=png-l&hash=" + imageHashValue);
        // The poster view is shown and its spinner hidden at once; the image itself loads
        // asynchronously from the URL.
        locandina.setVisibility(View.VISIBLE);
        locandinaProgress.setVisibility(View.GONE);

        Button next = (Button) rootView.findViewById(R.id.cell_orari);
        next.setText(getString(fromFilm && !Constants.SingleCinema ? R.string.ScegliCinema : R.string.ScegliDataOra).toUpperCase());
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromFilm && !Constants.SingleCinema) {
                    ScegliCinemaFragment frag = new ScegliCinemaFragment();
                    stateManager.getCurFragment().replaceFragment(frag, true);
                } else {
                    OrariFragment frag = new OrariFragment();
                    stateManager.getCurFragment().replaceFragment(frag, true);
                }
            }
        });

        Button trailer = (Button) rootView.findViewById(R.id.trailer);
        trailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden while no URL is known, and the null check also guards the
                // click.
                if (trailerUrl != null) {
                    playMovie();
                }
            }
        });

        setFilmInfo();

        // Only the first creation of the view on this instance fetches details; the list values
        // stay displayed meanwhile.
        if (info == null) {
            refreshAction();
        }

        return rootView;
    }

    /**
     * A title hash counts only when non-blank; it then drives both the poster URL and the details
     * request.
     */
    private boolean hasHash() {
        return stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("");
    }

    /** The film's fields, from the server's info when loaded, else from the film list. */
    private String get(String key) {
        // A blank server value falls back to the list entry; for example, info Durata " " with
        // list Durata "120" displays "120".
        if (info != null && info.get(key) != null && !info.get(key).trim().equals("")) {
            return info.get(key);
        }
        return stateManager.getCurFilm().get(key);
    }

    private void setFilmInfo() {
        // Each view is updated only when a value exists, so if a later call finds a field missing
        // from both sources, that view keeps its earlier text.
        if (get("TitoloFilm") != null) {
            ((TextView) rootView.findViewById(R.id.titolo)).setText(get("TitoloFilm").toUpperCase());
        }
        if (get("Durata") != null) {
            ((TextView) rootView.findViewById(R.id.cell_durata)).setText(getString(R.string.Durata) + ": " + get("Durata"));
        }
        if (get("Descrizione") != null) {
            ((TextView) rootView.findViewById(R.id.descr)).setText(get("Descrizione"));
        }

        // iCodTrailerYouTube is used as the trailer URL unchanged; playMovie later decides whether
        // it is an mp4, a YouTube link or a web page.
        if (trailerUrl == null && get("iCodTrailerYouTube") != null && !get("iCodTrailerYouTube").trim().equals("")) {
            trailerUrl = get("iCodTrailerYouTube");
        }
        // Hiding the trailer spinner here ends the loading state started in getTrailer, whichever
        // callback arrives.
        rootView.findViewById(R.id.trailerProgress).setVisibility(View.GONE);
        rootView.findViewById(R.id.trailer).setVisibility(trailerUrl != null ? View.VISIBLE : View.GONE);
    }

    private void refreshAction() {
        APIGetInfoFilm api = new APIGetInfoFilm(getActivity(), new APIGetInfoFilm.APIGetInfoFilmCallback() {
            @Override
            public void onAPIGetInfoFilmOk(HashMap<String, String> data) {
                // The reply may arrive after the fragment has left its activity; it is then
                // ignored and the views are not touched.
                if (getActivity() == null) return;
                info = data;
                setFilmInfo();
                // A trailer lookup runs only when neither the list nor the details gave
                // iCodTrailerYouTube and the details carry a non-blank idFilmprovider.
                if (trailerUrl == null && info.get("idFilmprovider") != null && !info.get("idFilmprovider").trim().equals("")) {
                    getTrailer(info.get("idFilmprovider"));
                }
            }

            @Override
            public void onAPIGetInfoFilmError(String msg) {
                if (Constants.DEBUG) Log.d("SchedaFilmFragment", "APIGetInfoFilm error: " + msg);
                if (getActivity() != null) {
                    loadError();
                }
            }
        });

        // The details request mirrors the poster choice: by hash when there is one, else by cinema
        // id and film code. The cinema id is "0" in single-cinema builds or without a current
        // cinema.
        if (hasHash()) {
            api.getInfoFromHash(stateManager.getCurFilm().get("HashTitoloFilm"));
        } else {
            String idCinema = "0";
            if (!Constants.SingleCinema && stateManager.getCurCinema() != null) {
                idCinema = stateManager.getCurCinema().get("id_cinema");
            }
            api.getInfoFromIdCinemaAndFilm(idCinema, stateManager.getCurFilm().get("iCodFilm"));
        }
    }

    private void getTrailer(String idFilmprovider) {
        // The spinner stays visible until setFilmInfo runs from either callback.
        rootView.findViewById(R.id.trailerProgress).setVisibility(View.VISIBLE);
        new APIGetTrailer(getActivity(), new APIGetTrailer.APIGetTrailerCallback() {
            @Override
            public void onAPIGetTrailerOk(ArrayList<HashMap<String, String>> result) {
                if (getActivity() == null) return;
                // Takes the url of the first entry, so a successful reply is expected to hold at
                // least one element.
                trailerUrl = result.get(0).get("url");
                setFilmInfo();
            }

            @Override
            public void onAPIGetTrailerError(String message) {
                if (getActivity() == null) return;
                // No trailer found: setFilmInfo hides the spinner and, with trailerUrl still null,
                // the trailer button.
                setFilmInfo();
            }
        }).getTrailerUrl(idFilmprovider);
    }

    private void playMovie() {
        // The order of checks matters. A direct .mp4 link is played by TrailerActivity. Otherwise,
        // a URL from which DataManager.getYouTubeId extracts a non-empty id passes that id with
        // type youtube. Anything else opens in a FinestWebView browser.
        if (trailerUrl.endsWith(".mp4")) {
            Intent intent = new Intent(getActivity(), TrailerActivity.class);
            intent.putExtra("url", trailerUrl);
            getActivity().startActivity(intent);
        } else if (DataManager.getYouTubeId(trailerUrl) != null && !DataManager.getYouTubeId(trailerUrl).equals("")) {
            Intent intent = new Intent(getActivity(), TrailerActivity.class);
            intent.putExtra("url", DataManager.getYouTubeId(trailerUrl));
            intent.putExtra("type", "youtube");
            getActivity().startActivity(intent);
        } else {
            new FinestWebView.Builder(getActivity()).show(trailerUrl);
        }
    }

    private void loadError() {
        // The dialog is non-cancelable, so the user must choose: Ok leaves the card by popping the
        // fragment, and Retry repeats the details request with the same callbacks.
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
        builder.create().show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets the action bar to an up arrow and a custom title view showing the SchedaFilm
        // string; the null check covers activities without a support action bar.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            TextView textviewTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            textviewTitle.setText(getString(R.string.SchedaFilm));
        }
    }
}
