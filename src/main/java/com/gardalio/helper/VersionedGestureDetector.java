/*
 * Tracks one active pointer by its id, so drag deltas stay continuous when fingers are added or
 * lifted. The same event stream also goes to a platform ScaleGestureDetector, which measures
 * pinches. The pointer id and the last x and y carry over between calls, so every event of a
 * gesture must pass through onTouchEvent, in order.
 */
package com.gardalio.helper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Drag and pinch-zoom for MapCustom. Every event goes first to the listener's onTouchEvent (taps),
 * then drags (one finger, not while scaling) to onDrag and pinches to onScale.
 */
public class VersionedGestureDetector {

    public interface OnGestureListener {
        void onDrag(float dx, float dy);

        void onScale(float scaleFactor);

        boolean onTouchEvent(MotionEvent ev);
    }

    private final OnGestureListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * -1 means no finger is being tracked: ACTION_DOWN sets it, and ACTION_UP or ACTION_CANCEL
     * clears it.
     */
    private int mActivePointerId = -1;

    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
        return new VersionedGestureDetector(context, listener);
    }

    private VersionedGestureDetector(Context context, OnGestureListener listener) {
        mListener = listener;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mListener.onScale(detector.getScaleFactor());
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent ev) {
        mListener.onTouchEvent(ev);
        // The scale detector sees each event before isInProgress is checked below, so a move that
        // belongs to a pinch is known as one and is not also sent as a drag.
        mScaleDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mLastTouchX = ev.getX();
                mLastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                // A negative index means the tracked id is not in this event, so the move is
                // ignored.
                if (index < 0) break;
                float x = ev.getX(index);
                float y = ev.getY(index);
                if (!mScaleDetector.isInProgress()) {
                    mListener.onDrag(x - mLastTouchX, y - mLastTouchY);
                }
                // The last position is updated during a pinch too, so the first drag after the
                // pinch starts from the current point instead of jumping.
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // the finger that drags went up: go on with another one
                int index = ev.getActionIndex();
                if (ev.getPointerId(index) == mActivePointerId) {
                    // The replacement is pointer index 0, unless index 0 is the one lifting, in
                    // which case it is index 1. For example, with fingers at indices 0, 1 and 2
                    // and index 0 going up, index 1 takes over.
                    int newIndex = index == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newIndex);
                    mLastTouchX = ev.getX(newIndex);
                    mLastTouchY = ev.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = -1;
                break;
        }
        // Every event is reported as consumed, whatever its action.
        return true;
    }
}
