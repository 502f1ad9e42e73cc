/*
 * Shows a two-column grid of content sections and fills it either from the list passed in its
 * arguments or from the signed-in user's properties. Each section is a map whose "Apps" list's
 * first entry identifies it by "AppId". When the fragment loads by itself, refreshAction signs in
 * with whichever credentials the arguments carry and then calls refreshApps. refreshApps reads a
 * cached JSON file when offline or calls GetProperties, merges the results into listApps through
 * parseContent and parseApp, and caches the response. fixShown then flags each section as new or
 * already seen from a saved list of shown ids. listApps is the one list shared with the adapter,
 * and every change to it happens on the UI thread.
 */
package com.peldavel.jitsdk.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.adapter.MyContentsAppAdapter;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.FragNavController;
import com.peldavel.jitsdk.helper.NetworkLoading;
import com.snatik.storage.Storage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Sections are tiles in a RecyclerView. Tapping a tile pushes a JitContentFragment for that
 * section, and the logo and back buttons both leave through logoAction.
 */
public class JitMyContentsAppFragment extends Fragment {
    /**
     * Single-method callback contract for a host that receives fragments to push; navigation
     * inside this class goes through the FragNavController field instead.
     */
    public interface FragmentNavigation {
        public void pushFragment(Fragment fragment);
    }

    private final static String TAG = "JitMyContentsAppFragment";

    /**
     * Taken from the JitSDK singleton in onCreate and left null when the SDK has none, so each use
     * outside logoAction assumes the host set one up.
     */
    private FragNavController mFragmentNavigation;

    /**
     * When true the fragment fetches its own list on first view, opens the newest unseen section,
     * and leaves through the activity's back press instead of popping the navigation stack.
     */
    private boolean toContenuti = false;
    /**
     * Kept across view recreation so the inflated tree, its listeners and the grid setup are built
     * only once per fragment instance.
     */
    private View rootView;
    private NetworkLoading networkLoading;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private MyContentsAppAdapter adapter;

    /**
     * Backing list handed to the adapter. Entries are section maps with "TagId" and "Apps";
     * parseApp appends to it and fixShown adds a boolean "new" key to each entry.
     */
    private ArrayList<Map<String, Object>> listApps = new ArrayList<>();
    /**
     * Credential and context values read from the arguments; which ones are non-null decides the
     * sign-in route taken in refreshAction.
     */
    private String companyId;
    private String webticUser;
    private String webticPassword;
    private String webticFacebook;
    private String webticGoogle;
    private String userNotification;
    private Location coordinate;

    /**
     * Set once a non-empty list has been shown, so a later onCreateView with toContenuti redraws
     * from listApps instead of fetching again.
     */
    private boolean loaded = false;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The list is stored under "apps" as a Serializable. The cast throws ClassCastException if the
     * given List implementation does not implement Serializable (ArrayList does).
     */
    public static JitMyContentsAppFragment newInstance(List<Map<String, Object>> listAppsContents) {
        JitMyContentsAppFragment fragment = new JitMyContentsAppFragment();
        Bundle args = new Bundle();
        args.putSerializable("apps", (Serializable) listAppsContents);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per fragment instance; later changes to the SDK's controller are not picked
        // up.
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null)
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Hides any options menu from this screen and locks the activity to portrait while it is
        // shown.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflate only on the first call; later calls return the same view tree, so the setup
        // below that checks adapter == null is also skipped.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_mycontents_app, container, false);

        // Arguments can be replaced with null by refreshApps after a notification is handled, in
        // which case all fields keep their current values.
        if (getArguments() != null) {
            companyId = getArguments().getString("companyId");
            webticUser = getArguments().getString("webticUser");
            webticPassword = getArguments().getString("webticPassword");
            webticGoogle = getArguments().getString("webticGoogle");
            webticFacebook = getArguments().getString("webticFacebook");
            userNotification = getArguments().getString("userNotification");
            coordinate = getArguments().getParcelable("coordinate");

            // Missing key defaults to false, so the fragment only shows what it was given.
            toContenuti = getArguments().getBoolean("toContenuti", false);
            // A present "apps" key with a null value closes the screen before any view is wired
            // up, whereas an absent key leaves listApps as it is.
            if (getArguments().containsKey("apps")) {
                List apps = (List) getArguments().getSerializable("apps");
                if (apps != null) {
                    // Cleared and refilled in place rather than reassigned, because the adapter
                    // holds this same list instance.
                    listApps.clear();
                    listApps.addAll(apps);
                } else {
                    if (mFragmentNavigation != null)
                        mFragmentNavigation.pop();
                    return rootView;
                }
            }
        }

