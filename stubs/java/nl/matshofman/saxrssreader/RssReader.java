// Stand-in for nl.matshofman.saxrssreader (Mats Hofman's SAX RSS reader, in the app's copy that also reads
// enclosures), which no registry serves: read(url) downloads the feed and parses it with SAX into an
// RssFeed of RssItems (title, link, description, content:encoded, dc:creator, pubDate, enclosure).
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class RssReader
{
    public static RssFeed read(URL url) throws SAXException, IOException
    {
        InputStream in = url.openStream();
        try
        {
            FeedHandler handler = new FeedHandler();
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), handler);
            return handler.feed;
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
        finally
        {
            in.close();
        }
    }

    private static class FeedHandler extends DefaultHandler
    {
        private final RssFeed feed = new RssFeed();
        private final StringBuilder text = new StringBuilder();
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        private RssItem item;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            String name = name(localName, qName);
            if (name.equals("item"))
            {
                item = new RssItem();
            }
            else if (name.equals("enclosure") && item != null)
            {
                item.enclosure = new HashMap<String, String>();
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    item.enclosure.put(name(attributes.getLocalName(i), attributes.getQName(i)), attributes.getValue(i));
                }
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if (item == null) return;
            String name = name(localName, qName);
            String value = text.toString().trim();
            if (name.equals("item"))
            {
                feed.items.add(item);
                item = null;
            }
            else if (name.equals("title")) item.title = value;
            else if (name.equals("link")) item.link = value;
            else if (name.equals("description")) item.description = value;
            else if (name.equals("content:encoded")) item.content = value;
            else if (name.equals("dc:creator")) item.author = value;
            else if (name.equals("pubDate"))
            {
                try
                {
                    item.pubDate = dateFormat.parse(value);
                }
                catch (ParseException e)
                {
                    item.pubDate = null;
                }
            }
            text.setLength(0);
        }

        private static String name(String localName, String qName)
        {
            return qName != null && qName.length() > 0 ? qName : localName;
        }
    }
}
