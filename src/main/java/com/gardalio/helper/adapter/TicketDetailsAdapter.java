/*
 * Renders each ticket map as one list cell of bold-labelled, upper-cased HTML text, using one of
 * two layouts chosen by the flag set through setFiscal. getView gets a cell's PointsHolder back
 * through the view tag and reads the current cinema from the application's state manager. It then
 * builds the text field by field from the map's keys. The plain layout shows prices as stored and
 * hides the barcode. The fiscal layout divides amounts by 100, adds issuer fields and draws the
 * FS_SIGILLO value as a QR code.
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

import com.gardalio.helper.Constants;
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

/**
 * T must be a HashMap of String to Object, and the values read for prices, dates and times are
 * cast to String, so any other value type there throws ClassCastException.
 */
public class TicketDetailsAdapter<T extends HashMap<String, Object>> extends CommonAdapter2<T> {
    /**
     * Shared by every getView call and overwritten on each one, so it only points at the holder of
     * the cell currently being bound.
     */
    private PointsHolder holder;
    /**
     * False selects the plain layout and true the fiscal one; it is read on every getView call.
     */
    private boolean isfiscal=false;
    private Fragment fParent;

    public TicketDetailsAdapter() {
        super();
    }

    public TicketDetailsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        T item = items.get(position);
        // A null view means no recycled cell is offered, so a new one is inflated and its holder
        // stored as the tag. A recycled cell gets its holder back from the tag, and only the item
        // and position are refreshed.
        if (view == null) {
            view = View.inflate(context, R.layout.fragment_ticketdetails_cell, null);
            holder = new PointsHolder();
            holder.t = item;
            holder.position = position;
            holder.txt = (TextView)view.findViewById(R.id.cell_text);
            holder.barcode = (ImageView)view.findViewById(R.id.cell_barcode);
            view.setTag(holder);
            view.setClickable(false);
        } else {
            holder = (PointsHolder)view.getTag();
            holder.t = item;
            holder.position = position;
        }

        // The application context must be a DataManager, or this cast throws ClassCastException.
        MyStateManager stateManager = ((DataManager)context.getApplicationContext()).getStateManager();
        // Reads back the map just stored in the holder, which is the same one as
        // items.get(position).
        item = holder.t;

