// Stand-in for nl.matshofman.saxrssreader.RssItem (not served), with the getEnclosure() of the app's copy:
// one <item> of a feed. getEnclosure() holds the attributes of its <enclosure> (url, type, length), or is
// null when it has none.
package nl.matshofman.saxrssreader;

import java.util.Date;
import java.util.HashMap;

public class RssItem
{
    String title;
    String link;
    String description;
    String content;
    String author;
    Date pubDate;
    HashMap<String, String> enclosure;

    public String getTitle()
    {
        return title;
    }

    public String getLink()
    {
        return link;
    }

    public String getDescription()
    {
        return description;
    }

    public String getContent()
    {
        return content;
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getPubDate()
    {
        return pubDate;
    }

    public HashMap<String, String> getEnclosure()
    {
        return enclosure;
    }
}
