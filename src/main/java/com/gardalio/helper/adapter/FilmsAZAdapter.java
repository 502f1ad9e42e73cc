/*
 * Film list adapter: each row is a map of film fields, shown as a header layout when the map has a
 * section key and as a film cell otherwise. getView fills in the poster, title, description and
 * duration and wires the two buttons: scheda goes to infoClickListener, while orari and the row
 * itself go to onClickListener. Both forward to the info and item listeners stored in
 * CommonAdapter, and only when those are set. Each button's tag is the row's PointsHolder, so a
 * listener can recover the item and its position. The current cinema comes from the state manager
 * on the application object, which has to be a DataManager.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

public class FilmsAZAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {

    /**
     * Per-row cache of the item, its position and the child views, stored as the row view's tag.
     */
    public class PointsHolder {
        // CELL INFO
        public T t;
        public int position;

        public SimpleDraweeView image;
        public ProgressBar progress;
        public TextView nome;
        public TextView description;
        public TextView durata;
        public Button scheda;
        public Button orari;
    }

    private Fragment fParent;

    /**
     * Holds the holder of the row bound most recently; getView assigns it first and then binds
     * every view through it.
     */
    private PointsHolder holder;

    public FilmsAZAdapter()
    {
        super();
    }

    public FilmsAZAdapter(Context ctx) {

        super(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        T t = this.items.get(position);

        if (convertView == null) {
            // The layout is chosen only when a view is inflated; a recycled view keeps the layout
            // it was first built with.
            if (t.get("section") != null) {
                convertView = View.inflate(context, R.layout.fragment_film_header, null);
            } else {
                convertView = View.inflate(context, R.layout.fragment_filmaz_cell, null);
            }

            holder = new PointsHolder();
            holder.t = t;
            holder.position = position;

            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.cell_image_progress);
            holder.nome	= (TextView) convertView.findViewById(R.id.cell_nome);
            holder.description = (TextView) convertView.findViewById(R.id.cell_descr);
            holder.durata = (TextView) convertView.findViewById(R.id.cell_durata);

            holder.scheda = (Button) convertView.findViewById(R.id.cell_scheda);
            holder.orari = (Button) convertView.findViewById(R.id.cell_orari);

            convertView.setTag(holder);
            convertView.setOnClickListener(onClickListener);
            convertView.setClickable(true);
        } else {
            holder = (PointsHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }

        // Reads the item back from the holder, which was just given the same item above.
        t = this.holder.t;

        // Tagging the buttons with the holder lets the click listeners find the row's item from
        // the clicked button.
        this.holder.scheda.setTag(this.holder);
        this.holder.scheda.setOnClickListener(infoClickListener);
        this.holder.scheda.setClickable(true);

        this.holder.orari.setTag(this.holder);
        this.holder.orari.setOnClickListener(onClickListener);
        this.holder.orari.setClickable(true);

        // Reached through the application object, so the app's Application class must be
        // DataManager.
        MyStateManager stateMgr = ((DataManager) context.getApplicationContext())
                .getStateManager();

        String imgURL = "";
        String cinemaId = "0";
        String itemId = "0";
        String hash = "";
        // hash ?
        if (t.containsKey("HashTitoloFilm") && t.get("HashTitoloFilm") != null &&
                        ! t.get("HashTitoloFilm").trim().equals("")) {
            hash = t.get("HashTitoloFilm");
            cinemaId = "0";
            itemId = "0";
        } else {
            if (stateMgr.getCurCinema() != null) {
                cinemaId = stateMgr.getCurCinema().get("id_cinema");
                itemId = t.get("iCodFilm");
            } else if (Constants.SingleCinema) {
                itemId = t.get("iCodFilm");
            }
        }
        imgURL = "https://mobile.ticketing.example/mobile/HandlerLocandina.ashx" +
                "?idcinema=" + cinemaId +
                "&idevento=" + itemId +
                "&t=0&i=png-s&hash=" + hash;

        // SimpleDraweeView fetches the URL by itself, so the progress bar is hidden at once
        // instead of following the download.
        this.holder.image.setImageURI(imgURL);
        this.holder.image.setVisibility(View.VISIBLE);
        this.holder.progress.setVisibility(View.GONE);

        // A missing or empty field clears the text, so a recycled row does not keep the previous
        // film's values.
        if (t.containsKey("TitoloFilm") && !t.get("TitoloFilm").equals("")) {
            this.holder.nome.setText(t.get("TitoloFilm"));
        } else {
            this.holder.nome.setText("");
        }
        if (t.containsKey("Descrizione") && !t.get("Descrizione").equals("")) {
            this.holder.description.setText(t.get("Descrizione"));
        } else {
            this.holder.description.setText("");
        }
        if (t.containsKey("Durata") && !t.get("Durata").equals("")) {
            // Only the label is bold, giving for example "<b>label:</b> 120", with the label text
            // taken from resources.
            this.holder.durata.setText(
                    Html.fromHtml("<b>" + context.getString(R.string.Durata) + ":</b> " +
                            t.get("Durata")));
        } else {
            this.holder.durata.setText("");
        }

        return convertView;
    }

    public void setFParent(Fragment fParent) {
        this.fParent = fParent;
    }

    /**
     * Declares a new field that hides CommonAdapter's onClickListener, so the rows and the orari
     * button in this class use this version, which checks for null.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (itemActionClickListener != null) {
                itemActionClickListener.onClick(v);
            }
        }
    };

    /**
     * Attached to the scheda button only; it does nothing while no info listener is registered.
     */
    protected View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (infoActionClickListener != null) {
                infoActionClickListener.onClick(v);
            }
        }
    };
}
