// Stand-in for nl.matshofman.saxrssreader.RssFeed (not served): the items RssReader read from a feed.
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed
{
    final ArrayList<RssItem> items = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems()
    {
        return items;
    }
}
