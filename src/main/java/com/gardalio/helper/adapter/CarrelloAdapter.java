/*
 * Builds one cart row per SeatMap item: the seat id, a fare label and a price shown with two
 * decimals, a comma separator and a euro sign. getView reuses recycled rows through a holder kept
 * as the view tag, then fills the three text views from the item at that position. When the item's
 * ticket map has both NetPrice and ExtraPrice, the row shows a promotional label and two prices,
 * the second struck through; otherwise it shows the fare's ticket name and the plain price.
 * setItem swaps the backing list and asks the list to redraw.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.webtic2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * T lets callers keep their own SeatMap subtype; getView reads its posto, ticketo and tariffa maps
 * and its price field.
 */
public class CarrelloAdapter<T extends SeatMap> extends BaseAdapter {

    protected Context context;
    protected ArrayList<T> items;
    private PointsHolder holder;

    /**
     * Leaves context and items unset; getCount reports 0 while items is null, and getView relies
     * on context, which only the other constructor sets.
     */
    public CarrelloAdapter() {
    }

    public CarrelloAdapter(Context context) {

        this.context = context;
        this.items = new ArrayList<T>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        T t = (T) items.get(position);
        // New row: inflate popup_cart and cache its three text views in a holder stored as the
        // tag, so later binds skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.popup_cart, null);
            holder = new PointsHolder();

            holder.t = t;
            holder.position = position;

            holder.posto = (TextView) convertView.findViewById(R.id.cart_posto);
            holder.tariffa = (TextView) convertView.findViewById(R.id.cart_tariffa);
            holder.prezzo = (TextView) convertView.findViewById(R.id.cart_prezzo);

            convertView.setTag(holder);
            convertView.setClickable(false);
        } else {
            // Recycled row: reuse the cached views but repoint the holder at the current item and
            // position, as the row may have shown another one.
            holder = (PointsHolder) convertView.getTag();

            holder.t = t;
            holder.position = position;
        }

        DataManager dataManager = ((DataManager) context.getApplicationContext());
        dataManager.getStateManager();

        // Pattern 0.00 always gives two decimals; where the locale separator is a dot, 7.5 becomes
        // "7.50", then "7,50 €" after the replace below.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        t = (T) holder.t;
        // A missing posto map or idposto key clears the field, so a recycled row does not keep the
        // previous seat.
        if (t.getPosto() != null && t.getPosto().get("idposto") != null) {
            holder.posto.setText((CharSequence) t.getPosto().get("idposto"));
        } else
            holder.posto.setText("");
        // Promotional case needs both keys; their values are parsed from their string form, so a
        // non-numeric value throws NumberFormatException here.
        if (t.getTicketo() != null && t.getTicketo().get("NetPrice") != null && t.getTicketo().get("ExtraPrice") != null) {
            holder.tariffa.setText(context.getString(R.string.PrezzoPromozionale));
            // Promotional price is NetPrice plus ExtraPrice: 5.00 and 1.50 give "6,50 €".
            String aux = (decimalFormat.format(Float.parseFloat(t.getTicketo().get("NetPrice").toString()) + Float.parseFloat(t.getTicketo().get("ExtraPrice").toString()))).replace(".", ",") + " \u20ac";
            String aux2 = (decimalFormat.format(t.price)).replace(".", ",") + " \u20ac";

            // Two spaces separate the prices, which is why the spans below start at aux.length() +
            // 2, where aux2 begins; with aux "6,50 €" (6 chars) the strike runs from index 8 to
            // the end.
            String str = aux + "  " + aux2;

            // The SPANNABLE buffer type makes getText return a Spannable, so the cast on the next
            // line holds.
            holder.prezzo.setText(str, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) holder.prezzo.getText();
            spannable.setSpan(new StrikethroughSpan(), aux.length() + 2, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), aux.length() + 2, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {

            // Non-promotional rows show the fare's biglietto name, or clear the label when it is
            // absent.
            if (t.getTariffa() != null && t.getTariffa().get("biglietto") != null)
                holder.tariffa.setText((CharSequence) t.getTariffa().get("biglietto"));
            else holder.tariffa.setText("");

            holder.prezzo.setText((decimalFormat.format(t.price)).replace(".",",") + " " + "\u20ac");
        }


        return convertView;

    }

    public void setItem(ArrayList<T> items) {

        this.items = items;
        notifyDataSetChanged();
    }

    public class PointsHolder {

        public T t;
        public int position;
        public TextView posto;
        public TextView tariffa;
        public TextView prezzo;
    }

    @Override
    public int getCount() {

        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}
