// Stand-in for yayandroid's LocationManager 2.x (LocationManager), which no reachable registry serves:
// only the switch for its log is called here. The location work is in base.LocationBaseActivity.
package com.yayandroid.locationmanager;

public class LocationManager
{
    private static boolean logEnabled = false;

    public static void enableLog(boolean enable)
    {
        logEnabled = enable;
    }

    public static boolean isLogEnabled()
    {
        return logEnabled;
    }
}
