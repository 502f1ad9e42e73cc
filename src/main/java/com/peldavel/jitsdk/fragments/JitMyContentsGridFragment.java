/*
 * Shows a two-column grid of content-category tiles and opens the matching content screen when a
 * tile is tapped. The tiles are audio, video, image and book, then ticketo and app when the SDK is
 * not standalone, and finally an all-apps tile. On the first view creation, refreshAction loads
 * the user's properties in one of two ways: from a cached JSON file in internal storage when the
 * device is offline, or from JitSDK.GetProperties on a background thread. parseContent and
 * parseApp then sort the result into per-type lists held in fields. Because those lists outlive
 * the view, the loaded flag lets later view creations skip the fetch. The tile click handler reads
 * the lists and pushes JitContentFragment or JitMyContentsAppFragment through the
 * FragNavController, or shows an empty-section dialog when the chosen list is empty.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.adapter.MyContentsGridAdapter;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.Content;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.snatik.storage.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * State lives in fields and persists as long as this fragment instance does, even when its view is
 * destroyed and rebuilt. That state covers the parsed lists, the adapter, the root view and the
 * loaded flag. onCreateView therefore reuses it and only rebuilds the tile descriptors.
 */
public class JitMyContentsGridFragment extends Fragment {

    private static final String TAG = JitMyContentsGridFragment.class.getSimpleName();
    /**
     * Container holding the grid. It is hidden while a load runs and shown only once a load yields
     * at least one item.
     */
    private LinearLayout content;
    /**
     * Status view that shows the loading, empty and error states. Its retry button calls
     * refreshAction.
     */
    private NetworkLoading netLoading;
    private MyContentsGridAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Becomes true only when a cache or network load puts at least one item into any of the six
     * lists. While it is false, every onCreateView calls refreshAction again, so an empty result
     * is fetched anew next time.
     */
    private Boolean loaded = false;
    /**
     * Kept across onCreateView calls so the layout is inflated once per fragment instance.
     */
    private View rootView;
    /**
     * Taken from the JitSDK singleton in onCreate. It stays null if the SDK has no controller at
     * that moment.
     */
    private FragNavController mFragmentNavigation;

    /**
     * Per-type Content lists filled by parseApp (audio, video, image, book) and by parseContent
     * (ticketos). Each tile hands one of these lists to the next screen.
     */
    private List<Content> listAudio;
    private List<Content> listVideo;
    private List<Content> listImages;
    private List<Content> listTexts;
    private List<Content> listTichetos;
    /**
     * Raw entry maps, each holding TagId and an Apps list whose first element is the app. parseApp
     * adds at most one entry per AppId. Both the app tile and the allapp tile read this list.
     */
    private List<Map<String, Object>> listApps;

    /**
     * Tile descriptors with string keys title, type, image and enabled. The adapter renders them
     * and the click handler dispatches on type.
     */
    private ArrayList<HashMap<String, String>> list;

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Builds the fragment with the page number stored in its arguments under the key "instance".
     */
    public static JitMyContentsGridFragment newInstance(int page) {
        JitMyContentsGridFragment fragmentFirst = new JitMyContentsGridFragment();
        Bundle args = new Bundle();
        args.putInt("instance", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * Creates every list up front. This keeps the fields non-null before any parse, and the
     * adapter is constructed later with the same list object.
     */
    public JitMyContentsGridFragment() {

        listAudio = new ArrayList<>();
        listVideo = new ArrayList<>();
        listImages = new ArrayList<>();
        listTexts = new ArrayList<>();
        listTichetos = new ArrayList<>();
        listApps = new ArrayList<>();

        list = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the controller only when the SDK has one. Otherwise mFragmentNavigation stays
        // null, and logoAction then does nothing.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        setHasOptionsMenu(false);
        // invalidateOptionsMenu makes the activity rebuild its menu, which this fragment no longer
        // contributes to. The screen is also locked to portrait every time its view is created.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Inflates only on the first call; later calls reuse the same view tree. The click
        // listeners below are set again on the same views, and setOnClickListener replaces the
        // previous listener rather than adding one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mycontents_grid, container, false);
        }
        // Both the logo and the back button call logoAction, which pops this screen off the
        // navigation stack.
        ImageView logo = rootView.findViewById(R.id.mycontents_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JitMyContentsGridFragment.this.logoAction();
            }
        });

