/*
 * Supplies a RecyclerView with home-grid cells built from a list of string maps, one map per cell.
 * onCreateViewHolder inflates the cell layout and attaches the shared click listener, and
 * SimpleViewHolder looks up the cell's views once. onBindViewHolder reads the keys "title",
 * "image", "enabled" and "newcontent" from the map at the position to set the text, drawable,
 * alpha and badge. setList swaps the whole backing list and redraws every cell, and clicks go
 * through gridClickListener to whichever listener setGridActionClickListener registered.
 */
package com.peldavel.jitsdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavel.jitsdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.SimpleViewHolder> {

    private static final String TAG = HomeGridAdapter.class.getSimpleName();

    private ArrayList<HashMap<String, String>> elements;
    private Context context;

    protected OnItemActionClickListener gridActionClickListener;

    public HomeGridAdapter(Context context, ArrayList<HashMap<String, String>> elements) {
        this.elements = new ArrayList<HashMap<String, String>>();
        this.context = context;
        this.elements = elements;
    }

    /**
     * Keeps the caller's list itself rather than a copy and triggers a full rebind; passing null
     * makes getItemCount report zero.
     */
    public void setList(ArrayList<HashMap<String, String>> objects){
        this.elements = objects;
        notifyDataSetChanged();
    }

    public HashMap<String, String> getItem(int position){
        return elements.get(position);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.fragment_home_cell, parent, false);
        // Every cell shares this one listener, so the callback receives only the clicked root
        // view, not its position.
        view.setOnClickListener(gridClickListener);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        holder.position = position;

        // A position beyond the current list leaves the cell as it was last bound.
        if(elements.size() > position) {
            HashMap<String, String> item = elements.get(position);
            if(item != null) {
                // The title is cleared first so a recycled cell never shows the previous item's
                // text when "title" is absent.
                holder.textView.setText("");
                if(item.containsKey("title")) {
                    holder.textView.setText(item.get("title"));
                }
                if(item.containsKey("image")) {
                    // Looks up a drawable by the name stored under "image" in this app's package;
                    // Resources.getIdentifier returns 0 when no drawable has that name.
                    int resourceId = context.getResources().getIdentifier(item.get("image"), "drawable", context.getPackageName());
                    holder.image.setImageResource(resourceId);
                }
                // Alpha is only touched when "enabled" is present, so without the key a recycled
                // cell keeps the alpha of its earlier binding.
                if(item.containsKey("enabled")) {
                    // The match is exact and case-sensitive: "false" dims the circle and title to
                    // 0.4, while "true", "False" or any other string gives full opacity.
                    if(item.get("enabled").equals("false")) {
                        holder.roundView.setAlpha((float)0.4);
                        holder.textView.setAlpha((float)0.4);
                    }
                    else {
                        holder.roundView.setAlpha((float)1.0);
                        holder.textView.setAlpha((float)1.0);
                    }
                }
                if(item.containsKey("newcontent")) {
                    // Any string other than "0" shows the badge with that string as its text, e.g.
                    // "3" shows "3"; "0" or a missing key hides it, and GONE also removes the
                    // space it took.
                    if(!item.get("newcontent").equals("0")) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                        holder.badgeText.setText(item.get("newcontent"));
                    }
                    else {
                        holder.badgeView.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.badgeView.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        if (elements != null) {
            return elements.size();
        } else {
            return 0;
        }
    }

    /**
     * Forwards the click only when a listener is registered, so clicks before
     * setGridActionClickListener are dropped.
     */
    protected View.OnClickListener gridClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (gridActionClickListener != null){
                gridActionClickListener.onClick(v);
            }
        }
    };

    public void setGridActionClickListener(OnItemActionClickListener listener){
        this.gridActionClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the adapter position, so ids move with items whenever the list changes.
        return position;
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public ConstraintLayout roundView;
        public ImageView image;
        public TextView textView;
        public ConstraintLayout badgeView;
        public TextView badgeText;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            roundView = (ConstraintLayout) itemView.findViewById(R.id.home_cell_round);
            image = (ImageView)itemView.findViewById(R.id.home_cell_image);
            textView = (TextView)itemView.findViewById(R.id.home_cell_text);
            badgeView = (ConstraintLayout) itemView.findViewById(R.id.home_cell_badgeview);
            badgeText = (TextView)itemView.findViewById(R.id.home_cell_badgetext);
        }
    }

    public interface OnItemActionClickListener{
        public void onClick(View v);
    }
}
