/*
 * Feeds an ExpandableListView with cinema groups: each header string in _listDataHeader keys a
 * list of cinema entries (string maps) in _listDataChild. getGroupView draws a header whose arrow
 * follows the expanded state. getChildView fills a cell through a PointsHolder and starts its
 * MapView. When the map arrives, onMapReady centres a gesture-free map on the entry's coordinates
 * and drops a pin. Cell taps go to the listener given to setItemActionClickListener.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.webtic2.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaExpandableAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data: list of cinema entries keyed by header title
    private HashMap<String, List<HashMap<String, String>>> _listDataChild;
    protected OnItemActionClickListener itemActionClickListener;
    /**
     * Shared by every child cell. It forwards the tapped cell view, whose tag is its PointsHolder,
     * so the listener can read point and position. The listener must be set before a tap, because
     * it is called without a null check.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            itemActionClickListener.onClick(v);
        }
    };

    /**
     * Keeps the given list and map. A null header list makes the adapter report no groups.
     */
    public CinemaExpandableAdapter(Context context, List<String> listDataHeader,
                                   HashMap<String, List<HashMap<String, String>>> listChildData) {

        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override public long getChildId(int groupPosition, int childPosititon) {

        return childPosititon;
    }

    @Override public Object getChild(int groupPosition, int childPosition) {

        // Every header must have a list in the child map, or the second get runs on null. If
        // either field is null, this returns null instead.
        if (_listDataHeader != null && _listDataChild != null) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {

        HashMap<String, String> t = (HashMap<String, String>) getChild(groupPosition, childPosition);
        PointsHolder holder;
        // Inflates only when the list offers no recycled view. The holder caches the child views,
        // so later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_cinema_cell, null);
            holder = new PointsHolder();

            holder.point = t;
            holder.position = childPosition;

            holder.mapView = (MapView) convertView.findViewById(R.id.cell_mapview);
            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);
            holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
            holder.address = (TextView) convertView.findViewById(R.id.cell_address);
            holder.citta = (TextView) convertView.findViewById(R.id.cell_citta);

            convertView.setTag(holder);
            convertView.setOnClickListener(onClickListener);
            convertView.setClickable(true);
        } else {
            // A recycled cell keeps its holder, which is pointed at the new entry because
            // onMapReady reads point later.
            holder = (PointsHolder) convertView.getTag();

            holder.point = t;
            holder.position = childPosition;
        }
        if (t != null) {
            if (t.containsKey("cinema") && !t.get("cinema").equals("")) {
                // The name is lower-cased and each word capitalised, then any "Uci " is restored
                // to "UCI ". For example, "CINEMA ROMA" becomes "Cinema Roma".
                holder.nome.setText((WordUtils.capitalize((t.get("cinema")).toLowerCase())).replace("Uci ", "UCI "));
            }
            if (t.containsKey("indirizzo") && !t.get("indirizzo").equals("")) {
                holder.address.setText(WordUtils.capitalize(t.get("indirizzo").toLowerCase()));
            }
            if (t.containsKey("citta") && !t.get("citta").equals("") &&
                    t.containsKey("provincia") && !t.get("provincia").equals("")) {
                // City and province are joined before capitalising, so "MILANO" and "MI" become
                // "Milano, Mi". The line is set only when both are non-empty.
                holder.citta.setText(WordUtils.capitalize(t.get("citta").toLowerCase() + ", " + t.get("provincia").toLowerCase()));
            }
            //image
            holder.image.setVisibility(View.INVISIBLE);
            holder.mapView.setVisibility(View.VISIBLE);

            // Runs on every bind, fresh or recycled, so the map is requested again for the entry
            // now in the holder.
            holder.initializeMapView();
        }
        return convertView;
    }

    @Override public int getChildrenCount(int groupPosition) {

        if (_listDataHeader != null && _listDataChild != null) {
            // Uses the same lookup as getChild: a header without a list in the map fails here as
            // well.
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
        String headerTitle = (String) getGroup(groupPosition);
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.cell_text);

        lblListHeader.setText(headerTitle);

        ImageView group_indicator = (ImageView) convertView.findViewById(R.id.cell_arrow);
        // The arrow is set on every bind, because a recycled header may come from a group in the
        // other state.
        if (isExpanded) {
            group_indicator.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_top));
        } else {
            group_indicator.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_bottom));
        }
        return convertView;
    }

    @Override public boolean hasStableIds() {

        return false;
    }

    /**
     * Children report not selectable. Taps are caught by the OnClickListener set on each cell
     * view.
     */
    @Override public boolean isChildSelectable(int groupPosition, int childPosition) {

        return false;
    }

    /**
     * Replaces both data sets and redraws. A null header list empties the view, while a null child
     * map leaves groups with no children.
     */
    public void setItems(List<String> items, HashMap<String, List<HashMap<String, String>>> itemsChild) {

        this._listDataHeader = items;
        this._listDataChild = itemsChild;
        notifyDataSetChanged();
    }

    public void setItemActionClickListener(OnItemActionClickListener itemActionClickListener) {

        this.itemActionClickListener = itemActionClickListener;
    }

    /**
     * Caches one cell's views and the entry it shows. It is also the map callback, so the map
     * drawn belongs to whatever entry point holds when onMapReady runs.
     */
    public class PointsHolder implements OnMapReadyCallback {

        public HashMap<String, String> point;
        public int position;

        public MapView mapView;
        public SimpleDraweeView image;
        public TextView nome;
        public TextView address;
        public TextView citta;

        GoogleMap map;

        @Override public void onMapReady(GoogleMap mMap) {

            MapsInitializer.initialize(_context);

            map = mMap;

            // Turns the map into a static preview: no location button, gestures or toolbar.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);

            HashMap<String, String> t = point;
            try {
                // Decimal commas become dots, so "45,46" parses as 45.46.
                String str_lat = t.get("latitudine").replace(",", ".");
                String str_lon = t.get("longitudine").replace(",", ".");

                Log.i("CinemaListAdapter", "onMapReady - " + str_lat + "," + str_lon);

                // A missing key or unparseable text throws here. The exception is caught below, so
                // the map gets no camera move and no marker.
                Double lat = Double.parseDouble(str_lat);
                Double lon = Double.parseDouble(str_lon);

                // Center the camera on the cinema and add a marker there.
                LatLng position = new LatLng(lat, lon);

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
                // Removes any marker this recycled map still shows from its previous entry before
                // the new pin is added.
                mMap.clear();
                map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_scheda)));
            } catch (Exception ex) {

                Log.e("CInemaListAdapter", ex.toString());
            }
        }

        /**
         * Takes the MapView through onCreate, with no saved state, and onResume, then requests the
         * map. The map arrives later in onMapReady.
         */
        public void initializeMapView() {

            if (mapView != null) {

                // Initialise the MapView
                mapView.onCreate(null);
                // Resume the MapView and request the GoogleMap object
                mapView.onResume();
                mapView.getMapAsync(this);
            }
        }
    }

    public interface OnItemActionClickListener {

        void onClick(View v);
    }
}
