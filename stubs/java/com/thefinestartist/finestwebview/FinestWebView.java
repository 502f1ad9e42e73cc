// Stand-in for thefinestartist's FinestWebView, which no reachable registry serves:
// Builder.show(url) opens the page with an ACTION_VIEW intent instead of the library's own web view screen.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class FinestWebView
{
    public static class Builder
    {
        private final Activity activity;

        public Builder(Activity activity)
        {
            this.activity = activity;
        }

        public void show(String url)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
