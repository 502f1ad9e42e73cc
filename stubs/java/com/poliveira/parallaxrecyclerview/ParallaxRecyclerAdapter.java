// Stand-in for poliveira's ParallaxRecyclerAdapter, which no
// reachable registry serves: a RecyclerView adapter whose first row is an optional header view that scrolls
// at half speed; the subclass's rows follow it (the *Impl methods take row indexes that leave the header
// out). On each scroll the OnParallaxScroll hears how far the header has gone.
package com.poliveira.parallaxrecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    public interface OnParallaxScroll
    {
        /** percentage: 0 with the header in full, 1 once it has scrolled away; offset in pixels. */
        void onParallaxScroll(float percentage, float offset, View parallax);
    }

    private View header;
    private OnParallaxScroll parallaxScroll;

    /** The rows come from the subclass's *Impl methods; the list is not kept. */
    public ParallaxRecyclerAdapter(List<T> data)
    {
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<T> adapter, int i);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<T> adapter, int i);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public void setParallaxHeader(View header, final RecyclerView view)
    {
        this.header = header;
        view.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                View first = recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().findViewByPosition(0) : null;
                if (first == null || first != ParallaxRecyclerAdapter.this.header) return;
                float offset = -first.getTop();
                first.setTranslationY(offset / 2);
                if (parallaxScroll != null)
                {
                    float percentage = first.getHeight() > 0 ? Math.min(1f, offset / first.getHeight()) : 0f;
                    parallaxScroll.onParallaxScroll(percentage, offset, first);
                }
            }
        });
        notifyDataSetChanged();
    }

    public void setOnParallaxScroll(OnParallaxScroll parallaxScroll)
    {
        this.parallaxScroll = parallaxScroll;
    }

    @Override
    public int getItemViewType(int position)
    {
        return header != null && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == VIEW_TYPE_HEADER)
        {
            return new RecyclerView.ViewHolder(header) {};
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) return;
        onBindViewHolderImpl(holder, this, header != null ? position - 1 : position);
    }

    @Override
    public int getItemCount()
    {
        return getItemCountImpl(this) + (header != null ? 1 : 0);
    }
}
