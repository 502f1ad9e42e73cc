/*
 * Binds a list of Content items to rows of a parallax RecyclerView and forwards row and
 * download-area clicks to listeners set through two setters. Items live in the adapter's own data
 * list, while the base class is given a separate empty list and takes its count from
 * getItemCountImpl. onBindViewHolderImpl works on zero-based indexes into data, but getItem,
 * getItemFromUrl and the selected/loading position accessors use positions one higher, shifting by
 * one on the way in and out. Each bind picks one of four layouts: promo row, notification mode,
 * selected row or normal row; normal rows reflect network connectivity and the fetch2 download
 * status of the item.
 */
package com.peldavel.jitsdk.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brkckr.circularprogressbar.CircularProgressBar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.Content;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.tonyodev.fetch2.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Content List Adapter
 */
public class ContentAdapter extends ParallaxRecyclerAdapter<Content>
{
    /**
     * Holds the caller's list reference, not a copy, so changes the caller makes to it appear
     * after the next notify call.
     */
    List<Content> data = Collections.emptyList();

    /**
     * Zero-based index into data, -1 meaning none. The setters subtract one and the getters add
     * one: setSelectedPosition(1) stores 0, the first data item, and getSelectedPos then returns
     * 1.
     */
    private int selectedPos = -1;
    /**
     * Same encoding as selectedPos; the row at this index shows a spinner in place of its title.
     */
    private int loadingPos = -1;

    /**
     * When true, every non-promo row is drawn as a tall notification row with a big play icon, and
     * binding stops early.
     */
    private boolean isNotification = false;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Receives the clicked view (the row itself or its download area), not a position, so the
     * listener must work out which item was clicked.
     */
    public interface OnItemActionClickListener { void onClick(View itemView); }

    protected OnItemActionClickListener recyclerviewActionClickListener;
    protected OnItemActionClickListener recyclerviewDownloadClickListener;

    public ContentAdapter(Context context, List<Content> data)
    {
        // The base adapter gets an empty list of its own; rows and counts come from the data field
        // through the Impl overrides.
        super(new ArrayList<Content>());

        this.context = context;
        inflater = LayoutInflater.from(context);

        this.data = data;

    } /** constructor */

