// Stand-in for net.londatiga.android.ActionItem (Lorensius Londa's NewQuickAction), which no registry
// serves: one row of a QuickAction popup. The id is not kept: no action listener is set in this app.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem
{
    private final String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon)
    {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle()
    {
        return title;
    }

    public Drawable getIcon()
    {
        return icon;
    }
}
