// Stand-in for sanojpunchihewa's UpdateManager, which no reachable registry serves. The
// app store's in-app update is not rebuilt: start() finds no update, so nothing is shown and the listeners
// hear nothing.
package com.sanojpunchihewa.updatemanager;

import android.app.Activity;

public class UpdateManager
{
    public static final int IMMEDIATE = 1;

    public interface UpdateInfoListener
    {
        void onReceiveVersionCode(int code);

        void onReceiveStalenessDays(int days);
    }

    public static UpdateManager Builder(Activity activity)
    {
        return new UpdateManager();
    }

    public UpdateManager mode(int mode)
    {
        return this;
    }

    public void addUpdateInfoListener(UpdateInfoListener listener)
    {
    }

    public void start()
    {
    }
}