        if (item != null) {

            if (!isfiscal)
            {
                String cinema;
                // In single-cinema mode the place field stays blank; otherwise the name comes from
                // the current cinema map's "cinema" entry.
                if (Constants.SingleCinema)
                    cinema = "";
                else
                    cinema = (String) stateManager.getCurCinema().get("cinema");
                String text = "<b>" + context.getString(R.string.Luogo).toUpperCase() + ":</b> " + cinema + "<br>";
                text += "<b>" + context.getString(R.string.Evento).toUpperCase() + ":</b> " + item.get("Titolo") + "<br>";
                // DataEvento is read as day-month-year text with dashes, then written out with
                // full weekday and month names in the default locale.
                SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
                Date date = null;
                try {
                    date = dt.parse((String) item.get("DataEvento"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dt = new SimpleDateFormat("EEEE dd MMMM yyyy");
                text += "<b>" + context.getString(R.string.DataOra) + ":</b> " + dt.format(date) + " - " + item.get("OraEvento") + "<br>";
                // A null or empty "sala" falls back to iCodSala. Otherwise every "SALA " substring
                // is removed, so "SALA 3" shows as "3".
                if (item.get("sala")==null || item.get("sala").equals(""))
                    text += "<b>" + context.getString(R.string.Sala) + ":</b> " + item.get("iCodSala") + "<br>";
                else
                    text += "<b>" + context.getString(R.string.Sala) + ":</b> " + item.get("sala").toString().replace("SALA ","") + "<br>";
                text += "<b>" + context.getString(R.string.Posto) + ":</b> " + item.get("IdPosto") + "<br>";

                // The "0.00" pattern always gives two decimals, and any dot separator is then
                // replaced, so "7.5" shows as "7,50". A missing or non-numeric Prezzo or
                // Supplemento makes Float.parseFloat throw.
                DecimalFormat format = new DecimalFormat("0.00");
                text += "<b>" + context.getString(R.string.Prezzo) + ":</b> " + format.format(Float.parseFloat((String) item.get("Prezzo"))).replace(".", ",") + " €<br>";
                text += "<b>" + context.getString(R.string.Supplemento) + ":</b> " + format.format(Float.parseFloat((String) item.get("Supplemento"))).replace(".", ",") + " €<br>";
                // The total is the float sum of both strings, so Prezzo "7.50" with Supplemento
                // "1.00" shows "8,50".
                text += "<b>" + context.getString(R.string.PrezzoTotale) + ":</b> " + format.format((Float.parseFloat((String) item.get("Supplemento")) + Float.parseFloat((String) item.get("Prezzo")))).replace(".", ",") + " €";

                // The whole string is upper-cased before HTML conversion: labels, values and tags
                // alike.
                holder.txt.setText(Html.fromHtml(text.toUpperCase()));
                // A recycled cell may come from a fiscal row with a visible QR code, so the plain
                // layout hides the image every time.
                holder.barcode.setVisibility(View.GONE);
            }
            else
            {
                // String.valueOf turns a missing CINEMA into the text "null" rather than throwing.
                String cinema = String.valueOf(item.get("CINEMA"));
                String text = "<b>" + context.getString(R.string.Luogo).toUpperCase() + ":</b> " + cinema + "<br>";
                text += "<b>" + context.getString(R.string.Evento).toUpperCase() + ":</b> " + item.get("Titolo") + "<br>";
                // Fiscal dates arrive as compact year-month-day text without separators.
                SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd");
                Date date = null;
                try {
                    date = dt.parse((String) item.get("DataEvento"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dt = new SimpleDateFormat("EEEE dd MMMM yyyy");
                // OraEvento must hold at least four characters in hour-minute order, so "2130"
                // becomes "21:30". Shorter text throws StringIndexOutOfBoundsException.
                text += "<b>" + context.getString(R.string.DataOra) + ":</b> " + dt.format(date) + " - " + ((String) item.get("OraEvento")).substring(0,2)+":"+((String) item.get("OraEvento")).substring(2,4) + "<br>";
                text += "<b>" + context.getString(R.string.Sala) + ":</b> " + ((String) item.get("Sala")).replace("SALA ","") + " - ";
                text += "<b>" + context.getString(R.string.Fila) + ":</b> " + item.get("Fila") + " - <b>" + context.getString(R.string.Posto) + ":</b> " + item.get("Posto")+"<br>";
                text += "<b>" + context.getString(R.string.TipoEvento).toUpperCase() + ":</b> " + item.get("FS_EVENTO")+"<br>";
                text += "<b>" + context.getString(R.string.Settore).toUpperCase() + ":</b> " + item.get("Settore")+"<br>";
                text += "<b>" + context.getString(R.string.TipoBiglietto).toUpperCase() + ":</b> " + item.get("Biglietto")+"<br>";

                // Fiscal amounts are expressed in cents
                DecimalFormat format = new DecimalFormat("0.00");
                // For example, Prezzo "750" and Supplemento "100" show as "7,50" and "1,00", with
                // a total of "8,50".
                text += "<b>" + context.getString(R.string.Prezzo) + ":</b> " + format.format(Float.parseFloat((String) item.get("Prezzo")) / 100f).replace(".", ",") + " € - ";
                text += "<b>" + context.getString(R.string.Supplemento) + ":</b> " + format.format(Float.parseFloat((String) item.get("Supplemento")) / 100f).replace(".", ",") + " €<br>";
                text += "<b>" + context.getString(R.string.PrezzoTotale) + ":</b> " + format.format((Float.parseFloat((String) item.get("Supplemento")) + Float.parseFloat((String) item.get("Prezzo"))) / 100f).replace(".", ",") + " €<br>";

                text += "<b>" + context.getString(R.string.CodiceLocale).toUpperCase() + ":</b> " + item.get("FS_CODICE_LOCALE")+"<br>";
                text += "<b>" + context.getString(R.string.NomeLocale).toUpperCase() + ":</b> " + item.get("FS_NOME_LOCALE")+"<br>";
                text += "<b>" + context.getString(R.string.IndirizzoLocale).toUpperCase() + ":</b> " + item.get("FS_LOCALITA")+"<br>";
                text += "<b>" + context.getString(R.string.Titolare).toUpperCase() + ":</b> " + item.get("FS_RAG_SOC_TITOLARE")+"<br>";
                text += "<b>" + context.getString(R.string.CFTitolare).toUpperCase() + ":</b> " + item.get("FS_CODICE_FISCALE_TITOLARE")+"<br>";
                text += "<b>" + context.getString(R.string.Organizzatore).toUpperCase() + ":</b> " + item.get("FS_RAG_SOC_ORGANIZZATORE")+"<br>";
                text += "<b>" + context.getString(R.string.CFOrganizzatore).toUpperCase() + ":</b> " + item.get("FS_ORGANIZZATORE_EVENTO")+"<br>";
                text += "<b>" + context.getString(R.string.CodiceSistema).toUpperCase() + ":</b> " + item.get("FS_CODICE_SISTEMA_EMISSIONE")+"<br>";
                text += "<b>" + context.getString(R.string.CodiceCarta).toUpperCase() + ":</b> " + item.get("FS_CODICE_CARTA")+"<br>";
                text += "<b>" + context.getString(R.string.ProgressivoTitolo).toUpperCase() + ":</b> " + item.get("FS_PROGRESSIVO_TITOLO")+"<br>";
                // The requester code line is added only when the value is present and not blank
                // after trimming.
                if (item.get("CODICE_RICHIEDENTE_EMISSIONE")!=null && !item.get("CODICE_RICHIEDENTE_EMISSIONE").toString().trim().equals(""))
                    text += "<b>" + context.getString(R.string.CodiceRichiedenteSigillo).toUpperCase() + ":</b> " + item.get("CODICE_RICHIEDENTE_EMISSIONE")+"<br>";
                text += "<b>" + context.getString(R.string.Sigillo).toUpperCase() + ":</b> " + item.get("FS_SIGILLO")+"<br>";
                text += "<b>" + context.getString(R.string.DataOraEmissione).toUpperCase() + ":</b> " + item.get("FS_DATA_EMISSIONE") + " - " + item.get("FS_ORA_EMISSIONE");

                holder.txt.setText(Html.fromHtml(text.toUpperCase()));

                try {
                    // The seal text is encoded as a 90 by 90 QR bitmap by the state manager. If
                    // encoding throws WriterException, the image is hidden and the cell shows text
                    // only.
                    final Bitmap bitmap = stateManager.encodeAsBitmap((String) item.get("FS_SIGILLO"), BarcodeFormat.QR_CODE,90,90);
                    holder.barcode.setVisibility(View.VISIBLE);
                    holder.barcode.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                    holder.barcode.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * Forwards the click to itemActionClickListener from the base adapter; a null listener there
     * makes this throw NullPointerException.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            itemActionClickListener.onClick(v);
        }
    };
    /**
     * Forwards the click to infoActionClickListener from the base adapter, with the same null rule
     * as above.
     */
    protected View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            infoActionClickListener.onClick(v);
        }
    };

    /**
     * An inner rather than static class, so its t field can use the adapter's T. One holder lives
     * in the tag of each inflated cell.
     */
    public class PointsHolder {
        public T t;
        public int position;
        public TextView txt;
        public ImageView barcode;
    }

    /**
     * Only changes the flag. Rows already on screen keep their layout until getView binds them
     * again.
     */
    public void setFiscal(boolean fiscal) {
        isfiscal = fiscal;
    }

    public void setFParent(Fragment fParent) {
        this.fParent = fParent;
    }
}
