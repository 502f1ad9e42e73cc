/*
 * Looks up trailer video files for a film id by fetching an XML feed and returning its mp4 entries
 * through a callback. getTrailerUrl stores the request address and starts an AsyncTask. The task
 * shows a blocking progress dialog, downloads and parses the feed off the main thread, then
 * dismisses the dialog and reports either a list of maps or an error. Each map holds the format,
 * the optional size and the url of one file element.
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetTrailer {
	protected Context context;

	private APIGetTrailerCallback mFragmentCallback;

	/**
	 * Written by getTrailerUrl before the task starts and read by doInBackground on the worker
	 * thread.
	 */
	private String url = "";

	public APIGetTrailer(Context context, APIGetTrailerCallback fragment) {
		this.context = context;
		this.mFragmentCallback = fragment;
	}

	/**
	 * The film id is inserted into the path as given. The context passed to the constructor must
	 * be an AppCompatActivity, because the task builds a dialog with it and casts it when
	 * reporting.
	 */
	public void getTrailerUrl(String idFilmprovider) {
		url = "http://it.feed.previewnetworks.com/v3.1/cinema/" + idFilmprovider + "/PARTNER_ID?clip_type=1-2";
		if (Constants.DEBUG) {
			Log.d("APIGetTrailer", url);
		}

		new XMLParse().execute();
	}

	public interface APIGetTrailerCallback {
		void onAPIGetTrailerOk(ArrayList<HashMap<String, String>> result);
		void onAPIGetTrailerError(String message);
	}

	/**
	 * A new task is created for each call; AsyncTask runs onPreExecute and onPostExecute on the
	 * main thread and doInBackground on a worker thread.
	 */
	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		private ProgressDialog pDialog;

		public XMLParse() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// pDialog is always null in a fresh task, so every call shows a dialog; the user
			// cannot cancel it, and only onPostExecute dismisses it.
			if (this.pDialog == null || !this.pDialog.isShowing()) {
				this.pDialog = new ProgressDialog(context);
				this.pDialog.setMessage(context.getString(R.string.Loading));
				this.pDialog.setIndeterminate(true);
				this.pDialog.setCancelable(false);
				this.pDialog.show();
			}
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... aurl) {
			ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
			// Holds the map of the file element being read, across parser events, until its end
			// tag decides whether it joins result.
			HashMap<String, String> trailer = null;

			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				String xml = EntityUtils.toString(httpEntity);

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xml));
					int eventType = xpp.getEventType();

					String text = null;

					while (eventType != XmlPullParser.END_DOCUMENT) {
						String tagName = xpp.getName();

						switch (eventType) {
							case XmlPullParser.START_TAG:
								text = "";
								if( tagName.equals("file") && xpp.getAttributeValue(null, "format") != null && xpp.getAttributeValue(null, "format").equals("mp4") ){
									trailer = new HashMap<String, String>();
									trailer.put("format", xpp.getAttributeValue(null, "format"));
									if(xpp.getAttributeValue(null, "size") != null)
										trailer.put("size", xpp.getAttributeValue(null, "size"));
								}
								break;

							case XmlPullParser.TEXT:
								text = xpp.getText();
								break;

							case XmlPullParser.END_TAG:
								if (tagName.equals("file")) {
									if (trailer != null && !trailer.isEmpty() && trailer.containsKey("url"))
										result.add(trailer);
								} else if (tagName.equals("clips")) {
									// Closing clips returns the list gathered so far; a feed that
									// never closes clips falls through to the final return null
									// and is reported as an error.
									return result;
								} else if (trailer != null && tagName.equals("url") && text != null && text.indexOf(".mp4") != -1) {
									trailer.put(tagName, text);
								}
								break;

							default:
								break;
						}
						eventType = xpp.next();
					}
				} catch (Throwable e) {
					e.printStackTrace();
					return null;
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
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
			try {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					}
				});
			} catch (Exception e) {}

			if (result == null || result.size() == 0) {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetTrailerError("");
						}
					}
				});
			} else {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetTrailerOk(result);
						}
					}
				});
			}
		}
	}
}
