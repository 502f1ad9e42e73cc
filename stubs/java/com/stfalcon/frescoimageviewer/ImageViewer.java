// Stand-in for stfalcon's FrescoImageViewer (ImageViewer), which no reachable registry serves: a
// full-screen dialog that pages through the images (Fresco views, each url from the Formatter), starting at
// the given one; back closes it. Pinch zoom and swipe-to-dismiss are not rebuilt, so allowZooming and
// allowSwipeToDismiss change nothing.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The Builder only stores settings until show(), which builds a ViewPager whose adapter creates
 * one FIT_CENTER SimpleDraweeView per page as it is needed and removes it on destroy; with no
 * Formatter, the image's String.valueOf is its url, and hideStatusBar picks the fullscreen dialog
 * theme.
 */
public class ImageViewer
{
    public interface Formatter<T>
    {
        String format(T t);
    }

    public static class Builder<T>
    {
        private final Context context;
        private final List<T> images;
        private Formatter<T> formatter;
        private int startPosition = 0;
        private boolean hideStatusBar = true;

        public Builder(Context context, List<T> images)
        {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter)
        {
            this.formatter = formatter;
            return this;
        }

        public Builder<T> setStartPosition(int startPosition)
        {
            this.startPosition = startPosition;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hideStatusBar)
        {
            this.hideStatusBar = hideStatusBar;
            return this;
        }

        public Builder<T> allowZooming(boolean allowZooming)
        {
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allowSwipeToDismiss)
        {
            return this;
        }

        public void show()
        {
            ViewPager pager = new ViewPager(context);
            pager.setBackgroundColor(Color.BLACK);
            pager.setAdapter(new PagerAdapter()
            {
                @Override
                public int getCount()
                {
                    return images.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object)
                {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position)
                {
                    T image = images.get(position);
                    SimpleDraweeView view = new SimpleDraweeView(context);
                    view.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                    view.setImageURI(formatter != null ? formatter.format(image) : String.valueOf(image));
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object)
                {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(startPosition);

            Dialog dialog = new Dialog(context, hideStatusBar
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
            dialog.setContentView(pager);
            dialog.show();
        }
    }
}
