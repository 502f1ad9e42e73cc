/*
 * Draws a zoomable, pannable grid of seat icons from a list of SeatMap objects, placing each by
 * its "colonna" and "fila" values, and reports a tap on a seat whose status is "0" through
 * MapCustomCallback. onDraw fits the grid to the view, draws every seat and stores each seat's
 * zoomed bounds on it, so taps only hit seats after at least one draw. Drag and pinch events from
 * VersionedGestureDetector update the shared offset and zoom, record the previous values, and then
 * call checkPos to keep the grid inside the view before redrawing.
 */
package com.gardalio.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MapCustom extends View {

    /**
     * Canvas translation in pixels applied before zoom; oldmPosX/oldmPosY hold the values from
     * before the latest drag, which checkPos compares to tell the drag direction.
     */
    private float mPosX = 0.f;
    private float mPosY = 0.f;
    private float oldmPosX;
    private float oldmPosY;
    /**
     * Point of the last ACTION_DOWN; (0,0) means no press is pending, and it is reset after each
     * ACTION_UP.
     */
    private float touchX = 0.f;
    private float touchY = 0.f;
    private Boolean isSelecting = false;


    public interface MapCustomCallback {
        void onPostoSelected(SeatMap seat);
    }

    private int seatWidth = 50;
    private int seatHeight = 50;
    private int padX = 1;
    private int padY = 1;
    /**
     * Grid size in columns and rows, set by setMappa; fullWidth and fullHeight are recomputed from
     * it in every onDraw.
     */
    private int max_colonna = 0;
    private int max_fila = 0;
    private int fullWidth;
    private int fullHeight;
    private float maxScale = 3.0f;
    private VersionedGestureDetector mDetector;
    /**
     * User zoom, kept between 1 and maxScale by onScale; oldScaleFactor holds the value before the
     * latest pinch.
     */
    private float mScaleFactor = 1.f;
    private float oldScaleFactor;
    Handler uiHandler;
    private MapCustomCallback mCallback;
    private ArrayList<SeatMap> mappa = null;
    private Drawable mIcon;

    public MapCustom(Context context) {
        super(context);
        init(null, 0, context);
    }

    public MapCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, context);
    }

    public MapCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, context);
    }

    private void init(AttributeSet attrs, int defStyle, Context context) {

        mDetector = VersionedGestureDetector.newInstance(context, new GestureCallback());
        uiHandler = new Handler();

        invalidateTextPaintAndMeasurements();
    }

    public void setCallback(MapCustomCallback callback) {
        this.mCallback = callback;
    }

    private void invalidateTextPaintAndMeasurements() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // Translate first and then scale, so the offset is in screen pixels and is not multiplied
        // by the zoom.
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);
        float scale;
        if (mappa != null) {

            // Unscaled grid size, for example 20 columns × (50 + 1) = 1020 px wide.
            fullWidth = (int) (max_colonna * (seatWidth + padX));
            fullHeight = (int) (max_fila * (seatHeight + padY));

            scale = (float) getWidth() / fullWidth;

            float scaleHeight = (float) getHeight() / fullHeight;

            // Take the smaller ratio so the whole grid fits; with a 1000×800 view and a 1020×510
            // grid, 0.98 wins over 1.57.
            if (scale > scaleHeight) scale = scaleHeight;

            // Integer compound assignment truncates, so 50 × 0.98 gives 49; the zoom limit is tied
            // to the same ratio.
            seatWidth *= scale;
            seatHeight *= scale;
            maxScale = (5.0f * scale);

            for (int i = 0; i < mappa.size(); i++) {
                SeatMap s = mappa.get(i);
                int x = Integer.parseInt(s.getPosto().get("colonna")) - 1;
                int y = Integer.parseInt(s.getPosto().get("fila")) - 1;
                int leftx = (x * (seatWidth + padX));
                int topy = (y * (seatHeight + padY));
                mIcon = s.getImage();
                mIcon.setBounds(leftx, topy, leftx + seatWidth, topy + seatHeight);
                mIcon.draw(canvas);
                // The hit rectangle is zoomed but not offset by mPosX/mPosY; the touch handler
                // subtracts the offset before testing it.
                s.setRect(new Rect((int) (leftx * mScaleFactor), (int) (topy * mScaleFactor), (int) ((leftx + seatWidth) * mScaleFactor), (int) ((topy + seatHeight) * mScaleFactor)));
            }
        } else {
            scale = 0.f;
        }
        canvas.restore();
        // At the initial position with no zoom, the grid is centred horizontally and redrawn, for
        // example (1000 − 600) / 2 = 200. Without a map, scale is 0, so this is skipped.
        if (mPosX == 0 && mScaleFactor == 1) {
            if ((fullWidth * scale) > 0 && (fullWidth * scale) < getRight()) {
                mPosX = (getRight() - (fullWidth * scale)) / 2;
                invalidate();
            }
        }
    }

    /**
     * The grid is not drawn until the next onDraw, and seat rectangles are not valid for tapping
     * until then.
     */
    public void setMappa(ArrayList<SeatMap> mappaget, int col, int fil) {
        this.mappa = mappaget;
        max_colonna = col;
        max_fila = fil;
        invalidate();
    }

    public void updateSeatImage(SeatMap seat, Drawable img, float prezzo, boolean isbooking, String idbiglietto) {
        seat.setImage(img);
        seat.setImageOriginal(img);
        seat.isBooking = isbooking;
        seat.idbiglietto = idbiglietto;
        seat.price = prezzo;
        invalidate();
    }

    public void updateSeatAlpha(SeatMap seat, int alpha) {
        try {
            // Builds a fresh, mutated copy of the original drawable, so changing its alpha does
            // not affect other drawables that share its state. If any exception is thrown, the
            // seat keeps its current image.
            Drawable newimg = seat.getImageOriginal().getConstantState().newDrawable().mutate();
            newimg.setAlpha(alpha);
            seat.setImage(newimg);
            invalidate();
        } catch (Exception e) {

        }
    }

    /**
     * Matches seats by "idposto" and copies the image, price, booking flag and ticket id into
     * every matching entry of mappa, which must already be set.
     */
    public void reloadSelected(ArrayList<SeatMap> postiselected) {
        for (int i = 0; i < postiselected.size(); i++) {
            SeatMap ps = postiselected.get(i);
            for (int j = 0; j < mappa.size(); j++) {
                SeatMap sm = mappa.get(j);
                if (sm.getPosto().get("idposto").equals(ps.getPosto().get("idposto"))) {
                    sm.setImage(ps.getImage());
                    sm.price = ps.price;
                    sm.isBooking = ps.isBooking;
                    sm.idbiglietto = ps.idbiglietto;
                }
            }
        }
        invalidate();
    }

    public void checkPos() {
        // Zoomed content size, with a margin of one seat width to the right and two seat heights
        // below.
        float newWidth = (fullWidth + seatWidth) * mScaleFactor;
        float newHeight = (fullHeight + (seatHeight * 2)) * mScaleFactor;
        //controllo destra
        if (((mPosX > oldmPosX) || (mScaleFactor > oldScaleFactor)) && (newWidth < getRight()) && ((mPosX + newWidth) > getRight())) {
            mPosX = getRight() - newWidth;
        }
        //controllo sinistra
        else if (((mPosX < oldmPosX) || (mScaleFactor < oldScaleFactor)) && (newWidth < getRight()) && (mPosX <= 0)) {
            float defaultPosX = 0;
            mPosX = defaultPosX;
        } else if (((mPosX < oldmPosX) || (mScaleFactor < oldScaleFactor)) && (newWidth > getRight()) && (mPosX <= getRight() - newWidth)) {
            mPosX = getRight() - newWidth;
        } else if (((mPosX > oldmPosX) || (mScaleFactor > oldScaleFactor)) && (newWidth > getRight()) && (mPosX >= 0)) {
            float defaultPosX = 0;
            mPosX = defaultPosX;
        }

        //controllo sopra
        if (((mPosY > oldmPosY) || (mScaleFactor > oldScaleFactor)) && (newHeight < getBottom()) && ((mPosY + newHeight) > getBottom())) {
            mPosY = getBottom() - newHeight;
        }
        //controllo sotto
        else if (((mPosY < oldmPosY) || (mScaleFactor < oldScaleFactor)) && (newHeight < getBottom()) && (mPosY < 0)) {
            float defaultPosY = 0;
            mPosY = defaultPosY;
        } else if (((mPosY < oldmPosY) || (mScaleFactor < oldScaleFactor)) && (newHeight > getBottom()) && (mPosY <= getBottom() - newHeight)) {
            float defaultPosY = getBottom() - newHeight;
            mPosY = defaultPosY;
        } else if (((mPosY > oldmPosY) || (mScaleFactor > oldScaleFactor)) && (newHeight > getBottom()) && (mPosY >= 0)) {
            float defaultPosY = 0;
            mPosY = defaultPosY;
        }

        //centra pianta se troppo piccola
        if (newHeight < getBottom()) {
            mPosY = 0;
        }
        if (newWidth <= getRight()) {
            mPosX = (getRight() - newWidth) / 2;
        }
    }

    //Handler per le gesture
    private class GestureCallback implements VersionedGestureDetector.OnGestureListener {
        @Override
        public void onDrag(float dx, float dy) {
            // The previous position is stored before moving, so checkPos can read the drag
            // direction.
            oldmPosX = mPosX;
            oldmPosY = mPosY;
            mPosX += dx;
            mPosY += dy;
            checkPos();
            invalidate();
        }

        @Override
        public void onScale(float scaleFactor) {
            oldScaleFactor = mScaleFactor;
            mScaleFactor *= scaleFactor;
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, maxScale));
            checkPos();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // A release within 10 px on each axis of the press point counts as a tap.
                // isSelecting blocks a nested selection while the callback runs.
                if (touchX >= (ev.getX() - 10) && touchX <= (ev.getX() + 10) && touchY >= (ev.getY() - 10) && touchY <= (ev.getY() + 10) && (!isSelecting)) {
                    isSelecting = true;
                    SeatMap selectedMap = null;
                    if (mappa != null) {
                        // Every seat is tested, so if rectangles overlap, the last matching free
                        // seat wins.
                        for (SeatMap s : mappa) {
                            int curtouchX = (int) (touchX - mPosX);
                            int curtouchY = (int) (touchY - mPosY);
                            if (s.getRect().contains(curtouchX, curtouchY) && s.getStatus().equals("0")) {
                                selectedMap = s;
                            }
                        }
                        if (selectedMap != null) {
                            mCallback.onPostoSelected(selectedMap);
                        }
                    }
                    isSelecting = false;
                }
                touchX = 0.f;
                touchY = 0.f;
            } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the first press is recorded until the next release clears it.
                if (touchX == 0.f && touchY == 0.f) {
                    touchX = ev.getX();
                    touchY = ev.getY();
                }
            }
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true keeps this view receiving the rest of each gesture's events.
        mDetector.onTouchEvent(ev);
        return true;
    }
}
