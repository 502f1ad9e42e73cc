/*
 * Base list adapter like CommonAdapter, but over maps whose values are arbitrary objects. The list
 * is read by getCount, getItem and getItemId and replaced by setItem, which also triggers a
 * redraw. getView inflates one header layout per new row and rebinds recycled rows through a
 * ViewHolder stored as the view's tag. Row taps reach the listener given to
 * setItemActionClickListener, which therefore must be set before any row is tapped.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardalio.webtic2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonAdapter2<T extends HashMap<String, Object>> extends BaseAdapter {

    private class ViewHolder {
        public T t;
        public int position;
        public TextView title;
    }

    private int defaultBgColor;
    private int selectedBgColor;

    protected OnItemActionClickListener itemActionClickListener;

    protected OnItemActionClickListener infoActionClickListener;

    /**
     * One instance serves all rows; the view passed on carries the row's holder in its tag.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            itemActionClickListener.onClick(v);
        }
    };

    protected ArrayList<T> items;

    protected Context context;

    /**
     * context and items stay null here; getCount then returns 0 until setItem is called.
     */
    public CommonAdapter2()
    {
        super();
    }

    public CommonAdapter2(Context ctx) {

        super();
        this.context = ctx;

        // Colours are resolved from resources once, at construction.
        defaultBgColor = ctx.getResources().getColor(R.color.defaultBgCellColor);
        selectedBgColor = ctx.getResources().getColor(R.color.selectedBgCellColor);

        this.items = new ArrayList<T>();
    }

    public int getCount()
    {
        // Treats a null list as empty so the list view shows no rows instead of failing.
        if (this.items == null) return 0;
        return this.items.size();
    }

    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Position is returned as the id, so an item's id changes if it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        T t = this.items.get(position);

        ViewHolder holder;

        // New views get a holder and the click listener; recycled views only have their existing
        // holder pointed at the new item and position.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_film_header, null);
            convertView.setMinimumHeight(35);

            holder = new ViewHolder();

            holder.t = t;
            holder.position = position;

            convertView.setTag(holder);
            convertView.setOnClickListener(onClickListener);
            convertView.setClickable(true);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }

        return convertView;
    }

    public void setItem(ArrayList<T> item) {
        // Stores the caller's list itself, not a copy, and then asks the list view to redraw.
        this.items = item;
        notifyDataSetChanged();
    }

    public void setItemActionClickListener(OnItemActionClickListener onClickListener)
    {
        this.itemActionClickListener = onClickListener;
    }

    public void setInfoActionClickListener(OnItemActionClickListener onClickListener)
    {
        this.infoActionClickListener = onClickListener;
    }

    public static interface OnItemActionClickListener {

        public void onClick(View v);
    }
}
