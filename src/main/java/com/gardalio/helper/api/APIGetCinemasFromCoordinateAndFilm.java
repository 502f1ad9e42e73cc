/*
 * Fetches, on a background task, the cinemas showing the film currently held by the app's state
 * manager and hands them to a callback as a list of string maps. getFullData writes the request
 * URL into a field and starts an XMLParse task. That task shows a blocking progress dialog,
 * downloads the XML with Basic authentication, and turns each cinemas element into a map of child
 * tag to text. When it finishes, it dismisses the dialog, cleans each cinema name, sorts by name
 * and calls the Ok callback. Any failure, or an empty result, ends in the Error callback with an
 * empty string.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetCinemasFromCoordinateAndFilm {
    protected Context context;
    private APIGetCinemasFromCoordinateAndFilmCallback mFragmentCallback;

    /**
     * Written by getFullData just before the task starts and read by doInBackground, so each
     * getFullData call overwrites it for the task it launches.
     */
    private String url ="";

    public APIGetCinemasFromCoordinateAndFilm(Context activity, APIGetCinemasFromCoordinateAndFilmCallback fragmentCallback){
        this.context = activity;
        this.mFragmentCallback = fragmentCallback;
    }

    /**
     * Implemented by the caller. At most one of the two methods runs per getFullData call, inside
     * a Runnable posted with runOnUiThread, and only when the callback given to the constructor is
     * non-null.
     */
    public interface APIGetCinemasFromCoordinateAndFilmCallback {
        void onAPIGetCinemasFromCoordinateAndFilmOk(ArrayList<HashMap<String, String>> mListHM);

        void onAPIGetCinemasFromCoordinateAndFilmError(String error);
    }

    public void getFullData() {
        // Latitude and longitude are fixed at zero and the distance limit is fixed, so the film
        // hash read from the state manager's current film is the only parameter that varies. The
        // current film must be set before this call.
        url = "https://mobile.cinemas.example/mobile/WSC_Iphone.asmx/_getCinemasFromCoordinateAndFilm?idgruppo=70&latitudine=0&longitudine=0&max_dist=100000&hash_titolo="+ ((DataManager)context.getApplicationContext()).getStateManager().getCurFilm().get("HashTitoloFilm");
        if (Constants.DEBUG) Log.d("APIGetCinemasFromCoordinateAndFilm",url);
        new XMLParse().execute();

    }

    /**
     * Orders maps by their cinema entry ignoring case, so "arcadia" sorts before "Borgo". It runs
     * after names are cleaned, so it compares the names as they will be shown.
     */
    public class CustomComparator implements Comparator<HashMap<String, String>> {
        @Override
        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
            return o1.get("cinema").compareToIgnoreCase(o2.get("cinema"));
        }
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
            HashMap<String, String> values = null;
            ArrayList<HashMap<String, String>> listaElementi = new ArrayList<>();
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Both connecting and waiting for data give up after 30 seconds. A timeout
                // surfaces as an IOException and ends in the error callback.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);
                // Basic authentication
                httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"), "UTF-8", false));
                // The credentials header built above is attached up front, so it goes out with
                // this first request rather than after a challenge.
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                String r = EntityUtils.toString(httpEntity);

                // Walks the whole response as pull events: START_TAG resets text, TEXT records it,
                // and END_TAG stores the last text under the closing tag's name in the current
                // map. For example, <cinemas><cinema>Sala_1</cinema><idimage>x</idimage></cinemas>
                // yields {cinema=Sala_1, idimage=x}.
                XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
                pullParser.setInput(new StringReader(r));
                int event = pullParser.getEventType();
                String text = null;
                String name;
                while (event != XmlPullParser.END_DOCUMENT) {
                    name = pullParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Resetting here makes an element with no text store an empty string
                            // instead of the previous element's text.
                            text = "";
                            if (name.equals("cinemas")) {
                                // Each cinemas element starts a fresh map, so fields never carry
                                // over from one cinema to the next.
                                values = new HashMap<String, String>();
                            }
                            break;

                        case XmlPullParser.TEXT:
                            text = pullParser.getText();
                            break;

                        case XmlPullParser.END_TAG:
                            if (name.equals("cinemas")) {
                                // A cinemas element with no child values is dropped.
                                if (!values.isEmpty())
                                    listaElementi.add(values);
                            } else if (name.equals("cinemasDistanceList")) {
                                // The list is returned only when the closing cinemasDistanceList
                                // tag is reached. If the document ends first, the loop exits, null
                                // is returned, and the caller reports an error.
                                return listaElementi;
                            } else if (values != null && name != null && text != null) {
                                values.put(name, text);
                            }
                            break;
                    }
                    event = pullParser.next();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Throwable t) {
                // Any other failure, XML parse errors included, falls through to the final null.
                t.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            // Relies on context being an AppCompatActivity. Any exception while dismissing the
            // dialog is ignored so the result is still delivered.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception ignore) {
            }

            if (result != null && result.size() != 0) {
                MyStateManager myStateManager = ((DataManager)context.getApplicationContext()).getStateManager();
                for (int i=0;i<result.size();i++) {
                    HashMap<String, String> curElement = result.get(i);
                    // A UCI cinema, detected by "uci " anywhere in the name ignoring case or by
                    // idimage equal to "uci", gets its name from the state manager's
                    // normalizeUciCinemaName. Other cinemas only have underscores turned into
                    // spaces, so "Cinema_Roma" becomes "Cinema Roma".
                    if (curElement.get("cinema").toLowerCase().contains("uci ") || curElement.get("idimage").equals("uci")) {
                        String NewCin = myStateManager.normalizeUciCinemaName(curElement.get("cinema"));
                        curElement.remove("cinema");
                        curElement.put("cinema",NewCin);
                    } else {
                        String NewCin = curElement.get("cinema").replace("_", " ");
                        curElement.remove("cinema");
                        curElement.put("cinema",NewCin);
                    }
                }

                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sorting happens after renaming, so the order matches the names the
                        // callback receives.
                        Collections.sort(result, new CustomComparator());
                        if (mFragmentCallback!=null) mFragmentCallback.onAPIGetCinemasFromCoordinateAndFilmOk(result);
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null and empty results both reach this branch, and the error text is
                        // always empty.
                        if (mFragmentCallback!=null) mFragmentCallback.onAPIGetCinemasFromCoordinateAndFilmError("");
                    }
                });
            }
        }
    }
}
