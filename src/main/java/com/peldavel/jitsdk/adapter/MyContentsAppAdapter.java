/*
 * Fills a RecyclerView with one cell per map in a list of object-valued maps, where each map can
 * hold an "Apps" list and a "new" flag. Only the first app in "Apps" is shown: its "AppName"
 * becomes the cell text, and its "CoverFilename" is appended to a fixed image base address and
 * loaded through Fresco into a SimpleDraweeView. A "new" value of true shows the badge icon. Cell
 * creation, list replacement and click forwarding follow the same pattern as the other grid
 * adapters, with one shared click listener passing the tapped view to the registered callback.
 */
package com.peldavel.jitsdk.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.peldavel.jitsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyContentsAppAdapter extends RecyclerView.Adapter<MyContentsAppAdapter.SimpleViewHolder> {

    private static final String TAG = MyContentsAppAdapter.class.getSimpleName();

    private ArrayList<Map<String, Object>> elements;
    private Context context;

    protected OnItemActionClickListener gridActionClickListener;

    public MyContentsAppAdapter(Context context, ArrayList<Map<String, Object>> elements) {
        this.elements = new ArrayList<Map<String, Object>>();
        this.context = context;
        this.elements = elements;
    }

    public void setList(ArrayList<Map<String, Object>> objects){
        // Keeps the caller's list itself rather than a copy, so later edits to it need another
        // setList or a notify call before they show.
        this.elements = objects;
        notifyDataSetChanged();
    }

    public Map<String, Object> getItem(int position){
        return elements.get(position);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.fragment_mycontents_app_cell, parent, false);
        // One listener instance serves every cell; the callback gets the cell's root view and must
        // work out the item itself.
        view.setOnClickListener(gridClickListener);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        holder.position = position;

        if(elements.size() > position) {
            Map<String, Object> item = elements.get(position);
            if(item != null) {
                //case apps return array
                if(item.containsKey("Apps") && item.get("Apps") != null) {
                    // The "Apps" value must be a List whose first element is a Map, or these casts
                    // throw a ClassCastException; an empty list leaves text and image untouched.
                    List<Map<String, Object>> apps = (List<Map<String, Object>>) item.get("Apps");
                    if(apps != null && apps.size() > 0) {
                        Map<String, Object> item1 = (Map<String, Object>) apps.get(0);
                        if(item1 != null) {
                            if(item1.containsKey("AppName") && item1.get("AppName") != null) {
                                // Text is set only when "AppName" is present, so a recycled cell
                                // keeps its earlier title when the key is missing.
                                holder.textView.setText(item1.get("AppName").toString());
                            }
                            // The cover is requested only for a non-empty file name; otherwise the
                            // view keeps whatever image its previous binding loaded.
                            if(item1.containsKey("CoverFilename") && item1.get("CoverFilename") != null && !item1.get("CoverFilename").toString().isEmpty()) {
                                Uri imageUri = Uri.parse("https://images.example/" + item1.get("CoverFilename").toString());
                                // FULL_FETCH lets the request go to the network instead of
                                // stopping at caches, and HIGH priority puts it ahead of
                                // lower-priority loads in Fresco's queue.
                                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                        .setRequestPriority(Priority.HIGH)
                                        .build();
                                // Passing the old controller lets Fresco reuse it for the recycled
                                // view rather than building a fresh one each bind.
                                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setOldController(holder.image.getController())
                                        .setImageRequest(request)
                                        .build();
                                holder.image.setController(controller);
                            }
                        }
                    }
                }

                if(item.containsKey("new")) {
                    // The value must be a non-null Boolean, since the cast unboxes it; true shows
                    // the badge, while false or a missing key hides it.
                    if((boolean) item.get("new") == true) {
                        holder.badge.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.badge.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.badge.setVisibility(View.GONE);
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
        return position;
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public SimpleDraweeView image;
        public TextView textView;
        public ImageView badge;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.myconntentsapp_cell_imageview);
            textView = (TextView)itemView.findViewById(R.id.myconntentsapp_cell__text);
            badge = (ImageView) itemView.findViewById(R.id.myconntentsapp_cell_new);
        }
    }

    public interface OnItemActionClickListener{
        public void onClick(View v);
    }
}