        networkLoading = rootView.findViewById(R.id.mycontentsapp_loading);

        ImageView logo = rootView.findViewById(R.id.mycontentsapp_logo);
        // Logo and back button share one exit path, so both honour the toContenuti choice between
        // back press and pop.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        ImageButton back = rootView.findViewById(R.id.mycontentsapp_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoAction();
            }
        });

        // Null only on the first view of this fragment instance, which matches the first inflation
        // of rootView, so the adapter, click handler, layout manager and decoration are attached
        // once.
        if (adapter == null) {
            adapter = new MyContentsAppAdapter(getActivity(), listApps);
            adapter.setGridActionClickListener(new MyContentsAppAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View tile) {
                    // The tapped view is mapped back to its adapter position to find the section
                    // map behind it.
                    int tilePosition = recyclerView.getChildAdapterPosition(tile);
                    Map<String, Object> theContent = adapter.getItem(tilePosition);

                    if (theContent != null) {
                        // Wrapped under "Result" so the content fragment gets the same shape as a
                        // GetNotificationsContent response.
                        HashMap<String, Object> wrapper = new HashMap<>();
                        wrapper.put("Result", theContent);

                        mFragmentNavigation.push(JitContentFragment.newInstance(wrapper, false, null, true, null));
                    }
                }
            });

            // Two columns, filled left to right and scrolled vertically; the item decoration below
            // assumes this column count.
            layoutManager = new GridLayoutManager(getActivity(), 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView = rootView.findViewById(R.id.mycontentsapp_recyclerview);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // A view not yet bound to an adapter position gets -1 here and zero offsets
                    // below.
                    int position = parent.getChildAdapterPosition(view);
                    int space = JitSDK.getInstance(getActivity()).getPixelFromDp(getActivity().getResources().getDimension(R.dimen.margin_verysmall));
                    if (position >= 0) {
                        // Outer edges get the full space and the middle gap is split between the
                        // two columns. With space 8, a left tile (even position) gets left 8 and
                        // right 4, and a right tile gets left 8-4=4 and right 8*2/2=8, so the
                        // middle gap is 4+4=8. With space 5, integer division gives left tile
                        // right 2 and right tile left 5-2=3, which still sums to 5.
                        outRect.left = space - (space * (position % 2) / 2);
                        outRect.right = space * (1 + (position % 2)) / 2;
                        // Only the first row (positions 0 and 1) gets a top margin; every other
                        // row is spaced by the bottom margin of the row above.
                        if (position < 2)
                            outRect.top = space;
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

        // Tracked on every view creation, including returns from the back stack.
        JitSDK.getInstance(getActivity()).trackAnalytics("mieicontenuti/app");

        // First view in self-loading mode fetches data. Otherwise the new flags are recomputed
        // against the saved shown list and the grid is redrawn from listApps.
        if (toContenuti && !loaded)
            refreshAction();
        else {
            try {
                this.fixShown();
            } catch (Exception ignored) {}
            adapter.notifyDataSetChanged();
        }

        return rootView;
    }

    /**
     * Hides the grid behind the loading view, then signs in using the first credential set
     * present, in this order: social token plus user, user plus password, or an already logged-in
     * session with a JWT. When none applies nothing is fetched and the loading view stays up.
     */
    private void refreshAction() {
        recyclerView.setVisibility(View.GONE);
        networkLoading.setVisibility(View.VISIBLE);
        networkLoading.showLoading(getActivity().getString(R.string.Loading));

        // companyId must be numeric text, because Integer.parseInt runs on the background thread
        // and throws NumberFormatException otherwise.
        if (webticFacebook != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The listener may run off the UI thread, so both outcomes hop back to it. The
                    // getActivity() check drops the result if the fragment has been detached
                    // meanwhile.
                    JitSDK.getInstance(getActivity()).SigninWebticFacebook(webticUser, webticFacebook, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse api) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshApps();
                                    }
                                });
                        }

                        @Override
                        public void OnFailure(ApiResponse api) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed sign-in closes this screen instead of showing
                                        // an error.
                                        getActivity().onBackPressed();
                                    }
                                });
                        }
                    });
                }
            });
        } else if (webticGoogle != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    JitSDK.getInstance(getActivity()).SigninWebticGoogle(webticUser, webticGoogle, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse api) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshApps();
                                    }
                                });
                        }

                        @Override
                        public void OnFailure(ApiResponse api) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().onBackPressed();
                                    }
                                });
                        }
                    });
                }
            });
        } else if (webticUser != null && webticPassword != null && companyId != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    JitSDK.getInstance(getActivity()).SigninWebtic(webticUser, webticPassword, Integer.parseInt(companyId), null, null, null, null, coordinate, true, new ApiListener() {
                        @Override
                        public void OnSuccess(ApiResponse api) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshApps();
                                    }
                                });
                        }

                        @Override
                        public void OnFailure(ApiResponse api) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().onBackPressed();
                                    }
                                });
                        }
                    });
                }
            });
        } else if (JitSDK.getInstance(getActivity()).getIsLogged() && JitSDK.getInstance(getActivity()).getUserJwt() != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshApps();
                }
            });
        }
    }

    /**
     * Runs on the UI thread. For a logged-in user it first sends any pending push token and, if a
     * notification id was passed, opens that notification's content. A logged-out user leaves the
     * screen. Either way it then loads the section list from the offline cache or from
     * GetProperties.
     */
    private void refreshApps() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (JitSDK.getInstance(getActivity()).getIsLogged()) {
                            if (JitSDK.getInstance(getActivity()).getFirebaseToken() != null) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        JitSDK.getInstance(getActivity()).UpdatePushToken(JitSDK.getInstance(getActivity()).getFirebaseToken(), JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
                                            @Override
                                            public void OnSuccess(ApiResponse api) {
                                                // The stored token is cleared only after a
                                                // successful upload, so a failed upload is retried
                                                // on a later refresh.
                                                JitSDK.getInstance(getActivity()).setFirebaseToken(null);
                                            }

                                            @Override
                                            public void OnFailure(ApiResponse api) {
                                            }
                                        });
                                    }
                                });
                            }

                            if (userNotification != null) {
                                if (Constants.DEBUG && userNotification != null)
                                    Log.d(TAG, "USERNOTIFICATION: " + userNotification);

                                // Handler() without a looper binds to the current thread, which is
                                // the UI thread here, so the 300 ms delay is measured on it before
                                // the fetch moves to a background thread.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                JitSDK.getInstance(getActivity()).GetNotificationsContent(userNotification, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                                                    @Override
                                                    public void OnSuccess(ApiResponseDic api) {
                                                        if (getActivity() != null)
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // Opens the content only when the response carries a
                                                                        // non-null "Result" entry.
                                                                        if (api.Result != null && api.Result.get("Result") != null) {
                                                                            mFragmentNavigation.push(JitContentFragment.newInstance(api.Result, true, null, false, null));
                                                                        }
                                                                        // Cleared after every attempt, successful or not.
                                                                        // Nulling the arguments also keeps a recreated view
                                                                        // from reading the same notification id again.
                                                                        userNotification = null;
                                                                        setArguments(null);
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }
                                                            });
                                                    }

                                                    @Override
                                                    public void OnFailure(ApiResponseDic api) {
                                                        userNotification = null;
                                                        setArguments(null);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, 300);
                            }
                        } else
                            logoAction();
                    } catch (Exception ignored) {
                    }

                    // Defaults to connected when the SDK has no network receiver, so in that case
                    // the cache is never read and the network is always used.
                    boolean connected = true;
                    if (JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null)
                        connected = JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected();

                    Storage storage = new Storage(getActivity());
                    // Same path that a successful GetProperties response is written to further
                    // down.
                    String filePath = storage.getInternalFilesDirectory() + File.separator + "MyContentsJSON.json";
                    // The cache is only a fallback for when the receiver reports no connection;
                    // online, the list is always fetched fresh.
                    if (storage.isFileExist(filePath) && !connected) {
                        try {
                            String jsonString = storage.readTextFile(filePath);

                            if (jsonString != null) {
                                HashMap<String, Object> json = new Gson().fromJson(jsonString, new TypeToken<HashMap<String, Object>>() {
                                }.getType());

                                if (json != null && json.containsKey("Result") && json.get("Result") != null) {
                                    // All three keys must be present. A cache missing any of them
                                    // falls through to the network call below, as does a parse
                                    // error.
                                    if (((Map) json.get("Result")).containsKey("Tags") && ((Map) json.get("Result")).containsKey("AppsFromNotification") && ((Map) json.get("Result")).containsKey("Ticketos")) {
                                        List<Map<String, Object>> tags = (List<Map<String, Object>>) ((Map) json.get("Result")).get("Tags");
                                        List<Map<String, Object>> apps = (List<Map<String, Object>>) ((Map) json.get("Result")).get("AppsFromNotification");
                                        List<Map<String, Object>> ticketos = (List<Map<String, Object>>) ((Map) json.get("Result")).get("Ticketos");

                                        parseContent(tags, apps, ticketos);

                                        if (listApps.size() > 0) {
                                            adapter.setList(listApps);
                                            recyclerView.setVisibility(View.VISIBLE);
                                            networkLoading.setVisibility(View.GONE);
                                            loaded = true;
                                        } else
                                            networkLoading.showEmpty(getString(R.string.MyContentsEmpty));

                                        // Skips the network request once the cache has been
                                        // applied, whether it produced sections or an empty
                                        // message.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Read or parse failures are logged and the code goes on to the
                            // network request.
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Fetches the user's properties with the stored JWT; the response
                            // nests the lists under Result.Result.
                            JitSDK.getInstance(getActivity()).GetProperties(JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                                @Override
                                public void OnSuccess(ApiResponseDic api) {
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (Constants.DEBUG) Log.d(TAG, "GetProperties SUCCESS");

                                                if (api.Result != null && api.Result.containsKey("Result") && api.Result.get("Result") != null) {
                                                    if (((Map) api.Result.get("Result")).containsKey("Tags") && ((Map) api.Result.get("Result")).containsKey("AppsFromNotification") && ((Map) api.Result.get("Result")).containsKey("Ticketos")) {
                                                        List<Map<String, Object>> tags = (List<Map<String, Object>>) ((Map) api.Result.get("Result")).get("Tags");
                                                        List<Map<String, Object>> apps = (List<Map<String, Object>>) ((Map) api.Result.get("Result")).get("AppsFromNotification");
                                                        List<Map<String, Object>> ticketos = (List<Map<String, Object>>) ((Map) api.Result.get("Result")).get("Ticketos");

                                                        parseContent(tags, apps, ticketos);

                                                        // An empty result after merging shows the empty
                                                        // message, but the response is still cached below.
                                                        if (listApps.size() > 0) {
                                                            // In self-loading mode, the sections that fixShown
                                                            // flagged "new" are collected and one of them is
                                                            // opened immediately.
                                                            if (toContenuti) {
                                                                List<Map<String, Object>> news = new ArrayList<>();
                                                                for (int k = 0; k < listApps.size(); k++) {
                                                                    // The flag is compared as text, so both a Boolean
                                                                    // true and the string "true" count.
                                                                    if (listApps.get(k) != null && listApps.get(k).get("new") != null && listApps.get(k).get("new").toString().equals("true"))
                                                                        news.add(listApps.get(k));
                                                                }
                                                                if (news.size() > 0) {
                                                                    try {
                                                                        // Orders by the first app's AppId in descending
                                                                        // order because it compares o2 against o1. For ids
                                                                        // 3.0 and 7.0, compare gives 7.0.compareTo(3.0) = 1,
                                                                        // so 7.0 comes first. Any entry without an AppId
                                                                        // compares as equal. A sort exception is ignored and
                                                                        // the unsorted first entry is opened.
                                                                        Collections.sort(news, new Comparator<Map<String, Object>>() {
                                                                            @Override
                                                                            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                                                                Double d1 = null;
                                                                                if (o1 != null && o1.containsKey("Apps")) {
                                                                                    // estraggo le app
                                                                                    List<Map<String, Object>> listapps = (List<Map<String, Object>>) o1.get("Apps");

                                                                                    // controllo che la lista sia valida
                                                                                    if (listapps != null && listapps.size() > 0) {
                                                                                        Map<String, Object> theAppAlfa = listapps.get(0);
                                                                                        if (theAppAlfa != null && theAppAlfa.containsKey("AppId") && theAppAlfa.get("AppId") != null)
                                                                                            d1 = (Double) theAppAlfa.get("AppId");
                                                                                    }
                                                                                }

                                                                                if (d1 != null && o2 != null && o2.containsKey("Apps")) {
                                                                                    // estraggo le app
                                                                                    List<Map<String, Object>> listapps = (List<Map<String, Object>>) o2.get("Apps");

                                                                                    // controllo che la lista sia valida
                                                                                    if (listapps != null && listapps.size() > 0) {
                                                                                        Map<String, Object> theAppBeta = listapps.get(0);
                                                                                        if (theAppBeta != null && theAppBeta.containsKey("AppId") && theAppBeta.get("AppId") != null)
                                                                                            return ((Double) theAppBeta.get("AppId")).compareTo(d1);
                                                                                    }
                                                                                }
                                                                                return 0;
                                                                            }
                                                                        });
                                                                    } catch (Exception ignored) {}

                                                                    HashMap<String, Object> wrapper = new HashMap<>();
                                                                    wrapper.put("Result", news.get(0));

                                                                    // Opened with the same wrapper shape the grid tap
                                                                    // uses.
                                                                    mFragmentNavigation.push(JitContentFragment.newInstance(wrapper, false, null, true, null));
                                                                }
                                                            }

                                                            // Passes the same list instance the adapter already
                                                            // holds so it refreshes after the merge.
                                                            adapter.setList(listApps);
                                                            recyclerView.setVisibility(View.VISIBLE);
                                                            networkLoading.setVisibility(View.GONE);
                                                            loaded = true;
                                                        } else
                                                            networkLoading.showEmpty(getString(R.string.MyContentsEmpty));

                                                        // The whole response map is serialised with org.json
                                                        // and overwrites the cache file read by the offline
                                                        // branch above.
                                                        storage.createFile(filePath, new JSONObject(api.Result).toString());
                                                    } else
                                                        networkLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                                } else
                                                    networkLoading.showEmpty(getString(R.string.MyContentsEmpty));
                                            }
                                        });
                                }

                                @Override
                                public void OnFailure(ApiResponseDic api) {
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (Constants.DEBUG) Log.d(TAG, "GetProperties ERROR");

                                                // A failed fetch shows an error and does not fall
                                                // back to the cache.
                                                networkLoading.showError(getString(R.string.ErrorGeneral));
                                            }
                                        });
                                }
                            });
                        }
                    });
                }
            });
    }

    /**
     * Reads ShownJSON.json as a list of Double ids and sets "new" on every section, true unless
     * its first app's AppId is in that list. A section with no AppId is always new. Without the
     * file nothing is changed and existing flags stay. Any exception stops the pass silently,
     * possibly partway through the list.
     */
    private void fixShown() {
        Storage storage = new Storage(getActivity());
        String filePath = storage.getInternalFilesDirectory() + File.separator + "ShownJSON.json";

        try {
            if (storage.isFileExist(filePath)) {
                String jsonString = storage.readTextFile(filePath);
                if (jsonString != null) {
                    ArrayList<Double> shown = new Gson().fromJson(jsonString, new TypeToken<ArrayList<Double>>() {
                    }.getType());

                    // Logs the saved ids only in debug builds.
                    if (Constants.DEBUG) android.util.Log.d(TAG, "SHOWN: found saved " + shown.size() + " - " + shown);

                    if (listApps != null) {
                        for (int k = 0; k < listApps.size(); k++) {
                            Map<String, Object> section = listApps.get(k);

                            boolean found = false;

                            if (section != null && section.containsKey("Apps")) {
                                // estraggo le app
                                List<Map<String, Object>> listapps = (List<Map<String, Object>>) section.get("Apps");

                                // controllo che la lista sia valida
                                if (listapps != null && listapps.size() > 0) {
                                    Map<String, Object> theApp = listapps.get(0);
                                    if (theApp != null && theApp.containsKey("AppId") && theApp.get("AppId") != null) {
                                        Double appId = (Double) theApp.get("AppId");

                                        for (int i = 0; i < shown.size(); i++) {
                                            // Double.equals compares exact values, so 5.0 matches
                                            // 5.0 but an id saved as a different number does not.
                                            if (shown.get(i).equals(appId)) {
                                                found = true;
                                               break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (!found)
                                listApps.get(k).put("new", true);
                            else
                                listApps.get(k).put("new", false);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Merges tag sections, then notification apps, into listApps without clearing it, so a
     * repeated call only adds sections whose AppId is not there yet. It finally recomputes the new
     * flags.
     */
    private void parseContent(List<Map<String, Object>> tags, List<Map<String, Object>> appsFromNotification,
                              List<Map<String, Object>> ticketos) {
        if (tags != null) {
            for (int tag = 0; tag < tags.size(); tag++) {
                parseApp(tags.get(tag));
            }
        }

        if (appsFromNotification != null) {
            for (int app = 0; app < appsFromNotification.size(); app++) {
                Map<String, Object> theApp = appsFromNotification.get(app);

                // Each notification app is wrapped into a section of the same shape as a tag:
                // TagId 0.0 and an "Apps" list holding just that app.
                Map<String, Object> theAppFixed = new HashMap<>();
                // Stored as a Double because parseApp casts TagId to Double.
                theAppFixed.put("TagId", 0.0);
                List<Map<String, Object>> apps = new ArrayList<>();
                apps.add(theApp);
                theAppFixed.put("Apps", apps);

                parseApp(theAppFixed);
            }
        }

        // sistemo ciò che ho visualizzato
        try {
            // Run after merging so sections added just now also get a "new" flag.
            this.fixShown();
        } catch (Exception ignored) {}
    }

    /**
     * Appends the given section to listApps unless its first app has expired or a section with the
     * same first AppId is already there. Anything not shaped as expected, such as a missing "Apps"
     * list, is dropped without being added.
     */
    private void parseApp(Map<String, Object> theapp) {
        DateTime datetime = new DateTime();

        try {
            int tagId = 0;
            if (theapp.containsKey("TagId") && theapp.get("TagId") != null)
                tagId = ((Double) theapp.get("TagId")).intValue();

            List<Map<String, Object>> listapps = (List<Map<String, Object>>) theapp.get("Apps");
            // controllo che la lista sia valida
            if (listapps != null && listapps.size() > 0) {
                // controllo che l'elemento sia valido
                Map<String, Object> theAppMap = listapps.get(0);
                if (theAppMap != null) {
                    // recupero la data di visibilità dell'app interna
                    if (theAppMap.containsKey("VisibleUntil") && theAppMap.get("VisibleUntil") != null) {
                        try {
                            // Joda parses the string as an ISO date-time. A value that cannot be
                            // parsed is logged and the section is kept as if it had no end date.
                            if (new DateTime(theAppMap.get("VisibleUntil").toString()).isBeforeNow())
                                // se la data di visibilità finale è già passata ignoro il contenuto
                                return;
                        } catch (Exception e) {
                            if (Constants.DEBUG) Log.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    // AppId is truncated to int and compared with the stored double. For example
                    // 12.0 becomes 12 and matches a stored 12.0. A section without AppId counts as
                    // 0.
                    int appId = 0;
                    if (theAppMap.containsKey("AppId") && theAppMap.get("AppId") != null)
                        appId = ((Double) theAppMap.get("AppId")).intValue();

                    boolean found = false;
                    for (int k = 0; k < listApps.size(); k++) {
                        Map<String, Object> section = listApps.get(k);

                        // Existing sections without an "Apps" list or without an AppId are never
                        // treated as matches.
                        if (section != null && section.containsKey("Apps")) {
                            // estraggo le app
                            List<Map<String, Object>> listposApps = (List<Map<String, Object>>) section.get("Apps");

                            // controllo che la lista sia valida
                            if (listposApps != null && listposApps.size() > 0) {
                                // controllo che l'elemento sia valido
                                Map<String, Object> theAppMapPos = listposApps.get(0);
                                if (theAppMapPos != null) {
                                    if (theAppMapPos.containsKey("AppId") && theAppMapPos.get("AppId") != null) {
                                        double appIdPos = ((Double) theAppMapPos.get("AppId")).doubleValue();

                                        if (appId == appIdPos) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The original map is added, not a copy, so later "new" flags are written into
                    // the caller's data.
                    if (!found)
                        listApps.add(theapp);
                }
            }
        } catch (Exception e) {
            // Errors such as a non-Double TagId or AppId drop this section, and they are logged
            // only in debug builds.
            if (Constants.DEBUG) Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Self-loading mode leaves through the activity's back press, which respects whatever handles
     * back there. Otherwise it pops the navigation controller when one was found. Exceptions
     * during navigation are ignored.
     */
    public void logoAction() {
        if (Constants.DEBUG)
            Log.d(TAG, "toContenuti: " + toContenuti);

        try {
            if (toContenuti) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            } else {
                if (mFragmentNavigation != null)
                    mFragmentNavigation.pop();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
