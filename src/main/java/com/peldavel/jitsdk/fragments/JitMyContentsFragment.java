/*
 * Shows the user's saved contents, split into audio, video, image, book and app sections, and
 * opens a listing screen for whichever section is tapped. When its view is created, refreshAction
 * loads the data, either from a cached JSON file when a network receiver reports no connection or
 * from the GetProperties API call. The result's Tags and AppsFromNotification arrays go through
 * parseContent and parseApp, which fill the five shared lists that the button handlers read. The
 * inflated view and the loaded flag persist across view recreation, so returning to this screen
 * reuses the parsed lists instead of fetching again.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.Content;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.snatik.storage.Storage;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Fragment with a cached root view and per-type content lists; the button handlers depend on
 * refreshAction having filled those lists first.
 */
public class JitMyContentsFragment extends Fragment {

    private static final String TAG = JitMyContentsFragment.class.getSimpleName();

    private View rootView;
    private NetworkLoading netLoading;
    private LinearLayout content;
    /**
     * Navigation controller taken from the SDK in onCreate; it stays null if the SDK has none, and
     * the push and pop calls go through it.
     */
    private FragNavController mFragmentNavigation;
    /**
     * Set to true only after a load produces at least one item; onCreateView checks it to skip
     * reloading, so an empty or failed load is retried the next time the view is created.
     */
    private Boolean loaded = false;

