// Stand-in for sothree's AndroidSlidingUpPanel (SlidingUpPanelLayout), which is served only on the old
// android.support libraries. Two children: the main content (first), laid out over the whole layout, and the
// panel (second), at the bottom over the content: out of sight when HIDDEN, showing its android:minHeight
// when COLLAPSED, in full when EXPANDED. A tap on the panel toggles COLLAPSED/EXPANDED; a tap on the content
// while EXPANDED goes to the fade-on-click listener. State changes jump (no drag or animation), so the
// listeners never see DRAGGING.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends ViewGroup
{
    public enum PanelState
    {
        EXPANDED, COLLAPSED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener
    {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<PanelSlideListener>();
    private View.OnClickListener fadeOnClickListener;
    private PanelState state = PanelState.COLLAPSED;

    public SlidingUpPanelLayout(Context context)
    {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void addPanelSlideListener(PanelSlideListener listener)
    {
        listeners.add(listener);
    }

    public void setFadeOnClickListener(View.OnClickListener listener)
    {
        fadeOnClickListener = listener;
    }

    public PanelState getPanelState()
    {
        return state;
    }

    public void setPanelState(PanelState newState)
    {
        // DRAGGING is dropped silently here, while the library's setPanelState throws
        // IllegalArgumentException for it.
        if (newState == state || newState == PanelState.DRAGGING) return;
        PanelState previous = state;
        state = newState;
        requestLayout();
        View panel = getPanel();
        for (PanelSlideListener listener : new ArrayList<PanelSlideListener>(listeners))
        {
            if (newState != PanelState.HIDDEN) listener.onPanelSlide(panel, newState == PanelState.EXPANDED ? 1f : 0f);
            listener.onPanelStateChanged(panel, previous, newState);
        }
    }

    private View getPanel()
    {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++)
        {
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, i == 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;
        if (getChildCount() > 0) getChildAt(0).layout(0, 0, width, height);
        View panel = getPanel();
        if (panel == null) return;
        int shown = state == PanelState.HIDDEN ? 0
                : state == PanelState.EXPANDED ? panel.getMeasuredHeight()
                : Math.min(panel.getMinimumHeight(), panel.getMeasuredHeight());
        panel.layout(0, height - shown, width, height - shown + panel.getMeasuredHeight());
    }

    private boolean onPanel(MotionEvent event)
    {
        View panel = getPanel();
        return panel != null && state != PanelState.HIDDEN && event.getY() >= panel.getTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // while the panel is open, a tap on the content is the fade click, not the content's
        return state == PanelState.EXPANDED && !onPanel(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean onPanel = onPanel(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            if (onPanel) setPanelState(state == PanelState.EXPANDED ? PanelState.COLLAPSED : PanelState.EXPANDED);
            else if (state == PanelState.EXPANDED && fadeOnClickListener != null) fadeOnClickListener.onClick(this);
        }
        return onPanel || state == PanelState.EXPANDED;
    }
}