        // The retry button in the error state reruns the whole load, including the cache check.
        netLoading = rootView.findViewById(R.id.mycontents_loading);
        netLoading.setRetryClickListener(new NetworkLoading.OnRetryClickListener() {
            @Override
            public void onClick(View v) {
                JitMyContentsGridFragment.this.refreshAction();
            }
        });


        // This container is the one shown or hidden by refreshAction, and by the loaded branch at
        // the end of onCreateView.
        content = (LinearLayout) rootView.findViewById(R.id.mycontents_container);

        ImageButton back = rootView.findViewById(R.id.mycontents_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JitMyContentsGridFragment.this.logoAction();
            }
        });

        // The adapter, layout manager and item decoration are created only once, because the
        // recycler view is reused. Calling addItemDecoration again would stack a second
        // decoration, since RecyclerView sums the offsets of all decorations.
        if (adapter == null) {

            adapter = new MyContentsGridAdapter(getActivity(), list);

            adapter.setGridActionClickListener(new MyContentsGridAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {

                    // Maps the tapped item view back to its adapter position, then reads the tile
                    // descriptor the adapter holds at that position.
                    int position = recyclerView.getChildAdapterPosition(v);
                    HashMap<String, String> element = (HashMap<String, String>) adapter.getItem(position);
                    if (element != null) {
                        // A tile whose enabled value is the string "false" ignores taps. Every
                        // tile built in onCreateView currently sets it to "true".
                        if (element.containsKey("enabled") &&
                                element.get("enabled").equals("false")) {
                            return;
                        }
                        // Dispatches on the tile type. Each content type first checks its source
                        // list and shows the empty-section dialog when that list is empty;
                        // otherwise it pushes the next screen.
                        if (element.containsKey("type")) {
                            String type = element.get("type");
                            if (type.equals("audio")) {
                                // No audio content: shows a dialog with the Error title, the
                                // MyContentsEmptySection message and a single OK negative action.
                                // The overridden actions only call the default behaviour.
                                if (listAudio.size() == 0) {
                                    if (getActivity() != null) {
                                        // The dialog is built and shown through runOnUiThread and
                                        // getFragmentManager, and only while the fragment is still
                                        // attached to an activity.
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
                                                builder.message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                // Sets download to null on every Content before handing the list
                                // over. The same objects are changed in place, so this fragment's
                                // own list loses those values too.
                                for (int count = 0; count < listAudio.size(); count++) {
                                    Content cleanuncontent = listAudio.get(count);
                                    cleanuncontent.download = null;
                                }

                                // Opens the content screen with the full audio list as the last
                                // argument. The leading arguments null, false, null, true are the
                                // same for every list-based tile.
                                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listAudio));
                            } else if (type.equals("video")) {
                                // Video items have no action
                            } else if (type.equals("image")) {
                                // Image tile, following the same empty check, download reset and
                                // push as the audio tile, using listImages.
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
                                                builder.message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                for (int count = 0; count < listImages.size(); count++) {
                                    Content cleanuncontent = listImages.get(count);
                                    cleanuncontent.download = null;
                                }

                                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listImages));
                            } else if (type.equals("book")) {
                                // The book tile reads listTexts, which parseApp fills with
                                // book-type Content.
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
                                                builder.message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                for (int count = 0; count < listTexts.size(); count++) {
                                    Content cleanuncontent = listTexts.get(count);
                                    cleanuncontent.download = null;
                                }

                                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listTexts));
                            } else if (type.equals("ticketo")) {
                                // The ticketo tile exists only when not standalone. It reads
                                // listTichetos, which parseContent builds from the Ticketos array.
                                if (listTichetos.size() == 0) {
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
                                                builder.message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                for (int count = 0; count < listTichetos.size(); count++) {
                                    Content cleanuncontent = listTichetos.get(count);
                                    cleanuncontent.download = null;
                                }

                                mFragmentNavigation.push(JitContentFragment.newInstance(null, false, null, true, listTichetos));
                            } else if (type.equals("app")) {
                                // The app tile either opens the one app whose name matches the
                                // FileApp label directly, or falls back to the list of all apps.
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
                                                builder.message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                // Localized label of the app tile, which is compared below against
                                // each entry's app name.
                                String appName = getActivity().getResources().getString(R.string.FileApp);
                                for (int count = 0; count < listApps.size(); count++) {
                                    Map<String, Object> cleanuncontent = listApps.get(count);
                                    // This local list shadows the field of the same name; here it
                                    // is the entry's Apps list. Only its first element is checked,
                                    // matching how parseApp treats entries.
                                    List<Map<String, Object>> list = (List<Map<String, Object>>) cleanuncontent.get("Apps");
                                    if (list != null) {
                                        if (list.size() > 0) {
                                            Map<String, Object> child = list.get(0);
                                            if (child != null) {
                                                if (child.containsKey("AppName")) {
                                                    // Names are lowercased, stripped of "!" and have
                                                    // newlines turned into spaces before comparing. For
                                                    // example, "My App!" and "My\nApp" both become "my
                                                    // app", and the label from FileApp is normalized the
                                                    // same way.
                                                    String name = child.get("AppName").toString().toLowerCase().replace("!", "").replace("\n", " ");
                                                    if (name.equals(appName.toLowerCase().replace("!", "").replace("\n", " "))) {
                                                        // On the first match, the entry is wrapped under the
                                                        // key "Result" and passed as the first argument of
                                                        // the content screen, with no list. The return skips
                                                        // opening the app list.
                                                        HashMap<String, Object> appItem = new HashMap<String, Object>();
                                                        appItem.put("Result", cleanuncontent);
                                                        mFragmentNavigation.push(JitContentFragment.newInstance(appItem, false, null, true, null));
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // No entry's app name matched the label, so every collected app is
                                // shown in the app list screen.
                                mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(listApps));
                            } else if (type.equals("allapp")) {
                                // The allapp tile skips the name matching. With at least one
                                // entry, it always opens the app list screen.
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
                                                builder.message(getString(R.string.MyContentsEmptySection))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getFragmentManager(), null);
                                            }
                                        });
                                    }

                                    return;
                                }

                                mFragmentNavigation.push(JitMyContentsAppFragment.newInstance(listApps));
                            }
                        }
                    }
                }
            });

            // Two columns, scrolling vertically; the span lookup below widens one tile to both
            // columns.
            layoutManager = new GridLayoutManager(getActivity(), 2);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The last tile takes both columns. The non-standalone list has seven tiles
                    // (positions 0 to 6) and the standalone list has five (0 to 4), so position 6
                    // or 4 is the allapp tile. Changing the order or count of tiles requires
                    // updating this check and the decoration together.
                    return (((position == 6) && (!JitSDK.getInstance(getActivity()).getIsStandalone())) ||
                            ((position == 4) && (JitSDK.getInstance(getActivity()).getIsStandalone()))) ? 2 : 1;
                }
            });

            recyclerView = rootView.findViewById(R.id.mycontents_recyclerview);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // getChildAdapterPosition returns -1 (RecyclerView.NO_POSITION) for a view not
                    // bound to a position. That case falls into the final branch, which zeroes all
                    // offsets.
                    int position = parent.getChildAdapterPosition(view);
                    // Spacing unit s: the margin_verysmall dimension passed through the SDK's
                    // getPixelFromDp conversion.
                    int space = JitSDK.getInstance(getActivity()).getPixelFromDp(JitMyContentsGridFragment.this.getActivity().getResources().getDimension(R.dimen.margin_verysmall));

                    // For the full-width tile, position % 1 is always 0 and the divisor is 1, so
                    // left and right both equal s. With position 4 or 6, the top test fails, so it
                    // gets only a bottom offset.
                    if ((position == 6 && (!JitSDK.getInstance(getActivity()).getIsStandalone())) || (position == 4 && (JitSDK.getInstance(getActivity()).getIsStandalone()))) {
                        outRect.left = space - (position % 1) * space / 1;
                        outRect.right = (position % 1 + 1) * space / 1;
                        if (position < 1) {
                            outRect.top = space;
                        }
                        outRect.bottom = space;
                    } else if (position >= 0) {
                        // Two-column split with s = 10: column 0 gets left 10 and right 5, column
                        // 1 gets left 5 and right 10. The middle gap is 5 + 5 = 10, matching the
                        // outer edges. With s = 5, integer division gives 5/2 and 3/5.
                        outRect.left = space - (position % 2) * space / 2;
                        outRect.right = (position % 2 + 1) * space / 2;
                        // Only the first row (positions 0 and 1) gets a top offset. Gaps between
                        // later rows come from bottom offsets alone.
                        if (position < 2) {
                            outRect.top = space;
                        }
                        outRect.bottom = space;
                    } else {
                        outRect.left = 0;
                        outRect.right = 0;
                        outRect.top = 0;
                        outRect.bottom = 0;
                    }
                }
            });
        }
        // The tiles are rebuilt on every view creation. Clearing first keeps them from being
        // appended twice, because list is a field that survives between views.
        list.clear();
        HashMap<String, String> hashAudio = new HashMap<>();
        // Titles come from string resources in upper case. image holds a resource-style name
        // string for the adapter, and type is the key the click handler dispatches on.
        hashAudio.put("title", JitMyContentsGridFragment.this.getActivity().getResources().getString(R.string.FileAudio).toUpperCase());
        hashAudio.put("type", "audio");
        hashAudio.put("image", "home_audio");
        hashAudio.put("enabled", "true");
        list.add(hashAudio);
        HashMap<String, String> hashVideo = new HashMap<>();
        hashVideo.put("title", JitMyContentsGridFragment.this.getActivity().getResources().getString(R.string.FileVideo).toUpperCase());
        hashVideo.put("type", "video");
        hashVideo.put("image", "home_video");
        hashVideo.put("enabled", "true");
        list.add(hashVideo);
        HashMap<String, String> hashImage = new HashMap<>();
        hashImage.put("title", JitMyContentsGridFragment.this.getActivity().getResources().getString(R.string.FileImage).toUpperCase());
        hashImage.put("type", "image");
        hashImage.put("image", "home_image");
        hashImage.put("enabled", "true");
        list.add(hashImage);
        HashMap<String, String> hashBuku = new HashMap<>();
        hashBuku.put("title", JitMyContentsGridFragment.this.getActivity().getResources().getString(R.string.FileBook).toUpperCase());
        hashBuku.put("type", "book");
        hashBuku.put("image", "home_book");
        hashBuku.put("enabled", "true");
        list.add(hashBuku);


        // The ticketo and app tiles are added only outside standalone mode. This decides the tile
        // count that the span lookup and the decoration rely on.
        if (!JitSDK.getInstance(getActivity()).getIsStandalone()) {

            HashMap<String, String> hashCoupons = new HashMap<>();
            hashCoupons.put("title", JitMyContentsGridFragment.this.getActivity().getResources().getString(R.string.FileTicketos).toUpperCase());
            hashCoupons.put("type", "ticketo");
            hashCoupons.put("image", "home_ticketo");
            hashCoupons.put("enabled", "true");
            list.add(hashCoupons);
            HashMap<String, String> hashApp = new HashMap<>();
            hashApp.put("title", JitMyContentsGridFragment.this.getActivity().getResources().getString(R.string.FileApp).toUpperCase());
            hashApp.put("type", "app");
            hashApp.put("image", "home_app");
            hashApp.put("enabled", "true");
            list.add(hashApp);
        }

        // The allapp tile is always added last, which is why its position is 6 or 4 in the layout
        // code.
        HashMap<String, String> hashAppAll = new HashMap<>();
        hashAppAll.put("title", JitMyContentsGridFragment.this.getActivity().getResources().getString(R.string.MyContentsTitle).toUpperCase());
        hashAppAll.put("type", "allapp");
        hashAppAll.put("image", "home_contenuti");
        hashAppAll.put("enabled", "true");
        list.add(hashAppAll);

        // Hands the rebuilt descriptors to the adapter, which was created with this same list
        // instance.
        adapter.setList(list);

        // The analytics event fires on every view creation, including each return to this screen
        // from the back stack.
        JitSDK.getInstance(getActivity()).trackAnalytics("mieicontenuti");

        // Fetches until a load has produced content. Otherwise it just reveals the kept grid and
        // hides the status view.
        if (loaded == false) {
            refreshAction();
        } else {
            netLoading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    public void refreshAction() {

        // Shows the loading state and hides the grid before any source is tried, so a failure path
        // leaves the grid hidden.
        netLoading.setVisibility(View.VISIBLE);
        netLoading.showLoading(getString(R.string.Loading));

        content.setVisibility(View.GONE);

        // Connectivity defaults to true when the SDK has no network receiver. In that case the
        // cache is never read and the network is always used.
        boolean connected = true;
        if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null) {
            connected = JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected();
        }

        Storage storage = new Storage(getActivity());

        // The cache file sits in the app's internal files directory. The success callback below
        // writes to it and the offline branch reads it.
        final String filePath = storage.getInternalFilesDirectory() + File.separator + "MyContentsJSON.json";

        // The cache is used only when the device is offline and the file exists. Online, the
        // network is always asked, even when a cache is present.
        if (storage.isFileExist(filePath) && !connected) {
            try {
                String jsonori = storage.readTextFile(filePath);
                if (jsonori != null) {
                    Gson gson = new Gson();
                    // Parsing into Object values makes Gson return nested objects as LinkedTreeMap
                    // and every JSON number as Double. parseContent and parseApp cast with those
                    // exact types.
                    HashMap<String, Object> json = gson.fromJson(jsonori, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    if (json != null) {
                        // The cache must hold a Result object with Tags, AppsFromNotification and
                        // Ticketos keys. If any is missing, execution falls through to the network
                        // request below, even though the device is offline.
                        if (json.containsKey("Result") &&
                                json.get("Result") != null &&
                                (((Map<String, Object>) json.get("Result")).containsKey("Tags")) &&
                                (((Map<String, Object>) json.get("Result")).containsKey("AppsFromNotification")) &&
                                ((Map<String, Object>) json.get("Result")).containsKey("Ticketos")) {

                            List<Map<String, Object>> listTag = (List<Map<String, Object>>) ((Map<String, Object>) json.get("Result")).get("Tags");
                            List<Map<String, Object>> listApp = (List<Map<String, Object>>) ((Map<String, Object>) json.get("Result")).get("AppsFromNotification");
                            List<Map<String, Object>> listTick = (List<Map<String, Object>>) ((Map<String, Object>) json.get("Result")).get("Ticketos");
                            parseContent(listTag, listApp, listTick);

                            // At least one item in any of the six lists counts as content.
                            // Otherwise the empty message is shown and loaded stays false.
                            if (listAudio.size() > 0 ||
                                    listVideo.size() > 0 ||
                                    listImages.size() > 0 ||
                                    listTexts.size() > 0 ||
                                    listTichetos.size() > 0 ||
                                    listApps.size() > 0) {

                                content.setVisibility(View.VISIBLE);
                                netLoading.setVisibility(View.GONE);

                                loaded = true;
                            } else {
                                netLoading.showEmpty(JitMyContentsGridFragment.this.getString(R.string.MyContentsEmpty));
                            }
                            // A structurally valid cache ends the refresh here, without a network
                            // request.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // A read or parse error is only logged. Execution continues into the network
                // request below.
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // The network call is wrapped in a Runnable and run on AsyncTask's default serial
        // background executor, keeping the request off the UI thread.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Requests the user's properties with the SDK's current user JWT. Results arrive
                // through the two listener methods below.
                JitSDK.getInstance(getActivity()).GetProperties(JitSDK.getInstance(getActivity()).getUserJwt(),
                        new ApiListenerDic() {
                            @Override
                            public void OnSuccess(final ApiResponseDic result) {
                                // Results hop back to the UI thread before touching views. They
                                // are dropped when the fragment is no longer attached and
                                // getActivity returns null.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Constants.DEBUG)
                                                Log.d(TAG, "GetProperties SUCCESS");

                                            // This is the same structure check as the cache path.
                                            // A success response without it shows the empty
                                            // message, and the cache file is not written.
                                            if ((result.Result != null) &&
                                                    result.Result.containsKey("Result") &&
                                                    (result.Result.get("Result") != null) &&
                                                    (((Map<String, Object>) result.Result.get("Result")).containsKey("Tags")) &&
                                                    (((Map<String, Object>) result.Result.get("Result")).containsKey("AppsFromNotification")) &&
                                                    ((Map<String, Object>) result.Result.get("Result")).containsKey("Ticketos")) {

                                                List<Map<String, Object>> listTag = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("Tags");
                                                List<Map<String, Object>> listApp = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("AppsFromNotification");
                                                List<Map<String, Object>> listTick = (List<Map<String, Object>>) ((Map<String, Object>) result.Result.get("Result")).get("Ticketos");
                                                parseContent(listTag, listApp, listTick);

                                                if (listAudio.size() > 0 ||
                                                        listVideo.size() > 0 ||
                                                        listImages.size() > 0 ||
                                                        listTexts.size() > 0 ||
                                                        listTichetos.size() > 0 ||
                                                        listApps.size() > 0) {

                                                    content.setVisibility(View.VISIBLE);
                                                    netLoading.setVisibility(View.GONE);

                                                    loaded = true;
                                                } else {
                                                    netLoading.showEmpty(JitMyContentsGridFragment.this.getString(R.string.MyContentsEmpty));
                                                }
                                                // The whole response map is saved as JSON after any
                                                // structurally valid response, even one whose lists
                                                // come out empty. The next offline refresh reads
                                                // this file.
                                                storage.createFile(filePath, new JSONObject(result.Result).toString());
                                            } else {
                                                netLoading.showEmpty(JitMyContentsGridFragment.this.getString(R.string.MyContentsEmpty));
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void OnFailure(final ApiResponseDic response) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Constants.DEBUG)
                                                Log.d(TAG, "GetProperties ERROR");
                                            // Failure shows the error state, whose retry button
                                            // calls refreshAction again.
                                            netLoading.showError(JitMyContentsGridFragment.this.getString(R.string.ErrorGeneral));
                                        }
                                    });
                                }
                            }
                        }
                );
            }
        };

        AsyncTask.execute(run);
    }

    /**
     * Merges three sources into the field lists: tag entries and notification apps go through
     * parseApp, and coupons become ticketo Content. Results are appended to the lists the
     * constructor created, and this method empties none of them.
     */
    private void parseContent(List<Map<String, Object>> listTag, List<Map<String, Object>> listApp, List<Map<String, Object>> listTick) {

        if (Constants.DEBUG)
            Log.d(TAG, "GetProperties parseContent");

        if (listTag != null) {
            if (Constants.DEBUG)
                Log.d(TAG, "GetProperties parseContent tags size: " + listTag.size());
            // Tag entries already have the TagId and Apps shape that parseApp expects, so they
            // pass through unchanged.
            for (int count = 0; count < listTag.size(); count++) {
                Map<String, Object> cleancontent = listTag.get(count);
                parseApp(cleancontent);
            }
        }

        if (listApp != null) {
            if (Constants.DEBUG)
                Log.d(TAG, "GetProperties parseContent noti size: " + listApp.size());
            for (int count = 0; count < listApp.size(); count++) {
                Map<String, Object> app = listApp.get(count);
                // A notification app arrives bare, so it is wrapped into the same shape. TagId is
                // stored as a double 0 so parseApp's Double cast succeeds, and Apps becomes a
                // one-element list holding the app.
                HashMap<String, Object> cleancontent = new HashMap<>();
                cleancontent.put("TagId", (double) 0);
                List<Map<String, Object>> apps = new ArrayList<>();
                apps.add(app);
                cleancontent.put("Apps", apps);
                parseApp(cleancontent);
            }
        }

        if (listTick != null) {
            if (Constants.DEBUG)
                Log.d(TAG, "GetProperties parseContent tick size: " + listTick.size());
            for (int count = 0; count < listTick.size(); count++) {
                Map<String, Object> cleancontent = listTick.get(count);
                // A coupon needs non-null text and couponid; entries missing either are skipped.
                if (cleancontent.containsKey("text") &&
                        cleancontent.get("text") != null &&
                        cleancontent.containsKey("couponid") &&
                        cleancontent.get("couponid") != null) {
                    String text = cleancontent.get("text").toString();
                    // couponid arrives as a Double and is truncated to int, so 42.0 becomes 42 and
                    // 42.7 also becomes 42. The number is appended to a fixed endpoint path and
                    // also used as the Content Id and as the Filename "42".
                    int coupon = (int) ((double) cleancontent.get("couponid"));
                    String urlCoupon = "https://coupons.example/api/ticketo/getcoupon/" + coupon;
                    Content tichetos = new Content(Content.ContentType.ticketo, urlCoupon, text);
                    tichetos.Id = coupon;
                    tichetos.Filename = "" + coupon;
                    listTichetos.add(tichetos);
                }
            }
        }
    }

    /**
     * Handles one entry: drops it if its app has expired, records the entry in listApps once per
     * AppId, and sorts its visible files into the four media lists by Content type.
     */
    private void parseApp(Map<String, Object> item) {

        final DateTime today = new DateTime();

        try {

            int TagId = 0;
            if (item.containsKey("TagId") && (item.get("TagId") != null)) {
                // TagId defaults to 0 and, when present, is read through a Double cast, matching
                // Gson's number type.
                TagId = ((Double) item.get("TagId")).intValue();
            }

            List<Map<String, Object>> apps = null;
            apps = (List<Map<String, Object>>) item.get("Apps");
            Map<String, Object> app = null;
            // Only the first element of Apps is used. A null or empty Apps list makes the whole
            // entry a no-op.
            if (apps != null && apps.size() > 0) {
                app = apps.get(0);
                if (app != null) {

                    if (app.containsKey("VisibleUntil") &&
                            app.get("VisibleUntil") != null) {

                        try {
                            // VisibleUntil is parsed by Joda's DateTime from its string form. A
                            // past date drops the whole entry, including its files. An unparseable
                            // value is only logged, and the entry is kept.
                            if (new DateTime(app.get("VisibleUntil").toString()).isBeforeNow()) {
                                return;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    int AppId = 0;
                    if (app.containsKey("AppId") && (app.get("AppId") != null)) {
                        // AppId defaults to 0, so every app lacking one shares that id and is
                        // deduplicated together.
                        AppId = ((Double) app.get("AppId")).intValue();
                    }

                    boolean esiste = false;
                    // Scans the stored entries, comparing against each one's first app. The int
                    // AppId is widened to double, so 12 equals 12.0.
                    for (int riga = 0; riga < listApps.size(); riga++) {
                        Map<String, Object> cleancontent = listApps.get(riga);
                        if (cleancontent != null) {
                            List<Map<String, Object>> appsTmp = (List<Map<String, Object>>) cleancontent.get("Apps");
                            if (appsTmp != null) {
                                if (appsTmp.size() > 0) {
                                    Map<String, Object> appTmp = appsTmp.get(0);
                                    if (appTmp != null) {
                                        if (appTmp.containsKey("AppId") &&
                                                appTmp.get("AppId") != null) {
                                            double myAppId = ((Double) appTmp.get("AppId")).doubleValue();
                                            if (AppId == myAppId) {
                                                esiste = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only the first entry seen for an AppId is stored. A later duplicate is not
                    // added, but its files are still parsed below.
                    if (!esiste) {
                        listApps.add(item);
                    }

                    if (app.containsKey("Files") &&
                            app.get("Files") != null) {
                        List<Map<String, Object>> files = (List<Map<String, Object>>) app.get("Files");

                        for (int riga = 0; riga < files.size(); riga++) {
                            try {
                                // Non-map elements are skipped. Map elements are cast to
                                // LinkedTreeMap, Gson's map class. A map of another class fails
                                // the cast and is skipped by the catch below.
                                if (files.get(riga) instanceof Map) {
                                    LinkedTreeMap file = (LinkedTreeMap) files.get(riga);
                                    Content cleanuncontent = new Content(file, TagId, AppId);

                                    // Files whose Content has no Title are dropped.
                                    if (cleanuncontent.Title != null) {

                                        // Files are kept only inside their visibility window. A
                                        // from date still ahead, or a till date already passed,
                                        // skips the file.
                                        if (cleanuncontent.visibleFromDate != null && cleanuncontent.visibleFromDate.isAfterNow()) {
                                            continue;
                                        }

                                        if (cleanuncontent.visibleTillDate != null && cleanuncontent.visibleTillDate.isBeforeNow()) {
                                            continue;
                                        }

                                        // Content is routed by type into the four media lists. Any
                                        // other type is not stored here.
                                        if (cleanuncontent.Type == Content.ContentType.audio) {
                                            listAudio.add(cleanuncontent);
                                        } else if (cleanuncontent.Type == Content.ContentType.video) {
                                            listVideo.add(cleanuncontent);
                                        } else if (cleanuncontent.Type == Content.ContentType.image) {
                                            listImages.add(cleanuncontent);
                                        } else if (cleanuncontent.Type == Content.ContentType.book) {
                                            listTexts.add(cleanuncontent);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // The per-file catch lets the remaining files of the same app be
                                // parsed.
                                if (Constants.DEBUG)
                                    Log.e(TAG, e.getLocalizedMessage());
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The outer catch abandons the rest of this entry only. Anything already added to the
            // lists stays.
            if (Constants.DEBUG)
                Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Pops the current screen when a controller is set. Any exception from pop is ignored.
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

}
