/*
 * Binds two parallel lists to a ListView: the dates, and at the same index the list of show rows
 * for that date. Each row view is refilled from scratch on every getView, so a recycled view never
 * keeps the buttons of another date. Clicks on a show time button go to the listener set by
 * setInfoActionClickListener, together with that button and the show's row map.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.lang3.text.WordUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Showtimes by day: one row per date (sections), with the date in sectionTextId and one button per
 * show time (sOraInizio) of that day (cells) in the ViewGroup itemHolderId.
 */
public class ProgrammazioneAdapter extends BaseAdapter {

    public interface OnItemActionClickListener {
        void onClick(View itemView, HashMap<String, String> row);
    }

    private Context context;
    private LayoutInflater inflater;
    private int cellLayout;
    private int sectionTextId;
    private int itemHolderId;
    private int itemLayout;
    /**
     * cells.get(i) must hold the shows of sections.get(i). The row count follows sections alone,
     * so cells needs at least as many entries.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> cells;
    private ArrayList<Date> sections;
    private OnItemActionClickListener infoActionClickListener;

    /** itemLayout: the layout of one show time button, 0 for a plain Button. */
    public ProgrammazioneAdapter(Context context, LayoutInflater inflater, int cellLayout, int sectionTextId, int itemHolderId, int itemLayout,
                                 ArrayList<ArrayList<HashMap<String, String>>> cells, ArrayList<Date> sections) {
        this.context = context;
        this.inflater = inflater;
        this.cellLayout = cellLayout;
        this.sectionTextId = sectionTextId;
        this.itemHolderId = itemHolderId;
        this.itemLayout = itemLayout;
        this.cells = cells;
        this.sections = sections;
    }

    public void setInfoActionClickListener(OnItemActionClickListener listener) {
        this.infoActionClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null date list shows an empty list.
        if (sections == null) return 0;
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(cellLayout, parent, false);
        }

        TextView section = (TextView) convertView.findViewById(sectionTextId);
        // The date is formatted with the device's default locale as full weekday, day, month name
        // and year, then the first letter of each word is upper-cased, so weekday and month names
        // start with a capital.
        section.setText(WordUtils.capitalize(new SimpleDateFormat("EEEE dd MMMM yyyy").format(sections.get(position))));

        ViewGroup holder = (ViewGroup) convertView.findViewById(itemHolderId);
        // Removes the buttons left from the date this recycled view last showed.
        holder.removeAllViews();

        for (final HashMap<String, String> row : cells.get(position)) {
            final Button item = itemLayout != 0 ? (Button) inflater.inflate(itemLayout, holder, false) : new Button(context);
            item.setText(row.get("sOraInizio"));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the rows are drawn
                    // still receives clicks. With no listener set, the click does nothing.
                    if (infoActionClickListener != null) infoActionClickListener.onClick(item, row);
                }
            });
            holder.addView(item);
        }

        return convertView;
    }
}
