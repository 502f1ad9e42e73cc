/*
 * Binds the inherited items list of favourite cinemas to cells showing name, address, city, a map
 * preview and a remove icon. getView fills or reuses a PointsHolder per cell. It tags the remove
 * icon with that holder and wires the icon to the inherited infoActionClickListener, while taps
 * elsewhere on the row go to itemActionClickListener. Each bind starts the MapView. The holder,
 * acting as map callback, centres the map on the entry's coordinates and adds a pin.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import org.apache.commons.lang3.text.WordUtils;

public class CinemaPreferitiListAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {

    /**
     * Holds the cell most recently bound and is reassigned on each getView call.
     */
    private PointsHolder holder;
    private Fragment fParent;


    public void setFParent(Fragment fParent) {

        this.fParent = fParent;
    }

    /**
     * Caches one cell's views, including the remove icon, plus its entry and position. It serves
     * as the map callback for that cell.
     */
    public class PointsHolder implements OnMapReadyCallback {

        public T t;
        public int position;

        public MapView mapView;
        public SimpleDraweeView image;
        public TextView nome;
        public TextView address;
        public TextView citta;
        public ImageView rempref;

        GoogleMap map;

        @Override public void onMapReady(GoogleMap mMap) {

            MapsInitializer.initialize(context);

            map = mMap;

            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            // The preview is static: no location button, gestures or toolbar.
            map.getUiSettings().setMapToolbarEnabled(false);

            HashMap<String, String> t = this.t;
            try {
                // "45,46" is turned into "45.46" before parsing. A missing or bad value is caught
                // below and leaves the map without camera move or marker.
                String str_lat = t.get("latitudine").replace(",", ".");
                String str_lon = t.get("longitudine").replace(",", ".");

                Log.i("CinemaListAdapter", "onMapReady - " + str_lat + "," + str_lon);

                Double lat = Double.parseDouble(str_lat);
                Double lon = Double.parseDouble(str_lon);

                // Center the camera on the cinema and add a marker there.
                LatLng position = new LatLng(lat, lon);

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
                // Clears markers left from the entry a recycled map showed before.
                mMap.clear();
                map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_scheda)));
            } catch (Exception ex) {

                Log.e("CInemaListAdapter", ex.toString());
            }
        }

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

    public CinemaPreferitiListAdapter() {

    }

    public CinemaPreferitiListAdapter(Context context) {

        super(context);
    }

    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {

            itemActionClickListener.onClick(v);
        }
    };

    /**
     * Receives the remove icon view. The icon's tag is the PointsHolder, which gives the listener
     * the entry and position.
     */
    protected View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {

            infoActionClickListener.onClick(v);
        }
    };

    @SuppressWarnings("unchecked")
    @Override public View getView(int position, View convertView, ViewGroup parent) {

        T t = items.get(position);
        if (convertView == null) {
            // Favourites use their own cell layout, which contains the remove icon.
            convertView = View.inflate(context, R.layout.fragment_cinemapreferiti_cell, null);
            holder = new PointsHolder();

            holder.t = t;
            holder.position = position;

            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);
            holder.mapView = (MapView) convertView.findViewById(R.id.cell_mapview);
            holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
            holder.address = (TextView) convertView.findViewById(R.id.cell_address);
            holder.citta = (TextView) convertView.findViewById(R.id.cell_citta);
            holder.rempref = (ImageView) convertView.findViewById(R.id.cell_rempref);

            convertView.setTag(holder);
            convertView.setOnClickListener(onClickListener);
            convertView.setClickable(true);
        } else {
            holder = (PointsHolder) convertView.getTag();

            holder.t = t;
            holder.position = position;
        }

        // Done on every bind. The listener then reaches the holder through the icon's tag, and the
        // holder already points at the current entry.
        holder.rempref.setTag(holder);
        holder.rempref.setOnClickListener(infoClickListener);
        holder.rempref.setClickable(true);

        t = holder.t;
        if (t.containsKey("cinema") && !t.get("cinema").equals("")) {
            // "CINEMA ROMA" becomes "Cinema Roma", and any "Uci " is restored to "UCI ".
            holder.nome.setText((WordUtils.capitalize((t.get("cinema")).toLowerCase())).replace("Uci ", "UCI "));
        }

        if (t.containsKey("indirizzo") && !t.get("indirizzo").equals("")) {
            holder.address.setText(WordUtils.capitalize(t.get("indirizzo").toLowerCase()));
        }

        if (t.containsKey("citta") && !t.get("citta").equals("") &&
                t.containsKey("provincia") && !t.get("provincia").equals("")) {
            // Set only when both city and province are present. For example, "MILANO" and "MI"
            // give "Milano, Mi".
            holder.citta.setText(WordUtils.capitalize(t.get("citta").toLowerCase() + ", " + t.get("provincia").toLowerCase()));
        }

        //image
        holder.image.setVisibility(View.INVISIBLE);
        holder.mapView.setVisibility(View.VISIBLE);

        // Requests the map again on every bind, so a reused cell shows its new entry's location.
        holder.initializeMapView();


        return convertView;
    }
}
