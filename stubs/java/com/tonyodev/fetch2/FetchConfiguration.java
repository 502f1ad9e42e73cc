// Stand-in for com.tonyodev.fetch2.FetchConfiguration (Fetch2), which no reachable registry serves: the
// context whose files directory keeps the list of downloads (see Fetch).
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration
{
    final Context context;

    private FetchConfiguration(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static class Builder
    {
        private final Context context;

        public Builder(Context context)
        {
            this.context = context;
        }

        public FetchConfiguration build()
        {
            return new FetchConfiguration(context);
        }
    }
}
