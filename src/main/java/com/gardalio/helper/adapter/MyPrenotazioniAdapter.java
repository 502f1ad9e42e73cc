/*
 * Booking list adapter over maps with object values. Each row shows the booking type, the event
 * date, time and hall, the title, the total price, the seats and the pickup or order code. When
 * idtransaction is "0" it also shows a CODE_128 barcode of that code, drawn by the state manager
 * on the DataManager application object. Values flow from the item map through the PointsHolder
 * into the cell views. TIPO_PRENOTAZIONE, DataEvento, Titolo, prezzoTotale and CODICE_RITIRO are
 * read without null checks, so every item has to carry them, the last four as strings.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MyPrenotazioniAdapter<T extends HashMap<String, Object>> extends CommonAdapter2<T> {

    /**
     * Per-row cache of the booking map, its position and the cell views, kept in the view's tag.
     */
    public class PointsHolder {
        // CELL INFO
        public T t;
        public int position;

        public TextView tipo;
        public TextView data;
        public TextView titolo;
        public TextView totale;
        public TextView posti;
        public TextView codice;
        public ImageView barcode;
    }

    private Fragment fParent;

    /**
     * Holder of the most recently bound row; the binding code below reads and writes through it.
     */
    private PointsHolder holder;

    public MyPrenotazioniAdapter()
    {
        super();
    }

    public MyPrenotazioniAdapter(Context ctx) {

        super(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        T t = this.items.get(position);

        // Fresh views get a new holder and the row click listener; recycled views only have their
        // holder rebound.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_myprenotazioni_cell, null);

            holder = new PointsHolder();
            holder.t = t;
            holder.position = position;

            holder.tipo	= (TextView) convertView.findViewById(R.id.cell_tipo);
            holder.data = (TextView) convertView.findViewById(R.id.cell_data);
            holder.titolo = (TextView) convertView.findViewById(R.id.cell_titolo);
            holder.totale = (TextView) convertView.findViewById(R.id.cell_totale);
            holder.posti	= (TextView) convertView.findViewById(R.id.cell_posti);
            holder.codice = (TextView) convertView.findViewById(R.id.cell_codice);
            holder.barcode = (ImageView) convertView.findViewById(R.id.cell_barcode);

            convertView.setTag(holder);
            convertView.setOnClickListener(onClickListener);
            convertView.setClickable(true);
        } else {
            holder = (PointsHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }

        MyStateManager stateMgr = ((DataManager) context.getApplicationContext())
                .getStateManager();

        t = this.holder.t;
        if (t != null) {
            // Only these three type values set the label; any other value leaves whatever text the
            // view already shows.
            if (t.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE")) {
                this.holder.tipo.setText(context.getString(R.string.TipoPrenotazione).toUpperCase());
            } else if (t.get("TIPO_PRENOTAZIONE").equals("CINECARD")) {
                this.holder.tipo.setText(context.getString(R.string.TipoCinecard).toUpperCase());
            } else if (t.get("TIPO_PRENOTAZIONE").equals("CREDIT CARD")) {
                this.holder.tipo.setText(context.getString(R.string.TipoAcquisto).toUpperCase());
            }

            // DataEvento must be day-month-year separated by dashes. It is reformatted as weekday,
            // day, full month name and year in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Date dataEvento = null;
            try {
                dataEvento = sdf.parse((String) t.get("DataEvento"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdf = new SimpleDateFormat("EEEE dd MMMM yyyy");
            // The hall name is upper-cased and its prefix dropped, so "Sala 3" shows as "3".
            // Without a Sala value, the raw iCodSala value is shown instead.
            if (t.get("Sala") != null && ! t.get("Sala").equals("")) {
                this.holder.data.setText(
                        Html.fromHtml( sdf.format(dataEvento) + " - " + t.get("OraEvento") + " - " +
                                "<b>" + context.getString(R.string.Sala) + ":</b> " +
                                t.get("Sala").toString().toUpperCase().replace("SALA ", "") ));
            } else {
                this.holder.data.setText(
                        Html.fromHtml( sdf.format(dataEvento) + " - " + t.get("OraEvento") + " - " +
                                "<b>" + context.getString(R.string.Sala) + ":</b> " +
                                t.get("iCodSala") ));
            }
            this.holder.titolo.setText(((String) t.get("Titolo")).toUpperCase());

            // Only bookings whose idtransaction is "0" show a barcode; all others hide the image.
            if (t.get("idtransaction") != null && t.get("idtransaction").toString().equals("0")) {
                this.holder.barcode.setVisibility(View.VISIBLE);
                // try to generate & display the barcode
                try {
                    // Asks for a 600 by 300 bitmap; if encoding fails, the view keeps whatever
                    // image it already had.
                    Bitmap bitmap = stateMgr.encodeAsBitmap(((String) t.get("CODICE_RITIRO")),
                            BarcodeFormat.CODE_128, 600, 300);
                    this.holder.barcode.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            } else {
                this.holder.barcode.setVisibility(View.GONE);
            }

            // prezzoTotale is parsed as a float and shown with two decimals and a comma, so "12.5"
            // becomes "12,50 €".
            DecimalFormat df = new DecimalFormat("0.00");
            this.holder.totale.setText(
                    Html.fromHtml("<b>" + context.getString(R.string.Totale) + ":</b> " +
                            df.format(Float.parseFloat((String) t.get("prezzoTotale"))).replace(
                                    ".",",") + " €"));

            this.holder.posti.setText(
                    Html.fromHtml("<b>" + context.getString(R.string.Posti) + ":</b> " +
                            t.get("listaPosti")));

            // The same idtransaction test picks the label, pickup code or order code, while the
            // value is CODICE_RITIRO in upper case either way.
            if (t.get("idtransaction") != null && t.get("idtransaction").toString().equals("0")) {
                this.holder.codice.setText(
                        Html.fromHtml("<b>" + context.getString(R.string.CodiceRitiro) + ":</b> " +
                                t.get("CODICE_RITIRO").toString().toUpperCase()));
            } else {
                this.holder.codice.setText(
                        Html.fromHtml("<b>" + context.getString(R.string.CodiceOrdine) + ":</b> " +
                                t.get("CODICE_RITIRO").toString().toUpperCase()));
            }
        }

        return convertView;
    }

    public void setFParent(Fragment fParent) {
        this.fParent = fParent;
    }

    /**
     * Forwards row taps to the item listener registered on CommonAdapter2.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            itemActionClickListener.onClick(v);
        }
    };

    protected View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            infoActionClickListener.onClick(v);
        }
    };
}
