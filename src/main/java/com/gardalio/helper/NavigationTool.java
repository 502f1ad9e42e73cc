package com.gardalio.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gardalio.webtic2.R;

/** Opens a point in the navigator apps of the device. */
public class NavigationTool {

    private static Intent navigationIntent(double lat, double lon) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon));
    }

    public static boolean CanNavigate(Context context) {
        return navigationIntent(0, 0).resolveActivity(context.getPackageManager()) != null;
    }

    public static void Navigate(Context context, double lat, double lon) {
        context.startActivity(Intent.createChooser(navigationIntent(lat, lon), context.getString(R.string.ScegliNavigatore)));
    }
}
