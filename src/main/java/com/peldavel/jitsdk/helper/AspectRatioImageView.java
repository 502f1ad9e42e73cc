/*
 * Makes a Drawee view set its height from the width-to-height ratio of the image it shows,
 * starting at 16:9 in every constructor. When a controller is set, a listener is attached to it
 * that applies the ratio of the final image once that image is loaded. A bitmap set directly
 * applies its own ratio right away.
 */
package com.peldavel.jitsdk.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Drawee view whose height follows the aspect ratio of the image it shows
 * (16:9 until the image is known).
 */
public class AspectRatioImageView extends SimpleDraweeView {

    private static final float DEFAULT_RATIO = 16f / 9f;

    /**
     * Images that report a zero width or height are skipped, so the previous ratio stays; for a
     * 1200 by 800 image the ratio becomes 1.5.
     */
    private final BaseControllerListener<ImageInfo> ratioListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            if (imageInfo != null && imageInfo.getWidth() > 0 && imageInfo.getHeight() > 0) {
                setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
            }
        }
    };

    public AspectRatioImageView(Context context) {
        super(context);
        setAspectRatio(DEFAULT_RATIO);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAspectRatio(DEFAULT_RATIO);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAspectRatio(DEFAULT_RATIO);
    }

    @Override
    public void setController(DraweeController draweeController) {
        // Only an AbstractDraweeController takes the listener here; with any other controller the
        // current ratio stays as it is.
        if (draweeController instanceof AbstractDraweeController) {
            ((AbstractDraweeController) draweeController).addControllerListener(ratioListener);
        }
        super.setController(draweeController);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {
            setAspectRatio((float) bm.getWidth() / bm.getHeight());
        }
        super.setImageBitmap(bm);
    }
}
