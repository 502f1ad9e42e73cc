/*
 * Fetches one group's film list from a remote XML web service and hands it to a caller-supplied
 * callback. getFullData sets the request address and starts an XMLParse task. That task shows a
 * blocking progress dialog, then downloads and parses the XML off the main thread. When it
 * finishes, it dismisses the dialog and either reports an error or delivers the list after
 * removing duplicate titles and sorting by normalized title. The address is a static field, so
 * every instance shares it, and getFullData must set it before the task reads it.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetAllFilmsFromGroup {

    /**
     * Used to build the progress dialog, to read string resources and, cast to AppCompatActivity,
     * to run callbacks through runOnUiThread.
     */
    protected Context context;
    private static String url = "";
    /**
     * May be null; every use checks it first, so a null callback silently drops the result.
     */
    private APIGetAllFilmsFromGroupCallback mFragmentCallback;

    public APIGetAllFilmsFromGroup (Context context, APIGetAllFilmsFromGroupCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }

    /**
     * Each call starts a new task with its own dialog; nothing stops two requests from running at
     * once.
     */
    public void getFullData () {
        url = "https://mobile.cinema-tickets.example/mobile/WSC_Iphone.asmx/_getAllFilmsFromGroupOrCinemaAndDate?idgruppo=70&idcinema=0";
        if (Constants.DEBUG)
            Log.d("APIGetAllFilmsFromGroup", url);
        // Runs with no arguments; doInBackground ignores its params and reads the shared url
        // field.
        new XMLParse().execute();
    }

    // elimina i film con lo stesso titolo: i dati vanno in un LinkedHashMap dove le chiavi sono i nomi dei film
    public ArrayList<HashMap<String, String>> clearListFromDuplicateTitoloFilm (ArrayList<HashMap<String, String>> list) {
        // put replaces the value, but a LinkedHashMap keeps a key at its first insertion position,
        // so the last record for a title wins at the first one's place: [A(id 1), B, A(id 2)]
        // becomes [A(id 2), B]. Records with no TitoloFilm all share the null key and shrink to
        // one entry.
        Map<String, HashMap<String, String>> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            map.put(list.get(i).get("TitoloFilm"), list.get(i));
        }
        // Returns a new list; the input list is left unchanged.
        return new ArrayList<>(map.values());
    }

    /**
     * Orders records by TitoloFilm2, ignoring case. A missing value counts as "", so untitled
     * records sort before every non-empty title.
     */
    public class CustomComparator implements Comparator<HashMap<String, String>> {
        @Override
        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
            String t1 = o1.get("TitoloFilm2") != null ? o1.get("TitoloFilm2") : "";
            String t2 = o2.get("TitoloFilm2") != null ? o2.get("TitoloFilm2") : "";
            return t1.compareToIgnoreCase(t2);
        }
    }

    /**
     * Params and progress are unused; the result is a list of records, each mapping element names
     * to their text, or null on any failure.
     */
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so it
         * blocks the screen for the whole request.
         */
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception while building or showing the dialog is swallowed, so the request
            // still goes ahead without it.
            try {
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(context.getString(R.string.Loading));
                    pDialog.setIndeterminate(true);
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            } catch (Exception ec) {
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {

            ArrayList<HashMap<String, String>> arr = new ArrayList<>();
            HashMap<String, String> map = null;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Allows 30 seconds to connect and 30 seconds of silence while reading before an
                // IOException ends the request.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(url);
                Credentials c = new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD");
                // Builds the Basic Authorization header ahead of time (UTF-8, server rather than
                // proxy), so the first request already carries credentials.
                Header basicScheme = BasicScheme.authenticate(c, "UTF-8", false);
                httpget.addHeader(basicScheme);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                String xml = EntityUtils.toString(httpEntity);
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(xml));
                    int eventType;
                    eventType = xpp.getEventType();
                    // Holds the text of the latest TEXT event. It is reset to "" at every start
                    // tag, so an empty element such as <X/> stores "" rather than a leftover
                    // value.
                    String tag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        final String nodeName = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                            tag = "";
                            if (nodeName.equals("Films")) {
                                map = new HashMap<>();
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Closing Films ends one record, and only non-empty records are kept.
                            // Closing filmList returns everything gathered so far, so anything
                            // after it is never read.
                            if (nodeName.equals("Films")) {
                                if (!map.isEmpty()) {
                                    // TitoloFilm2 è il titolo normalizzato usato per l'ordinamento
                                    if (map.containsKey("TitoloFilm") && map.get("TitoloFilm") != null) {
                                        map.put("TitoloFilm2", MyStateManager.fixFilmName(map.get("TitoloFilm")));
                                    }
                                    arr.add(map);
                                }
                            } else if (nodeName.equals("filmList")) {
                                // fine della lista dei film
                                return arr;
                            } else if (map != null && nodeName !=null && tag != null) {
                                // Any other closing element stores its text under its own name, so
                                // <TitoloFilm>Alien</TitoloFilm> gives TitoloFilm = "Alien"; a
                                // repeated name overwrites the earlier value.
                                map.put(nodeName, tag);
                            }
                        } else if (eventType == XmlPullParser.TEXT) {
                            tag = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                    // documento terminato senza la chiusura della lista
                    return null;
                } catch (Throwable t) {
                    // Any parse failure, including Errors, yields null, so the error callback runs
                    // and the partly filled list is dropped.
                    t.printStackTrace();
                    return null;
                }
            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                // Network and encoding failures also give null; there is no retry.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> arr) {
            // The dialog is dismissed first, whatever the outcome; failures there are swallowed.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception ec) {}

            // Only null counts as failure; an empty list goes to the success path.
            if (arr == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            // The error callback always gets an empty message.
                            mFragmentCallback.onAPIGetAllFilmsFromGroupError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        ArrayList<HashMap<String, String>> listToReturn = new ArrayList<>();
                        // Duplicates are removed before sorting, so the sort sees one record per
                        // title; the list created just above is replaced.
                        listToReturn = clearListFromDuplicateTitoloFilm(arr);
                        // Collections.sort is stable, so records whose normalized titles compare
                        // equal keep their order from the duplicate removal.
                        Collections.sort(listToReturn, new CustomComparator());
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllFilmsFromGroupOk(listToReturn);
                        }
                    }
                });
            }
        }
    }

    /**
     * For each finished task, at most one of these methods is called, on the UI thread.
     */
    public interface APIGetAllFilmsFromGroupCallback {
        void onAPIGetAllFilmsFromGroupOk(ArrayList<HashMap<String, String>> arr);
        void onAPIGetAllFilmsFromGroupError(String str);
    }

}
