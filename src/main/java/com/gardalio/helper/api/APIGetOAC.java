/*
 * Loads an RSS feed in the background, converts each item into a flat map of strings, and passes
 * the list to a listener. getFullData sets the static url field and starts an XMLParse task, which
 * shows a progress dialog and reads the feed with RssReader off the main thread. It then dismisses
 * the dialog and reports either the list or an error. The background step reads a fixed feed
 * address of its own, so the url field is used only for the debug log.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.xml.sax.SAXException;

public class APIGetOAC {

	//### INTERFACE FRAGMENT <-> ACTIVITY ###
	public interface APIGetOACCallback 
	{
		void onAPIGetOACError(String message);
		/**
		 * The list is never empty. Each map may contain title, link, pubDate, description,
		 * content, author and, when present, enclosure_url and enclosure_type.
		 */
		void onAPIGetOACOk(ArrayList<HashMap<String, String>> oacList);
	}
	//### INTERFACE FRAGMENT <-> ACTIVITY ###

	protected Context context = null;
	private APIGetOACCallback 	mFragmentCallback = null;
    /**
     * This field is static, so every instance shares one value.
     */
    private static String url = "";

	public APIGetOAC(Context act, APIGetOACCallback v)
	{
		//### INTERFACE FRAGMENT <-> ACTIVITY ###
		this.context = act;
		this.mFragmentCallback = (APIGetOACCallback) v;
	}
    public void getFullData()
	{
        url = "http://www.oggialcinema.net/feed/";
        if (Constants.DEBUG) Log.d("APIGetOAC", url);
        new XMLParse().execute();
	}

	//###########################
    //### XML PARSER TASK ###
    //###########################
    private class XMLParse extends AsyncTask<String,String,ArrayList<HashMap<String, String>>>
    {
    	private ProgressDialog pDialog;
    	@Override
        protected void onPreExecute() 
    	{
            super.onPreExecute();
            if (pDialog == null || (pDialog != null && pDialog.isShowing() == false))
            {
                pDialog	= new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
    	
    	@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... arg0)
    	{
    		//STRUTTURA DATI
            ArrayList<HashMap<String, String>> rss_items = null;

            //CARICO URL
            URL rssUrl = null;
            try
            {
                // Because the address is a constant, the MalformedURLException branch cannot run
                // with this literal.
                rssUrl = new URL("http://www.oggialcinema.net/feed/");
            }
            catch (final MalformedURLException e)
            {
                e.printStackTrace();
                rssUrl = null;
            }
            // PARSING RISULTATO
            if (rssUrl != null)
            {
                RssFeed feed = null;
                try
                {
                    // SAX and IO errors leave feed null, so null is returned and the error
                    // callback fires.
                    feed = RssReader.read(rssUrl);
                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                    feed = null;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    feed = null;
                }
                if (feed != null)
                {
                    ArrayList<RssItem> rssItems = feed.getRssItems();
                    if (rssItems != null)
                    {
                        // The list is created only when the feed supplies an item list. A feed
                        // with zero items yields an empty list, which onPostExecute also treats as
                        // an error.
                        rss_items = new ArrayList<HashMap<String, String>>();
                        // Formats the date as the day number without padding followed by the full
                        // month name, in the device's default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM");
                        for (int i=0;i<rssItems.size();i++) {
                            RssItem rssItem = rssItems.get(i);
                            HashMap<String, String> map = new HashMap <String, String>();
                            map.put("title", rssItem.getTitle()); // <title>
                            map.put("link", rssItem.getLink()); // <link>
                            // Stores null when the item has no date, instead of leaving the key
                            // out.
                            map.put("pubDate", rssItem.getPubDate() != null ? sdf.format(rssItem.getPubDate()) : null); // <pubDate>
                            map.put("description", rssItem.getDescription()); // <description>
                            map.put("content", rssItem.getContent()); // <content>
                            map.put("author", rssItem.getAuthor()); // <dc:creator>
                            // enclosure
                            if (rssItem.getEnclosure() != null) {
                                // Enclosure values are copied only when present, so these keys can
                                // be missing from the map.
                                if (rssItem.getEnclosure().get("url") != null) map.put("enclosure_url", (String) rssItem.getEnclosure().get("url"));
                                if (rssItem.getEnclosure().get("type") != null) map.put("enclosure_type", (String) rssItem.getEnclosure().get("type"));
                            }
                            // item completo
                            Log.d("OAC", map.toString());
                            rss_items.add(map);
                        }
                    }
                }
            }

            return rss_items;
		}

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result)
    	{
            // onPostExecute already runs on the main thread, so the dialog is dismissed directly.
            if (pDialog != null)
            {
                if (pDialog.isShowing()) pDialog.dismiss();
            }

            // Both null (a fetch or parse failure) and an empty list lead to the error callback
            // with an empty message.
            if (result == null || (result != null && result.size() == 0))
            {
            	((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null)	mFragmentCallback.onAPIGetOACError("");
					}
				});
    		}
            else
            {
            	((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null)	mFragmentCallback.onAPIGetOACOk(result);
					}
				});
            }
    	}
    }
    
}
