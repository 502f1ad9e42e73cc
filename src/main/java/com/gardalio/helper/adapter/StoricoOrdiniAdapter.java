/*
 * Maps each cinema name in the header list to its list of order maps, keyed by that same name, for
 * an ExpandableListView. Group and child counts and lookups return 0 or null when either list is
 * null. setItems swaps both lists together and refreshes the view. Group rows show the name with
 * an arrow whose image follows the expanded state, and child rows show the title in upper case
 * followed by the event date and time.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.webtic2.R;

import java.util.HashMap;
import java.util.List;

/** Order history: cinemas as groups, their orders (titolo, data_evento, ora_evento) as children. */
public class StoricoOrdiniAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    /**
     * Each header name must be a key of this map, because child lookups use that name's list
     * directly.
     */
    private HashMap<String, List<HashMap<String, Object>>> _listDataChild;

    public StoricoOrdiniAdapter(Context context, List<String> listDataHeader,
                                HashMap<String, List<HashMap<String, Object>>> listChildData) {

        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override public Object getChild(int groupPosition, int childPosition) {

        if (_listDataHeader != null && _listDataChild != null) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
        }
        return null;
    }

    @Override public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @SuppressWarnings("unchecked")
    @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {

        // t is null when either list is null, and the view is then returned with the texts it
        // already had.
        HashMap<String, Object> t = (HashMap<String, Object>) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_storicoordini_cell, null);
        }
        if (t != null) {
            TextView titolo = (TextView) convertView.findViewById(R.id.cell_titolo);
            // A missing title shows as an empty string. A present one is converted with toString
            // before being upper-cased.
            titolo.setText(t.get("titolo") != null ? t.get("titolo").toString().toUpperCase() : "");

            TextView data = (TextView) convertView.findViewById(R.id.cell_data);
            // Date and time are joined with a single space, for example a data_evento of 12/03 and
            // an ora_evento of 21:00 show as "12/03 21:00".
            data.setText(t.get("data_evento") + " " + t.get("ora_evento"));
        }
        return convertView;
    }

    @Override public int getChildrenCount(int groupPosition) {

        if (_listDataHeader != null && _listDataChild != null) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        }
        return 0;
    }

    @Override public Object getGroup(int groupPosition) {

        if (_listDataHeader != null)
            return this._listDataHeader.get(groupPosition);
        return null;
    }

    @Override public int getGroupCount() {

        if (_listDataHeader != null)
            return this._listDataHeader.size();
        return 0;
    }

    @Override public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_storicoordini_group, null);
        }
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.cell_text);
        lblListHeader.setText((String) getGroup(groupPosition));

        ImageView group_indicator = (ImageView) convertView.findViewById(R.id.cell_arrow);
        // The arrow is set on every bind, because a recycled group view may come from a group in
        // the other state.
        if (isExpanded) {
            group_indicator.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_top));
        } else {
            group_indicator.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_bottom));
        }
        return convertView;
    }

    /**
     * Ids are plain positions, so they do not stay attached to the same group after setItems.
     */
    @Override public boolean hasStableIds() {

        return false;
    }

    @Override public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Order rows are not selectable, so they do not take child clicks.
        return false;
    }

    public void setItems(List<String> items, HashMap<String, List<HashMap<String, Object>>> itemsChild) {

        // Both lists are replaced together before notifyDataSetChanged redraws from them. Null
        // lists show no groups.
        this._listDataHeader = items;
        this._listDataChild = itemsChild;
        notifyDataSetChanged();
    }
}