    /**
     * Filled by parseApp according to each Content's Type; a file whose type is not audio, video,
     * image or book is parsed but goes into none of these lists.
     */
    private List<Content> listAudio = new ArrayList<>();
    private List<Content> listVideo = new ArrayList<>();
    private List<Content> listImages = new ArrayList<>();
    private List<Content> listTexts = new ArrayList<>();
    /**
     * Holds raw tag maps, not Content objects, with at most one entry per AppId of the tag's first
     * app; it is what gets passed to JitMyContentsAppFragment.
     */
    private List<Map<String, Object>> listApps = new ArrayList<>();

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Factory that stores the given index in the arguments bundle under the key "instance".
     */
    public static JitMyContentsFragment newInstance(int index) {
        JitMyContentsFragment f = new JitMyContentsFragment();

        Bundle args = new Bundle();
        args.putInt("instance", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Reads the controller once at creation, so a controller the SDK sets later is not picked
        // up by this instance.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the host activity to portrait while this screen builds its view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflates only once and then reuses the same view, so listeners are reattached to
        // existing widgets and the parsed lists stay matched to what is shown.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mycontents, container, false);
        }

        ImageView image = rootView.findViewById(R.id.mycontents_logo);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        netLoading = rootView.findViewById(R.id.mycontents_loading);
        netLoading.setRetryClickListener(new NetworkLoading.OnRetryClickListener(){
            @Override
            public void onClick(View v){
                refreshAction();
            }
        });

        content = rootView.findViewById(R.id.mycontents_container);

        ImageButton back = rootView.findViewById(R.id.mycontents_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        // Each of the five section buttons follows the same pattern: it shows an error dialog if
        // its list is empty, and otherwise pushes a screen that receives that list.
        Button audio = rootView.findViewById(R.id.mycontents_audio);
        Button video = rootView.findViewById(R.id.mycontents_video);
        Button image2 = rootView.findViewById(R.id.mycontents_image);
        Button book = rootView.findViewById(R.id.mycontents_book);
        Button app = rootView.findViewById(R.id.mycontents_app);

        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty section shows a dialog with only a negative OK action; the overridden
                // handlers just call the defaults.
                if (listAudio.size() == 0) {


                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };

                                builder
                                        .message(getString(R.string.MyContentsEmptySection))
                                        .title(getString(R.string.Error))
                                        .negativeAction(getString(R.string.Ok));

                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);

                            }

                        });

                    }

                } else {

                    // Clears each item's download field in place before the list is handed over,
                    // so the pushed content screen gets the items with no download attached.
                    for (int j = 0; j < listAudio.size(); j++) {
                        Content c = listAudio.get(j);
                        c.download = null;
                    }

                    // The pushed fragment receives the whole audio list; the same pattern repeats
                    // below for video, images and texts.
                    mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listAudio));
                }

            }
        });

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listVideo.size() == 0) {


                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };

                                builder
                                        .message(getString(R.string.MyContentsEmptySection))
                                        .title(getString(R.string.Error))
                                        .negativeAction(getString(R.string.Ok));

                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);

                            }

                        });

                    }

                } else {

                    for (int j = 0; j < listVideo.size(); j++) {
                        Content c = listVideo.get(j);
                        c.download = null;
                    }

                    mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listVideo));
                }

            }
        });

        image2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listImages.size() == 0) {


                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };

                                builder
                                        .message(getString(R.string.MyContentsEmptySection))
                                        .title(getString(R.string.Error))
                                        .negativeAction(getString(R.string.Ok));

                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);

                            }

                        });

                    }

                } else {

                    for (int j = 0; j < listImages.size(); j++) {
                        Content c = listImages.get(j);
                        c.download = null;
                    }

                    mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listImages));
                }

            }
        });

        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listTexts.size() == 0) {


                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };

                                builder
                                        .message(getString(R.string.MyContentsEmptySection))
                                        .title(getString(R.string.Error))
                                        .negativeAction(getString(R.string.Ok));

                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);

                            }

                        });

                    }

                } else {

                    for (int j = 0; j < listTexts.size(); j++) {
                        Content c = listTexts.get(j);
                        c.download = null;
                    }

                    mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listTexts));
                }

            }
        });

        // Unlike the four media buttons, the apps section pushes JitMyContentsAppFragment with the
        // raw tag maps and leaves the items unchanged.
        app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listApps.size() == 0) {


                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };

                                builder
                                        .message(getString(R.string.MyContentsEmptySection))
                                        .title(getString(R.string.Error))
                                        .negativeAction(getString(R.string.Ok));

                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(getFragmentManager(), null);

                            }

                        });

                    }

                } else {

                    mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(listApps));

                }
            }
        });


        // Sends an analytics event each time the view is created, including when the screen is
        // returned to.
        JitSDK.getInstance(getActivity()).trackAnalytics("mieicontenuti");

        // The first creation triggers a load; later recreations after a successful load only swap
        // the loading view for the content container.
        if (!loaded) {
            refreshAction();
        } else {
            netLoading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Shows the loading state, then tries the offline cache, and otherwise runs GetProperties in
     * the background with results posted back to the UI thread. On success it parses and displays
     * the data and rewrites the cache. On failure it shows a general error, and the retry button
     * calls this method again.
     */
    public void refreshAction() {

        netLoading.setVisibility(View.VISIBLE);
        netLoading.showLoading(getString(R.string.Loading));
        content.setVisibility(View.GONE);

        // Defaults to connected when the SDK has no network receiver, so in that case the cache is
        // never read and the API is always called.
        boolean connected = true;

        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null)
            connected = JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected();

        Storage storage = new Storage(getActivity());
        // The same path is read here when offline and written after a successful fetch, so the
        // cache holds the last good API response.
        final String myContentsJSON = storage.getInternalFilesDirectory() + File.separator + "MyContentsJSON.json";

        // Offline: fall back to the cached response
        if (storage.isFileExist(myContentsJSON) && !connected) {

            try {

                String file = storage.readTextFile(myContentsJSON);

                // Gson needs a TypeToken to deserialize into a generic HashMap; the nested objects
                // come back as maps and lists, with numbers as Double.
                Type type = new TypeToken<HashMap<String, Object>>() {
                }.getType();
                Gson gson = new Gson();

                if (file != null) {

                    HashMap<String, Object> read = gson.fromJson(file, type);

                    if (read != null && read.containsKey("Result") && read.get("Result") != null) {

                        // Both Tags and AppsFromNotification must be present; if either key is
                        // absent, the cache is ignored and the API is called instead.
                        if (((Map) read.get("Result")).containsKey("Tags") && ((Map) read.get("Result")).containsKey("AppsFromNotification")) {

                            List<Map<String, Object>> tags = (List) ((Map) read.get("Result")).get("Tags");
                            List<Map<String, Object>> apps = (List) ((Map) read.get("Result")).get("AppsFromNotification");

                            // parseContent must run before the emptiness check, because the check
                            // reads the lists it fills.
                            parseContent(tags, apps);

                            if (!(listAudio.size() > 0 || listVideo.size() > 0 || listImages.size() > 0 || listTexts.size() > 0 || listApps.size() > 0)) {
                                netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                            } else {
                                content.setVisibility(View.VISIBLE);
                                netLoading.setVisibility(View.GONE);
                                loaded = true;
                            }

                            // Returns only after a usable cache was shown, whether as content or
                            // as the empty message, so the network request is skipped in that
                            // case.
                            return;

                        }

                    }

                }

            } catch (Exception e) {

                // Any parse or cast failure on the cache is logged, and the method then continues
                // to the network fetch.
                Log.e(TAG, e.getLocalizedMessage());

            }

        }

        // Runs the API call off the UI thread; each callback below moves back to the UI thread
        // before touching views.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {


                JitSDK.getInstance(getActivity()).GetProperties(JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {

                    @Override
                    public void OnSuccess(final ApiResponseDic result) {

                        // If the fragment has already been detached when the response arrives,
                        // getActivity() is null and the result is dropped without any UI update or
                        // cache write.
                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (Constants.DEBUG)
                                        Log.d(TAG, "GetProperties SUCCESS");

                                    // The response map must itself contain a non-null Result entry
                                    // holding Tags and AppsFromNotification, which is the same
                                    // shape the offline branch looks for in the cached file.
                                    if (result.Result != null && result.Result.containsKey("Result") && result.Result.get("Result") != null) {

                                        if (((Map) result.Result.get("Result")).containsKey("Tags") && ((Map) result.Result.get("Result")).containsKey("AppsFromNotification")) {

                                            List<Map<String, Object>> tags = (List) ((Map<String, Object>) result.Result.get("Result")).get("Tags");
                                            List<Map<String, Object>> apps = (List) ((Map<String, Object>) result.Result.get("Result")).get("AppsFromNotification");

                                            parseContent(tags, apps);

                                            if (!(listAudio.size() > 0 || listVideo.size() > 0 || listImages.size() > 0 || listTexts.size() > 0 || listApps.size() > 0)) {
                                                netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                            } else {
                                                content.setVisibility(View.VISIBLE);
                                                netLoading.setVisibility(View.GONE);
                                                loaded = true;
                                            }

                                            // Serializes the whole response map, including its
                                            // outer Result key, so a later offline read finds the
                                            // same structure; this happens even when parsing
                                            // produced no items.
                                            storage.createFile(myContentsJSON, new JSONObject(result.Result).toString());

                                        } else {
                                            // A response without both keys counts as empty
                                            // content, not as an error, and is not cached.
                                            netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                        }

                                    } else {
                                        netLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                    }

                                }

                            });

                        }

                    }

                    @Override
                    public void OnFailure(ApiResponseDic result) {

                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (Constants.DEBUG)
                                        Log.d(TAG, "GetProperties ERROR");

                                    // Shows the error state of the loading view, whose retry
                                    // button calls refreshAction again.
                                    netLoading.showError(getString(R.string.ErrorGeneral));


                                }

                            });

                        }

                    }

                });

            }

        });

    }

    /**
     * Parses tags first and then notification apps, both through parseApp, so every entry goes
     * through the same visibility filter, AppId dedup and per-type sorting. Null lists are
     * skipped.
     */
    private void parseContent(List<Map<String, Object>> tags, List<Map<String, Object>> apps) {

        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                parseApp(tags.get(i));
            }
        }

        if (apps != null) {

            for (int i = 0; i < apps.size(); i++) {

                Map<String, Object> app = apps.get(i);

                // Wrap the notification app as a tag entry without a tag
                Map<String, Object> myapp = new HashMap<>();
                // The tag id is stored as a Double so that parseApp's cast to Double succeeds,
                // matching how Gson decodes numbers; an Integer here would throw and the entry
                // would be dropped by parseApp's outer catch.
                myapp.put("TagId", 0.0);

                // parseApp reads only the first element of Apps, so each notification app gets its
                // own wrapper map.
                List list = new ArrayList<>();
                list.add(app);
                myapp.put("Apps",list);

                parseApp(myapp);

            }

        }

    }

    /**
     * Handles a single tag map and reads only the first app in its Apps list. It records the tag
     * in listApps unless an entry with the same AppId already exists, then turns that app's Files
     * into Content objects and sorts them into the media lists. An exception anywhere in the tag
     * stops processing of that tag only.
     */
    private void parseApp(Map<String, Object> tag) {

        DateTime now = new DateTime();

        try {

            int tagId = 0;
            int appId = 0;

            // Numeric ids arrive as Double from the JSON parsing; TagId 3.0 becomes tagId 3, and a
            // missing id leaves 0.
            if (tag.containsKey("TagId") && tag.get("TagId") != null) {
                tagId = ((Double)tag.get("TagId")).intValue();
            }

            List<Map<String, Object>> apps = (List) tag.get("Apps");

            if (apps != null && apps.size() > 0) {

                Map<String, Object> app = apps.get(0);

                if (app != null) {

                    // If the app's VisibleUntil time has already passed, the method returns early,
                    // so the tag is neither listed as an app nor parsed for files. A value that
                    // cannot be parsed as a date is logged, and the app is then treated as still
                    // visible.
                    if (app.containsKey("VisibleUntil") && app.get("VisibleUntil") != null) {
                        try {
                            DateTime visibleUntil = new DateTime(app.get("VisibleUntil").toString());
                            if (visibleUntil.isBeforeNow()) {
                                return;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    // Without an AppId, appId stays 0, and the dedup below compares against that
                    // 0.
                    if (app.containsKey("AppId") && app.get("AppId") != null) {
                        appId = ((Double)app.get("AppId")).intValue();
                    }


                    boolean exists = false;

                    // Compares the int appId with each listed tag's first AppId as a double; for
                    // example, appId 12 matches a stored 12.0. A match only stops a second
                    // listApps entry; the files below are still added to the media lists.
                    for (int i = 0; i < listApps.size(); i++) {
                        Map<String, Object> entry = listApps.get(i);
                        if (entry != null && entry.containsKey("Apps")) {
                            List<Map<String, Object>> app2 = (List<Map<String, Object>>) entry.get("Apps");
                            if (app2 != null && app2.size() > 0) {
                                Map<String, Object> entry2 = app2.get(0);
                                if (entry2 != null && entry2.containsKey("AppId") && entry2.get("AppId") != null && appId == ((Double) entry2.get("AppId")).doubleValue()) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!exists) {
                        listApps.add(tag);
                    }

                    if (app.containsKey("Files") && app.get("Files") != null) {

                        List<Map<String, Object>> files = (List<Map<String, Object>>)app.get("Files");

                        for (int i = 0; i < files.size(); i++) {

                            try {

                                // Non-map entries are skipped. Content is built from a
                                // LinkedTreeMap cast, so a map of another class throws, and that
                                // one file is skipped by the inner catch.
                                if (files.get(i) instanceof Map) {

                                    Content content = new Content((LinkedTreeMap) files.get(i), tagId, appId);


                                    // A file is kept only if it has a title, its visible-from date
                                    // is not in the future and its visible-till date has not
                                    // passed; a missing date counts as no limit on that side.
                                    if (content.Title != null &&
                                            (content.visibleFromDate == null || !content.visibleFromDate.isAfterNow()) &&
                                            (content.visibleTillDate == null || !content.visibleTillDate.isBeforeNow())) {

                                        if (content.Type == Content.ContentType.audio) {
                                            listAudio.add(content);
                                        } else if (content.Type == Content.ContentType.video) {
                                            listVideo.add(content);
                                        } else if (content.Type == Content.ContentType.image) {
                                            listImages.add(content);
                                        } else if (content.Type == Content.ContentType.book) {
                                            listTexts.add(content);
                                        }

                                    }

                                }

                            } catch (Exception e) {

                                if (Constants.DEBUG)
                                    Log.e(TAG, e.getLocalizedMessage());

                            }

                        }

                    }

                }

            }

        } catch (Exception e) {

            if (Constants.DEBUG)
                Log.e(TAG, e.getLocalizedMessage());

        }

    }

    /**
     * Pops the current screen when a controller is present; any exception thrown by pop is caught
     * and discarded. Both the logo and the back button call this.
     */
    public void logoAction() {

        try {

            if (mFragmentNavigation != null) {
                mFragmentNavigation.pop();
            }

        } catch (Exception e) {

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Callback contract with a single method that receives the fragment to push.
     */
    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }

}