    @Override
    public void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<Content> parallaxRecyclerAdapter, int i)
    {
        // i is a zero-based index into data, unlike the one-based positions used by the public
        // accessors.
        Content current = data.get(i);

        ContentViewHolder vholder = (ContentViewHolder) holder;

        // Treated as online when the SDK has no network receiver; only a receiver reporting
        // disconnected makes it false.
        Boolean connected = true;

        if ((JitSDK.getInstance(context).getNetworkStateReceiver() != null) && (!JitSDK.getInstance(context).getNetworkStateReceiver().isConnected()))
            connected = false;

        // Recycled holders may still carry promo styling, so icon size, title colour, gravity and
        // text size are reset to the defaults captured when the holder was created.
        vholder.iconLeft.getLayoutParams().height = vholder.defIconHeight;
        vholder.iconLeft.getLayoutParams().width = vholder.defIconWidth;
        vholder.title.setTextColor(vholder.defTextColors);
        vholder.title.setGravity(vholder.defGravity);
        vholder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, vholder.defTextSize);

        if (current.Type == Content.ContentType.promo)
        {
            // The pixel dimension is divided by the screen density to get dp, then turned back
            // into pixels by getPixelFromDp; this sizes the promo icon.
            float strokeP = context.getResources().getDimension(R.dimen.content_promo_image_size);

            float rateP = strokeP / context.getResources().getDisplayMetrics().density;

            int sizeP = JitSDK.getInstance(context).getPixelFromDp(rateP);

            vholder.iconLeft.getLayoutParams().height = sizeP;
            vholder.iconLeft.getLayoutParams().width = sizeP;

            vholder.iconLeft.setImageDrawable(JitSDK.getInstance(context).setDrawableColor(context.getResources().getDrawable(R.drawable.icon_promo), context.getResources().getColor(R.color.white)));

            vholder.center.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            vholder.rightView.setVisibility(View.INVISIBLE);

            vholder.title.setTextColor(context.getResources().getColor(R.color.white));

            vholder.title.setGravity(Gravity.CENTER);

            // The item title is shown under a fixed label on its own line.
            String promotitle = "Codice promozionale:\n" + current.Title;

            vholder.title.setText(promotitle);

            vholder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);

            // Returning here skips the loading, title and icon steps below, so a promo row keeps
            // this text and never shows the spinner.
            return;
        }
        else if (isNotification)
        {
            // Notification mode makes the row the push-view height, hides the centre block and
            // shows the big play icon; returning skips the title and icon setup.
            float strokePN = context.getResources().getDimension(R.dimen.content_push_view_height);

            float ratePN = strokePN / context.getResources().getDisplayMetrics().density;

            int sizePN = JitSDK.getInstance(context).getPixelFromDp(ratePN);

            vholder.main.getLayoutParams().height = sizePN;

            vholder.center.setVisibility(View.GONE);

            vholder.playBig.setVisibility(View.VISIBLE);

            return;
        }
        else if ((selectedPos == i) && ((connected) || (!connected && (current.download != null && current.download.getStatus() == Status.COMPLETED))))
        {
            float strokeS = context.getResources().getDimension(R.dimen.content_row_height_sel);

            float rateS = strokeS / context.getResources().getDisplayMetrics().density;

            int sizeS = JitSDK.getInstance(context).getPixelFromDp(rateS);

            float strokeMarginV = context.getResources().getDimension(R.dimen.margin_verysmall);
            float rateMarginV = strokeMarginV / context.getResources().getDisplayMetrics().density;
            int marginverysmall = JitSDK.getInstance(context).getPixelFromDp(rateMarginV);

            float strokeMarginH = context.getResources().getDimension(R.dimen.margin_small3);
            float rateMarginH = strokeMarginH / context.getResources().getDisplayMetrics().density;
            int marginsmallh = JitSDK.getInstance(context).getPixelFromDp(rateMarginH);

            // The cast relies on main being the item root inside the RecyclerView; its height
            // grows to the selected row height.
            RecyclerView.LayoutParams prL = (RecyclerView.LayoutParams) vholder.main.getLayoutParams();
            prL.height = sizeS;
            vholder.main.setLayoutParams(prL);

            ConstraintLayout.LayoutParams prlC = (ConstraintLayout.LayoutParams) vholder.center.getLayoutParams();
            // The selected row uses the wider margin_small3 horizontal margin, against
            // margin_small on normal rows.
            prlC.setMargins(marginsmallh, marginverysmall, marginsmallh, marginverysmall);
            vholder.center.setLayoutParams(prlC);

            vholder.center.setBackground(context.getResources().getDrawable(R.drawable.cell_content_bg_selected));

            vholder.title.setTypeface(null, Typeface.BOLD);

            vholder.rightView.setVisibility(View.INVISIBLE);

            vholder.downview.setVisibility(View.GONE); //dopo la seleziono gli toglie il download
        }
        else
        {
            // The normal row height is used as a raw pixel value, without the dp round trip used
            // for the margins.
            float strokeR = context.getResources().getDimension(R.dimen.content_row_height);

            int sizeR = (int)strokeR;

            float strokeMarginV = context.getResources().getDimension(R.dimen.margin_verysmall);
            float rateMarginV = strokeMarginV / context.getResources().getDisplayMetrics().density;
            int marginverysmall = JitSDK.getInstance(context).getPixelFromDp(rateMarginV);

            float strokeMarginH = context.getResources().getDimension(R.dimen.margin_small);
            float rateMarginH = strokeMarginH / context.getResources().getDisplayMetrics().density;
            int marginsmallh = JitSDK.getInstance(context).getPixelFromDp(rateMarginH);

            RecyclerView.LayoutParams prR = (RecyclerView.LayoutParams) vholder.main.getLayoutParams();
            prR.height = sizeR;
            vholder.main.setLayoutParams(prR);

            ConstraintLayout.LayoutParams prlC = (ConstraintLayout.LayoutParams) vholder.center.getLayoutParams();
            prlC.setMargins(marginsmallh, marginverysmall, marginsmallh, marginverysmall);
            vholder.center.setLayoutParams(prlC);

            // Playable rows get the normal background and right-hand controls; otherwise the row
            // takes the disabled background and both the download area and the right view are
            // hidden.
            if ((connected) || (!connected && (current.download != null && current.download.getStatus() == Status.COMPLETED)))
            {
                vholder.center.setBackground(context.getResources().getDrawable(R.drawable.cell_content_bg));

                vholder.rightView.setVisibility(View.VISIBLE);
            }
            else
            {
                vholder.center.setBackground(context.getResources().getDrawable(R.drawable.cell_content_bg_disabled));

                vholder.downview.setVisibility(View.GONE);

                vholder.rightView.setVisibility(View.GONE);

            }

            // The download area follows the fetch2 status: ADDED or QUEUED shows progress at 0,
            // DOWNLOADING shows the live progress, CANCELLED, DELETED, FAILED or REMOVED offer the
            // download icon again (only when online), and COMPLETED offers delete. Any other
            // status leaves these views as the recycled holder had them.
            if (current.downloadable)
            {
                if (current.download != null)
                { // l'item è scaricabile e c'è il download
                if ((current.download.getStatus() == Status.ADDED) || (current.download.getStatus() == Status.QUEUED))
                    {
                        vholder.downview.setVisibility(View.VISIBLE);

                        vholder.downBtn.setVisibility(View.GONE);

                        vholder.downPrg.setVisibility(View.VISIBLE);

                        vholder.downPrg.setProgressValue(0);
                    }
                else if (current.download.getStatus() == Status.DOWNLOADING)
                    {
                        vholder.downview.setVisibility(View.VISIBLE);

                        vholder.downBtn.setVisibility(View.GONE);

                        vholder.downPrg.setVisibility(View.VISIBLE);

                        vholder.downPrg.setProgressValue(current.download.getProgress());

                        if (Constants.DEBUG)
                            Log.d("ContenteAdapter", "PROGRESS: " + current.download.getProgress());
                    }
                else if ((current.download.getStatus() == Status.CANCELLED) || (current.download.getStatus() == Status.DELETED) || (current.download.getStatus() == Status.FAILED) || (current.download.getStatus() == Status.REMOVED))
                    {
                        if (connected)
                            vholder.downview.setVisibility(View.VISIBLE);
                        else
                            vholder.downview.setVisibility(View.GONE);

                        vholder.downBtn.setVisibility(View.VISIBLE);

                        vholder.downBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download));

                        vholder.downPrg.setVisibility(View.GONE);
                    }
                else if (current.download.getStatus() == Status.COMPLETED) //COMPLETED
                    {
                        vholder.downview.setVisibility(View.VISIBLE); //even offline

                        vholder.downBtn.setVisibility(View.VISIBLE);

                        vholder.downBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_delete));

                        vholder.downPrg.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // No download exists yet: the download button is offered only while online.
                    if (connected)
                    {
                        vholder.downview.setVisibility(View.VISIBLE);

                        vholder.downBtn.setVisibility(View.VISIBLE);

                        vholder.downBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download));

                        vholder.downPrg.setVisibility(View.GONE);
                    }
                    else
                    {
                        vholder.downview.setVisibility(View.GONE);
                    }
                }
            }
            else {
                // Items that cannot be downloaded never show the download area.
                vholder.downview.setVisibility(View.GONE);
            }
        }

        // Applies to selected and normal rows alike: the loading row swaps its title for the
        // progress spinner.
        if (loadingPos == i)
        {
            vholder.title.setVisibility(View.GONE);
            vholder.progressView.setVisibility(View.VISIBLE);
        }
        else
        {
            vholder.title.setVisibility(View.VISIBLE);
            vholder.progressView.setVisibility(View.GONE);
        }

        // Runs after the selected branch, so the title typeface ends up normal on every row that
        // reaches this point.
        vholder.title.setTypeface(null, Typeface.NORMAL);

        vholder.title.setText(current.Title);

        // The left icon is tinted with the content icon colour. Video, audio and ticketo rows get
        // the play icon on the right, book and image rows the view icon; any other type keeps the
        // drawables the recycled holder already had.
        if(current.Type == Content.ContentType.video)
        {
            vholder.iconLeft.setImageDrawable( JitSDK.getInstance(context).setDrawableColor(context.getResources().getDrawable(R.drawable.icon_video_small), context.getResources().getColor(R.color.jitsdk_contentIconColor)));
            vholder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.play_small));
        }
        else if(current.Type == Content.ContentType.audio)
        {
            vholder.iconLeft.setImageDrawable( JitSDK.getInstance(context).setDrawableColor(context.getResources().getDrawable(R.drawable.icon_audio_small), context.getResources().getColor(R.color.jitsdk_contentIconColor)));
            vholder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.play_small));
        }
        else if(current.Type == Content.ContentType.ticketo)
        {
            vholder.iconLeft.setImageDrawable( JitSDK.getInstance(context).setDrawableColor(context.getResources().getDrawable(R.drawable.icon_ticketo_small), context.getResources().getColor(R.color.jitsdk_contentIconColor)));
            vholder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.play_small));
        }
        else if(current.Type == Content.ContentType.book)
        {
            vholder.iconLeft.setImageDrawable( JitSDK.getInstance(context).setDrawableColor(context.getResources().getDrawable(R.drawable.icon_text_small), context.getResources().getColor(R.color.jitsdk_contentIconColor)));
            vholder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.view_small));
        }
        else if(current.Type == Content.ContentType.image)
        {
            vholder.iconLeft.setImageDrawable( JitSDK.getInstance(context).setDrawableColor(context.getResources().getDrawable(R.drawable.icon_image_small), context.getResources().getColor(R.color.jitsdk_contentIconColor)));
            vholder.iconRight.setImageDrawable(context.getResources().getDrawable(R.drawable.view_small));
        }
    } /** onBindViewHolderImpl  */

    /**
     * One shared listener for every row; it passes the clicked row view to the action listener
     * when one is set.
     */
    protected View.OnClickListener recyclerviewClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            if (recyclerviewActionClickListener != null)
                recyclerviewActionClickListener.onClick(v);
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<Content> parallaxRecyclerAdapter, int i)
    {
        View view = inflater.inflate(R.layout.fragment_content_row, parent, false);

        view.setOnClickListener(recyclerviewClickListener);

        ContentViewHolder holder = new ContentViewHolder(view);

        // Each holder gets its own listener on the download area, which passes on the download
        // area view rather than the row.
        holder.downview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.DEBUG)
                    Log.d("ContentAdapter", "downView OnClickListener");

                if (recyclerviewDownloadClickListener != null)
                    recyclerviewDownloadClickListener.onClick(v);
            }
        });

        return holder;
    } // onCreateViewHolderImpl

    /**
     * May be called before or after rows exist, since the shared row listener looks this field up
     * at click time.
     */
    public void setRecyclerViewActionClickListener(OnItemActionClickListener listener)
    {
        this.recyclerviewActionClickListener = listener;
    }

    public void setRecyclerViewDownloadClickListener(OnItemActionClickListener listener)
    {
        this.recyclerviewDownloadClickListener = listener;

    } /** setRecyclerViewDownloadClickListener */

    @Override
    public int getItemCountImpl(ParallaxRecyclerAdapter<Content> parallaxRecyclerAdapter)
    {
        // The count is just the data size; the one-position offset of the public accessors is not
        // added here.
        return data.size();
    }

    /**
     * Takes a one-based position: with 3 items, positions 1 to 3 return data[0] to data[2], while
     * 0 or 4 return null.
     */
    public Content getItem(int position)
    {
        if ((data != null) && (position <= data.size()) && (position > 0))
            return data.get(position - 1);
        else
            return null;
    }

    /**
     * Linear scan returning the first item whose Url matches, paired with its one-based position
     * (data index plus one). url must not be null because equals is called on it; null is returned
     * when nothing matches.
     */
    public ContentPos getItemFromUrl(String url)
    {
        if (data != null && data.size() > 0)
        {
            for (int i=0; i<data.size(); i++)
            {
                if (url.equals(data.get(i).Url)) // the promo row has no Url
                    return new ContentPos(data.get(i), i+1);
            }
        }

        return null;
    }

    /**
     * notifyDataSetChanged rebinds every row, so the old selection loses its selected layout as
     * well.
     */
    public void setSelectedPosition(int position)
    {
        this.selectedPos = position - 1;
        notifyDataSetChanged();
    }

    public int getSelectedPos()
    {
        return selectedPos + 1;
    }

    public void setLoadingPosition(int position)
    {
        loadingPos = position - 1;
        notifyDataSetChanged();
    }

    public int getLoadingPos()
    {
        return loadingPos + 1;
    }

    /**
     * No notify is sent; the change shows only when rows are next bound.
     */
    public void setIsNotification(boolean isNotification)
    {
        this.isNotification = isNotification;
    }

    /**
     * Row view holder of the content list
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder
    {
        ConstraintLayout main;

        ConstraintLayout center;

        ImageView iconLeft;

        public TextView title;

        public CircularProgressIndicator progressView;

        ImageView iconRight;

        ImageView playBig;

        ConstraintLayout rightView;

        ConstraintLayout downview;

        ImageButton downBtn;

        public CircularProgressBar downPrg;

        /**
         * Defaults read from the freshly inflated layout, used to undo promo styling when the
         * holder is rebound to another item.
         */
        int defIconWidth;
        int defIconHeight;
        float defTextSize;
        ColorStateList defTextColors;
        int defGravity;

        public ContentViewHolder(View itemView)
        {
            super(itemView);

            this.main = (ConstraintLayout) itemView.findViewById(R.id.content_row_mainview);
            this.center = (ConstraintLayout) itemView.findViewById(R.id.content_row_centerview);

            this.iconLeft = (ImageView) itemView.findViewById(R.id.content_row_leftimg);

            this.iconRight = (ImageView) itemView.findViewById(R.id.content_row_rightimg);

            this.rightView = (ConstraintLayout) itemView.findViewById(R.id.content_row_rightview);

            this.title = (TextView) itemView.findViewById(R.id.content_row_text);

            this.progressView = (CircularProgressIndicator) itemView.findViewById(R.id.content_row_progress);

            this.playBig = (ImageView) itemView.findViewById(R.id.content_row_playbig);

            this.downview = (ConstraintLayout) itemView.findViewById(R.id.content_row_downloadview);

            this.downBtn = (ImageButton) itemView.findViewById(R.id.content_row_downloadbtn);

            this.downPrg = (CircularProgressBar) itemView.findViewById(R.id.content_row_downloadprg);

            this.defIconWidth = iconLeft.getLayoutParams().width;
            this.defIconHeight = iconLeft.getLayoutParams().height;
            this.defTextSize = title.getTextSize();
            this.defTextColors = title.getTextColors();
            this.defGravity = title.getGravity();

            // Makes the row clickable, so the shared listener set in onCreateViewHolderImpl
            // receives its taps.
            itemView.setClickable(true);
        }
    }

    /**
     * Pairs a matched item with its one-based adapter position, as built by getItemFromUrl.
     */
    public class ContentPos
    {
        private final Content cnt;
        private final int position;

        public ContentPos(Content cnt, int position)
        {
            this.cnt = cnt;
            this.position = position;
        }

        public Content getContent()
        {
            return cnt;
        }

        public int getPosition()
        {
            return position;
        }
    }
}
