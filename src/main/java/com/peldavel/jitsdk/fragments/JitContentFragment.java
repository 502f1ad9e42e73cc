/*
 * Shows the files of one content app as a list and opens each by type: videos in a separate player
 * activity, audio in an in-place player inside a sliding panel, books as cached files in a
 * document viewer, and images or ticketo items in a full-screen gallery. onCreateView reads the
 * arguments, wires the panel controls and adapter listeners, and then takes one of three paths: it
 * fetches app content for a push barcode, shows a passed list of the user's own contents, or
 * parses the passed server map in parseContent. parseContent fills list, listAudio and listImages
 * and installs a cover header and a footer banner. Download state comes from a Fetch instance:
 * getDownloads attaches existing downloads to rows by file name, and fetchListener, registered
 * between onResume and onPause, keeps rows in step. The MediaPlayer, both seek bars and mRunnable
 * share playback state; selectRow prepares a track, and onPrepared starts it.
 */
package com.peldavel.jitsdk.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdf.viewer.DocumentActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldavel.jitsdk.ApiListener;
import com.peldavel.jitsdk.ApiListenerDic;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.R;
import com.peldavel.jitsdk.VideoplayerActivity;
import com.peldavel.jitsdk.adapter.ContentAdapter;
import com.peldavel.jitsdk.helper.ApiResponse;
import com.peldavel.jitsdk.helper.ApiResponseDic;
import com.peldavel.jitsdk.helper.AspectRatioImageView;
import com.peldavel.jitsdk.helper.Constants;
import com.peldavel.jitsdk.helper.Content;
import com.peldavel.jitsdk.helper.FragNavController;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.snatik.storage.Storage;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

/**
 * Implements the MediaPlayer callbacks itself, so this fragment receives the prepare, buffering
 * and completion events of the single player it creates in selectRow.
 */
public class JitContentFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {
    private final static String TAG = JitContentFragment.class.getSimpleName();
    /**
     * Kept across view re-creations: onCreateView inflates only when this is null, so a fragment
     * coming back from the back stack reuses the same view tree, and the widgets found in it are
     * looked up again.
     */
    private View rootView = null;

    /**
     * True when opened from a push; parseContent then expects Result to be a list whose first
     * element is the app, instead of a map holding an Apps list.
     */
    private boolean isNotification = false;
    /**
     * True when showing the user's own contents passed as listContent; when no result map is given
     * as well, onCreateView skips parseContent and installs a header with its cover image hidden.
     */
    private boolean isMyContents = false;
    /**
     * Server response from the arguments; its Result entry is read by parseContent and by the
     * footer banner click, which both handle its map and list shapes.
     */
    private HashMap<String, Object> result = null;
    /**
     * Used together with isNotification to fetch the app content through GetAppContent before
     * parsing.
     */
    private String barcode = null;

    /**
     * Created once and reused across view re-creations; it is built on list itself, so changes to
     * list show after a notify call.
     */
    private ContentAdapter contentAdapter = null;
    /**
     * Every row shown, in adapter order; getDownloads and fetchListener store download state on
     * its items.
     */
    private List<Content> list = new ArrayList<>();

    /**
     * Audio items in playback order; next and previous step through this list, matching the
     * current track by Url.
     */
    private List<Content> listAudio = new ArrayList<>();

    /**
     * Images handed to the full-screen viewer, which opens at the index of the tapped item in this
     * list.
     */
    private List<Content> listImages = new ArrayList<>();

    private MediaPlayer mediaPlayer;

    /**
     * Tag id passed into each Content that parseContent builds; it is reset to 0 for push content
     * and otherwise taken from Result.TagId when that is present.
     */
    private int tagId = 0;

    /**
     * App id of the first app entry, truncated from the Double held in the response map; it is
     * also passed into each Content.
     */
    private int appId = 0;

    private SlidingUpPanelLayout slidingPanel;
    private ConstraintLayout panelSmall;
    private ConstraintLayout panelLarge;
    private TextView artistSmall, artistLarge;
    private TextView titleSmall, titleLarge;
    private TextView seekCurSmall, seekCurLarge;
    private TextView seekTotSmall, seekTotLarge;
    private SeekBar seekSmall, seekLarge;
    private ImageButton playSmall, playLarge;
    private CircularProgressIndicator progressSmall, progressLarge;
    private ImageButton nextSmall, nextLarge;
    private ImageButton prevSmall, prevLarge;
    private ImageButton closeLarge;

    /**
     * Previous and current panel states recorded by onPanelStateChanged; onPanelSlide reads them
     * to decide when to crossfade the small and large panels.
     */
    private SlidingUpPanelLayout.PanelState oldState;
    private SlidingUpPanelLayout.PanelState curState;

    /**
     * Posts mRunnable so that the seek bars refresh while audio plays.
     */
    private Handler mHandler = new Handler();

    private ConstraintLayout seekLargeView;
    private ConstraintLayout seekSmallView;
    private ConstraintLayout seekVolumeView;
    private SeekBar seekVolume;

    /**
     * Taken from the JitSDK singleton in onCreate and may stay null; every pop in onCreateView
     * checks for null first, and logoAction swallows the failure.
     */
    private FragNavController mFragmentNavigation;

    /**
     * Footer banner: its image comes from AdvFilename, a click opens the app's CallToAction, and
     * its bottom margin follows the audio panel's visibility.
     */
    private SimpleDraweeView footerAdv;

    private RecyclerView recyclerView;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Packs the values that onCreateView reads back. A null content, barcode or list is left out,
     * so the containsKey checks there treat it as absent. listContent must be Serializable at
     * runtime, as an ArrayList is; otherwise the cast throws ClassCastException.
     */
    public static JitContentFragment newInstance(HashMap<String, Object> content, boolean isPush, String barcode, boolean isMyContent, List<Content> listContent) {
        JitContentFragment f = new JitContentFragment();
        Bundle args = new Bundle();
        if (content != null)
            args.putSerializable("content", content);
        args.putBoolean("isPush", isPush);
        if (barcode != null)
            args.putString("barcode", barcode);
        args.putBoolean("isMyContents", isMyContent);
        if (listContent != null) {
            args.putSerializable("listContent", (Serializable) listContent);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Caches the navigation controller before the view is built, so that onCreateView can pop
     * straight away when there is nothing to show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (JitSDK.getInstance(getActivity()).getFragmentNavigation() != null) {
            mFragmentNavigation = JitSDK.getInstance(getActivity()).getFragmentNavigation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to portrait each time this view is created and asks the activity
        // to rebuild its options menu.
        setHasOptionsMenu(false);

        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_content, container, false);
        }

        // A Fetch instance is fetched with the SDK's shared configuration on every view creation;
        // onPause, onResume and onDestroy use this field, so they depend on onCreateView having
        // run first.
        fetch = Fetch.Impl.getInstance(JitSDK.getInstance(getActivity()).getFetchConfiguration());

        recyclerView = rootView.findViewById(R.id.content_recyclerview);

        slidingPanel = rootView.findViewById(R.id.content_sliding_layout);
        panelSmall = rootView.findViewById(R.id.audio_panel_small);
        panelLarge = rootView.findViewById(R.id.audio_panel_large);
        artistSmall = rootView.findViewById(R.id.audio_panel_small_artist);
        artistLarge = rootView.findViewById(R.id.audio_panel_large_artist);
        titleSmall = rootView.findViewById(R.id.audio_panel_small_title);
        titleLarge = rootView.findViewById(R.id.audio_panel_large_title);
        seekCurSmall = rootView.findViewById(R.id.seekBar_current);
        seekTotSmall = rootView.findViewById(R.id.seekBar_total);
        seekCurLarge = rootView.findViewById(R.id.seekBar_large_current);
        seekTotLarge = rootView.findViewById(R.id.seekBar_large_total);
        seekLarge = rootView.findViewById(R.id.seekBar_large);
        seekLargeView = rootView.findViewById(R.id.audio_panel_slide_view1);
        seekSmall = rootView.findViewById(R.id.seekBar);
        seekSmallView = rootView.findViewById(R.id.audio_panel_slide_view3);
        seekVolume = rootView.findViewById(R.id.seekBar_volume);
        seekVolumeView = rootView.findViewById(R.id.audio_panel_slide_view2);

        playSmall = rootView.findViewById(R.id.audio_panel_small_play);
        progressSmall = rootView.findViewById(R.id.audio_panel_small_progress);
        playLarge = rootView.findViewById(R.id.audio_panel_large_play);
        progressLarge = rootView.findViewById(R.id.audio_panel_large_progress);
        nextSmall = rootView.findViewById(R.id.audio_panel_small_next);
        nextLarge = rootView.findViewById(R.id.audio_panel_large_next);
        prevSmall = rootView.findViewById(R.id.audio_panel_small_prev);
        prevLarge = rootView.findViewById(R.id.audio_panel_large_prev);
        closeLarge = rootView.findViewById(R.id.audio_panel_close);

        // Play, next and previous icons are tinted with the primary color. The collapsed small
        // panel and the expanded large panel each have their own copy of these buttons, and both
        // copies call the same action method, so the two panels act alike.
        playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        playSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPlayAction();
            }
        });
        playLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPlayAction();
            }
        });

        nextSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.next_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        nextLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.next_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        nextSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioNextAction();
            }
        });
        nextLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioNextAction();
            }
        });

        prevSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.prev_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        prevLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.prev_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        prevSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPrevAction();
            }
        });
        prevLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPrevAction();
            }
        });

        // The close button on the large panel only collapses it, through closeAction; playback
        // continues.
        closeLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });

        footerAdv = rootView.findViewById(R.id.content_adv);
        footerAdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks for the app entry in either response shape: a map whose Apps list holds it
                // first, or a list whose first element is the app, as push responses have. Cast
                // failures are swallowed and leave r null, so the click does nothing.
                if (result != null && result.containsKey("Result") && result.get("Result") != null) {
                    Map r = null;
                    try {
                        if (result.get("Result") instanceof Map) {
                            if (((Map) result.get("Result")).containsKey("Apps")) {
                                List apps = (List) ((Map) result.get("Result")).get("Apps");
                                if (apps != null && apps.size() > 0)
                                    r = (Map) apps.get(0);
                            }
                        } else if (result.get("Result") instanceof List) {
                            List al = (List) result.get("Result");
                            if (al != null && al.size() > 0)
                                r = (Map) al.get(0);
                        }
                    } catch (Exception ignore) {

                    }
                    if (r != null) {
                        // Only a non-empty string that URLUtil accepts as a URL is opened, in a
                        // Custom Tab with the primary toolbar color; an empty or malformed
                        // CallToAction does nothing.
                        if (r.containsKey("CallToAction") && r.get("CallToAction") != null && !r.get("CallToAction").toString().isEmpty() && URLUtil.isValidUrl(r.get("CallToAction").toString())) {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(getActivity().getResources().getColor(R.color.jitsdk_colorPrimary));
                            builder.build().launchUrl(getActivity(), Uri.parse(r.get("CallToAction").toString()));
                        }
                    }
                }
            }
        });

        // The logo and the back button both pop this fragment through logoAction.
        ImageView logo = rootView.findViewById(R.id.content_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        ImageButton back = rootView.findViewById(R.id.content_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoAction();
            }
        });

        // Cleared on each view creation because these lists live as long as the fragment instance;
        // otherwise coming back to the fragment would append every item a second time.
        list.clear();
        listAudio.clear();
        listImages.clear();
        if (getArguments() != null) {
            if (getArguments().containsKey("content")) {
                result = (HashMap<String, Object>) getArguments().getSerializable("content");
            }
            if (getArguments().containsKey("isPush")) {
                isNotification = getArguments().getBoolean("isPush");
            }
            if (getArguments().containsKey("isMyContents")) {
                isMyContents = getArguments().getBoolean("isMyContents");
            }
            if (getArguments().containsKey("barcode")) {
                barcode = getArguments().getString("barcode");
            }
            if (getArguments().containsKey("listContent")) {
                // Own contents passed in by the caller; the entries go through de-duplication,
                // sorting and classification below before they become rows.
                List<Content> listContentSet = (List<Content>) getArguments().getSerializable("listContent");

                // The key is present but its value is null: the fragment pops and returns the bare
                // view, with no adapter set.
                if (listContentSet == null) {
                    if (mFragmentNavigation != null) {
                        mFragmentNavigation.pop();
                    }
                    return rootView;
                }

                // A HashSet drops duplicates according to Content's equals and hashCode and loses
                // the incoming order; the title sort below restores a fixed order.
                Set<Content> allContentSet = new HashSet<>();
                for (Content s : listContentSet) {
                    allContentSet.add(s);
                }

                List<Content> allContentList = new ArrayList<>();
                allContentList.addAll(allContentSet);

                // Titles are lowered and then compared ignoring case, so "apple" comes before
                // "Banana" whatever their case; a null Title would throw here.
                Collections.sort(allContentList, new Comparator<Content>() {
                    public int compare(Content result1, Content result2) {
                        return result1.Title.toLowerCase().compareToIgnoreCase(result2.Title.toLowerCase());
                    }
                });

                list.addAll(allContentList);
                // The type of the first item after sorting classifies the whole set: every item
                // goes to listAudio if that type is audio, to listImages if it is image or
                // ticketo, and to neither list otherwise.
                if (list.get(0).Type == Content.ContentType.audio) {
                    listAudio.addAll(allContentList);
                } else if (list.get(0).Type == Content.ContentType.image || list.get(0).Type == Content.ContentType.ticketo) {
                    listImages.addAll(allContentList);
                }

                // Links downloads already known to Fetch to rows by comparing the name after the
                // last slash of each download path with each row's Filename. For example, a path
                // ending in /track1.mp3 matches Filename track1.mp3, and a path with no slash is
                // compared whole. The first matching row wins, and the adapter is refreshed if it
                // already exists.
                fetch.getDownloads(new Func<List<Download>>() {
                    @Override
                    public void call(@NonNull List<Download> downloads) {
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < downloads.size(); i++) {
                                String filename = downloads.get(i).getFile().substring(downloads.get(i).getFile().lastIndexOf("/") + 1);
                                if (Constants.DEBUG)
                                    Log.d(TAG, "getDownload: " + downloads.get(i).getFile() + " - " + filename);
                                for (int i2 = 0; i2 < list.size(); i2++) {
                                    if (list.get(i2).Filename.equals(filename)) {
                                        list.get(i2).download = downloads.get(i);
                                        break;
                                    }
                                }
                            }
                            if (contentAdapter != null)
                                contentAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        // Without a result map, only the my-contents mode can go on; every other case pops back
        // and returns the view with no adapter attached.
        if (!isMyContents && result == null) {
            if (mFragmentNavigation != null) {
                mFragmentNavigation.pop();
            }
            return rootView;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Created once per fragment instance so that the selection and loading positions kept by
        // the adapter survive view re-creation; the listeners below are set again each time.
        if (contentAdapter == null) {
            contentAdapter = new ContentAdapter(getActivity(), list);
        }
        contentAdapter.setRecyclerViewActionClickListener(new ContentAdapter.OnItemActionClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the tapped row view back to its adapter position, which selectRow expects.
                int pos = recyclerView.getChildAdapterPosition(v);
                Content c = contentAdapter.getItem(pos);

                // Offline taps are ignored unless that row's download has completed; selectRow
                // repeats this check itself, because the next and previous actions call it
                // directly.
                Boolean networkAllowed = true;
                if ((JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected())) {
                    networkAllowed = false;
                }

                if (networkAllowed || (c.download != null && c.download.getStatus() == Status.COMPLETED)) {
                    selectRow(pos);
                }
            }
        });
        contentAdapter.setRecyclerViewDownloadClickListener(new ContentAdapter.OnItemActionClickListener() {
            @Override
            public void onClick(View v) {
                // The download button needs permission to write to storage. Without it, only the
                // permission request runs and the tap is otherwise dropped, so the user must tap
                // again after granting.
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    int pos = recyclerView.findContainingViewHolder(v).getAdapterPosition();
                    final Content c = contentAdapter.getItem(pos);

                    // A completed download is offered for deletion behind a confirmation dialog.
                    // Fetch then reports the deletion through fetchListener's onDeleted, which
                    // updates the row.
                    if (c.download != null && c.download.getStatus() == Status.COMPLETED) {
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment f) {
                                super.onPositiveActionClicked(f);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetch.delete(c.download.getId());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment f) {
                                super.onNegativeActionClicked(f);
                            }
                        };
                        builder.message(getString(R.string.DeleteContentSure))
                                .title(getString(R.string.Confirm))
                                .positiveAction(getString(R.string.Confirm))
                                .negativeAction(getString(R.string.Cancel));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    } else if (c.download == null || (!(c.download.getStatus() == Status.COMPLETED) && !(c.download.getStatus() == Status.DOWNLOADING) && !(c.download.getStatus() == Status.ADDED) && !(c.download.getStatus() == Status.QUEUED))) {
                        Boolean networkAllowed = true;
                        if ((JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected())) {
                            networkAllowed = false;
                        }
                        if (networkAllowed) {
                            String fileUrl = c.Url;
                            // The target is savePath plus the row's Filename, which is the name
                            // getDownloads later matches to reattach this download to the row.
                            String filePath = JitSDK.savePath + c.Filename;
                            final Request request = new Request(fileUrl, filePath);
                            request.setPriority(Priority.HIGH);
                            request.setNetworkType(NetworkType.ALL);
                            // The user's bearer token travels as a header so the server can
                            // authorize the file download.
                            request.addHeader("Authorization", "Bearer " + JitSDK.getInstance(getActivity()).getUserJwt());

                            // A successful enqueue only logs; progress reaches the row through
                            // fetchListener. An enqueue error shows a generic error dialog on the
                            // UI thread, but only while the fragment is still attached to an
                            // activity.
                            fetch.enqueue(request, new Func<Request>() {
                                @Override
                                public void call(@NonNull Request updatedRequest) {
                                    if (Constants.DEBUG)
                                        Log.d(TAG, "REQUEST ENQUEUED");
                                    //Request successfully enqueued for download.
                                }
                            }, new Func<Error>() {
                                @Override
                                public void call(@NonNull Error error) {
                                    if (Constants.DEBUG)
                                        Log.d(TAG, "REQUEST ENQUEUE ERRRR: " + error);
                                    //An error occurred enqueuing the request.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SimpleDialog.Builder builder1 = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment f) {
                                                        super.onPositiveActionClicked(f);

                                                    }

                                                    @Override
                                                    public void onNegativeActionClicked(DialogFragment f) {
                                                        super.onNegativeActionClicked(f);
                                                    }
                                                };
                                                builder1.message(getString(R.string.ErrorStrange))
                                                        .title(getString(R.string.Error))
                                                        .negativeAction(getString(R.string.Ok));
                                                DialogFragment fragment1 = DialogFragment.newInstance(builder1);
                                                fragment1.show(getFragmentManager(), null);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } else {
                    requestStoragePermission();
                }
            }
        });

        // For a push with a barcode, the app content is fetched off the main thread. Either
        // outcome continues on the UI thread with parseContent, because that inflates views. On
        // success, a promo row is added first when the response carries a non-empty PromoCode, so
        // it sits before the files.
        if (isNotification && barcode != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    JitSDK.getInstance(getActivity()).GetAppContent(barcode, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListenerDic() {
                        @Override
                        public void OnSuccess(final ApiResponseDic result) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Here result is the ApiResponseDic argument and hides the
                                        // field of the same name; the field still holds the push
                                        // content that parseContent reads.
                                        if (result.Result.containsKey("Result") && result.Result.get("Result") != null) {
                                            Map r = (Map) result.Result.get("Result");
                                            if (r.containsKey("PromoCode") && r.get("PromoCode") != null && !r.get("PromoCode").toString().isEmpty()) {
                                                list.add(new Content(Content.ContentType.promo, null, r.get("PromoCode").toString()));
                                            }
                                        }

                                        parseContent();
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
                                        parseContent();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else if (isMyContents && result == null) {
            // Own contents already fill list, so nothing is parsed: a header with its image hidden
            // keeps the same list layout, and the adapter is attached directly.
            View view = getLayoutInflater().inflate(R.layout.fragment_content_header, recyclerView, false);
            AspectRatioImageView imageView = view.findViewById(R.id.content_header_imageview);
            imageView.setVisibility(View.GONE);
            contentAdapter.setParallaxHeader(view, recyclerView);
            // The parallax scroll callback is left empty; setting it only satisfies the adapter's
            // header API.
            contentAdapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
                @Override
                public void onParallaxScroll(float percentage, float offset, View parallax) {
                }
            });
            recyclerView.setAdapter(contentAdapter);

        } else if (result != null) {
            parseContent();
        }

        // Returning true consumes any touch delivered to the container itself, so it is not passed
        // up to parent views; the seek bar inside still gets its own touches.
        seekSmallView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Acts only on user drags, through the fromUser flag, so the setProgress calls made by
        // mRunnable do not seek the player in a loop. The other bar and both time labels are kept
        // in step. Progress is in milliseconds, because mRunnable sets the maximum to the
        // duration.
        seekSmall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (mediaPlayer != null && b) {
                    mediaPlayer.seekTo(progress);
                    seekLarge.setProgress(progress);
                    seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(progress));
                    seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekLargeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Mirrors the small bar's listener so that dragging either bar seeks the player and
        // updates the other.
        seekLarge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (mediaPlayer != null && b) {
                    mediaPlayer.seekTo(progress);
                    seekSmall.setProgress(progress);
                    seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(progress));
                    seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekVolumeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        try {
            // The volume bar maps one to one onto the music stream's steps: its maximum is the
            // stream's maximum, its progress the current level, and each change is written back
            // with flags 0, so no system volume UI appears. Any failure leaves the bar
            // unconfigured.
            final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            seekVolume.setMax(max);
            seekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Exception ignore) {

        }

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Crossfades the collapsed and expanded panels as the panel moves; for example, at
                // slideOffset 0.25 the small panel has alpha 0.75 and the large one 0.25.
                if ((oldState == SlidingUpPanelLayout.PanelState.COLLAPSED) && (curState == SlidingUpPanelLayout.PanelState.DRAGGING)) {
                    panelSmall.setAlpha(1 - slideOffset);
                    panelLarge.setAlpha(slideOffset);
                } else if (((oldState == SlidingUpPanelLayout.PanelState.EXPANDED) && (curState == SlidingUpPanelLayout.PanelState.DRAGGING)) || (curState == SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    panelSmall.setAlpha(1 - slideOffset);
                    panelLarge.setAlpha(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Records the transition for onPanelSlide, then snaps the alphas to 1 or 0 once
                // the panel settles, so no half-faded state remains.
                oldState = previousState;
                curState = newState;
                try {
                    if (curState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        panelSmall.setAlpha(1);
                        panelLarge.setAlpha(0);
                    } else if (curState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        panelSmall.setAlpha(0);
                        panelLarge.setAlpha(1);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The footer banner is raised by the panel height while the panel
                                // is visible and sits at the bottom when it is hidden. The
                                // dimension, in pixels, is divided by the density to get dp and is
                                // turned back into pixels through getPixelFromDp. The list then
                                // scrolls to the selected row so that the row stays in view.
                                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) footerAdv.getLayoutParams();
                                if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                                    params.setMargins(0, 0, 0, 0);
                                } else {
                                    params.setMargins(0, 0, 0, JitSDK.getInstance(getActivity()).getPixelFromDp(getActivity().getResources().getDimension(R.dimen.audio_panel_height) / getActivity().getResources().getDisplayMetrics().density));
                                }
                                footerAdv.setLayoutParams(params);
                                recyclerView.getLayoutManager().scrollToPosition(contentAdapter.getSelectedPos());
                            }
                        });
                    }
                } catch (Exception ignore) {

                }
            }
        });
        // Tapping the faded area above an expanded panel collapses it instead of passing the tap
        // through.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // The panel starts hidden and appears only when selectRow opens an audio row.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        // Records a view of the content screen; selectRow adds one per opened item, named by
        // title.
        JitSDK.getInstance(getActivity()).trackAnalytics("content");

        return rootView;
    }

    /**
     * Lets the host redraw every row, for example after download state changed elsewhere.
     */
    public void reloadAdapter() {
        if (contentAdapter != null) {
            contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records appId in a JSON list of ids kept in internal storage, adding it only when absent.
     * Gson reads the numbers as Doubles, which is why the Double from the response is passed; for
     * example, a file holding [12.0] with appId 15.0 is rewritten as [12.0,15.0]. Nothing happens
     * while the file does not exist, and read or parse errors are swallowed.
     */
    private void fixShown(Double appId) {
        Storage storage = new Storage(getActivity());
        String fileName = "ShownJSON.json";
        String path = storage.getInternalFilesDirectory() + File.separator + fileName;

        try {
            if (storage.isFileExist(path)) {
                // READ
                String data = storage.readTextFile(path);
                if (data != null) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<Double>>() {
                    }.getType();
                    ArrayList<Double> savedJSON = gson.fromJson(data, listType);

                    if (Constants.DEBUG)
                        Log.d(TAG, "SHOWN: found saved " + savedJSON.size());

                    if (!savedJSON.contains(appId)) {
                        savedJSON.add(appId);

                        storage.createFile(path, new JSONArray(savedJSON).toString());
                    }
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Fills list, listAudio and listImages from result, installs the header and footer, then
     * attaches download state and sets the adapter. Push content has Result as a list whose first
     * element is the app; other content has Result as a map with TagId, PromoCode and an Apps
     * list. It inflates and binds views, so callers run it on the UI thread.
     */
    private void parseContent() {
        if (isNotification) {
            if (Constants.DEBUG)
                Log.d(TAG, "ISNOTIFICATION: result: " + result.get("Result"));

            if (result.containsKey("Result") && result.get("Result") != null) {
                try {
                    // Push content carries no tag, so rows built from it get tag id 0.
                    tagId = 0;
                    List al = (List) result.get("Result");
                    if (al != null && al.size() > 0) {
                        Map a = (Map) al.get(0);
                        if (a != null) {
                            if (a.containsKey("AppId") && a.get("AppId") != null) {
                                // Response numbers arrive as Double: 37.0 becomes appId 37 for the
                                // rows, while the Double itself goes to fixShown so that it
                                // matches the stored list.
                                Double appId = (Double) a.get("AppId");
                                this.appId = appId.intValue();

                                fixShown(appId);

                                // Only unread notifications are reported: the flag is compared as
                                // the string "false", and each user id is truncated from Double to
                                // int before SetNotificationOpened is called. Its outcome is only
                                // logged.
                                if (a.containsKey("IsNotificationRead") && a.get("IsNotificationRead").toString().equals("false") && a.containsKey("NotificationUserIds") && a.get("NotificationUserIds") != null) {
                                    ArrayList userIds = (ArrayList) a.get("NotificationUserIds");
                                    ArrayList<Integer> userIdsInt = new ArrayList<>();
                                    for (int i = 0; i < userIds.size(); i++) {
                                        userIdsInt.add(((Double) userIds.get(i)).intValue());
                                    }
                                    if (getActivity() != null) {
                                        JitSDK.getInstance(getActivity()).SetNotificationOpened(userIdsInt, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
                                            @Override
                                            public void OnSuccess(ApiResponse result) {
                                                if (Constants.DEBUG)
                                                    Log.d(TAG, "NotificationOpened SUCCESS");
                                            }

                                            @Override
                                            public void OnFailure(ApiResponse result) {
                                                if (Constants.DEBUG)
                                                    Log.d(TAG, "NotificationOpened ERROR");
                                            }
                                        });
                                    }
                                }
                            }
                            if (a.containsKey("Files") && a.get("Files") != null) {
                                List files = (List) a.get("Files");
                                // Files are sorted in place by their numeric Order, so 2 comes
                                // before 10, unlike in a text sort. A missing Order throws and
                                // aborts the whole parse through the outer catch.
                                Collections.sort(files, new Comparator<Object>() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        Map m1 = (Map) o1;
                                        Map m2 = (Map) o2;
                                        return Double.valueOf(Double.parseDouble(m1.get("Order").toString())).compareTo(Double.valueOf(Double.parseDouble(m2.get("Order").toString())));
                                    }
                                });
                                // Each file map becomes a Content. Entries that are not maps, or
                                // whose Title is null, are skipped, and a failing entry only logs
                                // and does not stop the loop. Images and audio are also copied to
                                // their own lists in the same order.
                                for (int i = 0; i < files.size(); i++) {
                                    try {
                                        if (files.get(i) instanceof Map) {
                                            Content c = new Content((Map) files.get(i), tagId, appId);
                                            if (c.Title != null) {
                                                list.add(c);

                                                if (c.Type == Content.ContentType.image) {
                                                    listImages.add(c);
                                                } else if (c.Type == Content.ContentType.audio) {
                                                    listAudio.add(c);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (Constants.DEBUG)
                                            Log.e(TAG, e.getLocalizedMessage());
                                    }
                                }
                            }
                            // A header is inflated on each parse, and its cover loads from
                            // CoverFilename through Fresco at full fetch and high priority.
                            // Passing the old controller lets the drawee reuse it;
                            // setParallaxHeader then places the header above the rows.
                            View view = getLayoutInflater().inflate(R.layout.fragment_content_header, recyclerView, false);
                            final AspectRatioImageView imageView = view.findViewById(R.id.content_header_imageview);
                            if (a.containsKey("CoverFilename") && !a.get("CoverFilename").toString().equals("")) {
                                ImageRequest imageCoverRequest = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse("https://contentapi.example/" + a.get("CoverFilename").toString()))
                                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                        .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                        .build();
                                PipelineDraweeControllerBuilder builder;
                                builder = Fresco.newDraweeControllerBuilder().setOldController(imageView.getController());
                                builder.setImageRequest(imageCoverRequest);
                                DraweeController controller = builder.build();
                                imageView.setController(controller);
                            }
                            contentAdapter.setParallaxHeader(view, recyclerView);
                            contentAdapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
                                @Override
                                public void onParallaxScroll(float percentage, float offset, View parallax) {
                                }
                            });

                            // In the push shape, the banner image is loaded without a listener, so
                            // the footer keeps its layout height instead of being scaled to the
                            // image.
                            if (a.containsKey("AdvFilename") && !a.get("AdvFilename").toString().equals("")) {
                                ImageRequest imageFooterRequest = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse("https://contentapi.example/" + a.get("AdvFilename").toString()))
                                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                        .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                        .build();
                                PipelineDraweeControllerBuilder builderAdv;
                                builderAdv = Fresco.newDraweeControllerBuilder().setOldController(footerAdv.getController());
                                builderAdv.setImageRequest(imageFooterRequest);
                                DraweeController controllerAdv = builderAdv.build();
                                footerAdv.setController(controllerAdv);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (Constants.DEBUG)
                        Log.e(TAG, e.getLocalizedMessage());
                }
            }
        } else if (result.containsKey("Result") && result.get("Result") != null && ((Map) result.get("Result")).containsKey("Apps")) {
            try {
                Map m = (Map) result.get("Result");

                // TagId is optional; when it is missing, tagId keeps its previous value.
                if (m.containsKey("TagId") && m.get("TagId") != null) {
                    Double tagId = (Double) m.get("TagId");
                    this.tagId = tagId.intValue();
                }

                List al = (List) m.get("Apps");
                if (al != null && al.size() > 0) {
                    Map a = (Map) al.get(0);
                    if (a != null) {
                        if (a.containsKey("AppId") && a.get("AppId") != null) {
                            Double appId = (Double) a.get("AppId");
                            this.appId = appId.intValue();

                            fixShown(appId);

                            if (a.containsKey("IsNotificationRead") && a.get("IsNotificationRead").toString().equals("false") && a.containsKey("NotificationUserIds") && a.get("NotificationUserIds") != null) {
                                ArrayList userIds = (ArrayList) a.get("NotificationUserIds");
                                ArrayList<Integer> userIdsInt = new ArrayList<>();
                                for (int i = 0; i < userIds.size(); i++) {
                                    userIdsInt.add(((Double) userIds.get(i)).intValue());
                                }
                                if (getActivity() != null) {
                                    JitSDK.getInstance(getActivity()).SetNotificationOpened(userIdsInt, JitSDK.getInstance(getActivity()).getUserJwt(), new ApiListener() {
                                        @Override
                                        public void OnSuccess(ApiResponse result) {
                                            if (Constants.DEBUG) Log.d(TAG, "NotificationOpened SUCCESS");
                                        }

                                        @Override
                                        public void OnFailure(ApiResponse result) {
                                            if (Constants.DEBUG) Log.d(TAG, "NotificationOpened ERROR");
                                        }
                                    });
                                }
                            }
                        }

                        // A non-empty PromoCode adds a promo row ahead of the files; selectRow
                        // ignores taps on that row.
                        if (m.containsKey("PromoCode") && m.get("PromoCode") != null && !m.get("PromoCode").toString().isEmpty()) {
                            list.add(new Content(Content.ContentType.promo, null, m.get("PromoCode").toString()));
                        }

                        if (a.containsKey("Files") && a.get("Files") != null) {
                            List files = (List) a.get("Files");
                            Collections.sort(files, new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    Map m1 = (Map) o1;
                                    Map m2 = (Map) o2;
                                    return Double.valueOf(Double.parseDouble(m1.get("Order").toString())).compareTo(Double.valueOf(Double.parseDouble(m2.get("Order").toString())));
                                }
                            });
                            for (int i = 0; i < files.size(); i++) {
                                try {
                                    if (files.get(i) instanceof Map) {
                                        Content c = new Content((Map) files.get(i), tagId, appId);
                                        if (c.Title != null) {
                                            list.add(c);

                                            if (c.Type == Content.ContentType.image) {
                                                listImages.add(c);
                                            } else if (c.Type == Content.ContentType.audio) {
                                                listAudio.add(c);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    if (Constants.DEBUG)
                                        Log.e(TAG, e.getLocalizedMessage());
                                }
                            }
                        }
                        View view = getLayoutInflater().inflate(R.layout.fragment_content_header, recyclerView, false);
                        final AspectRatioImageView imageView = view.findViewById(R.id.content_header_imageview);
                        if (a.containsKey("CoverFilename") && !a.get("CoverFilename").toString().equals("")) {
                            ImageRequest imageCoverRequest = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse("https://contentapi.example/" + a.get("CoverFilename").toString()))
                                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                    .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                    .build();
                            PipelineDraweeControllerBuilder builder;
                            builder = Fresco.newDraweeControllerBuilder().setOldController(imageView.getController());
                            builder.setImageRequest(imageCoverRequest);
                            DraweeController controller = builder.build();
                            imageView.setController(controller);
                        }
                        contentAdapter.setParallaxHeader(view, recyclerView);
                        contentAdapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
                            @Override
                            public void onParallaxScroll(float percentage, float offset, View parallax) {
                            }
                        });

                        if (a.containsKey("AdvFilename") && !a.get("AdvFilename").toString().equals("")) {
                            ImageRequest imageFooterRequest = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse("https://contentapi.example/" + a.get("AdvFilename").toString()))
                                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                                    .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                                    .build();
                            // Once the banner image is decoded, the footer height is scaled to
                            // keep the image's aspect ratio at full screen width: height =
                            // imageHeight * screenWidth / imageWidth. For example, a 600x150 image
                            // on a 1080 px wide screen gives 270 px; multiplying before dividing
                            // keeps the integer result exact here.
                            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                                @Override
                                public void onFinalImageSet(String id, final ImageInfo imageInfo, Animatable anim) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                Point size = new Point();
                                                display.getSize(size);
                                                int width = size.x;
                                                int height = imageInfo.getHeight() * width / imageInfo.getWidth();
                                                ViewGroup.LayoutParams params = footerAdv.getLayoutParams();
                                                params.height = height;
                                                footerAdv.requestLayout();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(String id, Throwable throwable) {
                                    if (Constants.DEBUG)
                                        Log.e(TAG, "ADVFILENAME: " + throwable.getLocalizedMessage());
                                }
                            };
                            PipelineDraweeControllerBuilder builderAdv;
                            builderAdv = Fresco.newDraweeControllerBuilder().setOldController(footerAdv.getController());
                            builderAdv.setImageRequest(imageFooterRequest);
                            builderAdv.setControllerListener(controllerListener);
                            DraweeController controllerAdv = builderAdv.build();
                            footerAdv.setController(controllerAdv);
                        }
                    }
                }
            } catch (Exception e) {
                if (Constants.DEBUG)
                    Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // Reconciles existing downloads with the new rows as onCreateView does, but skips null
        // rows and rows without a Filename, such as promo rows. The adapter is attached right
        // below, and the callback refreshes it whenever it runs.
        fetch.getDownloads(new Func<List<Download>>() {
            @Override
            public void call(@NonNull List<Download> downloads) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < downloads.size(); i++) {
                        String filename = downloads.get(i).getFile().substring(downloads.get(i).getFile().lastIndexOf("/") + 1);
                        for (int i2 = 0; i2 < list.size(); i2++) {
                            if (list.get(i2) != null && list.get(i2).Filename != null && list.get(i2).Filename.equals(filename)) {
                                list.get(i2).download = downloads.get(i);
                                break;
                            }
                        }
                    }
                    contentAdapter.notifyDataSetChanged();
                }
            }
        });
        recyclerView.setAdapter(contentAdapter);
    }

    /**
     * Opens the item at an adapter position according to its type. audioNextAction and
     * audioPrevAction call this with a list index plus one, as well as row taps do.
     */
    private void selectRow(final int pos) {
        Content c = contentAdapter.getItem(pos);
        if (c != null) {
            if (Constants.DEBUG)
                Log.d(TAG, "ROW url: " + c.Url + " - Title: " + c.Title);

            // Promo rows only display a code, so a tap on one does nothing.
            if (c.Type == Content.ContentType.promo) { //Cannot open PromoType
                return;
            }

            Boolean networkAllowed = true;
            if ((JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected())) {
                networkAllowed = false;
            }

            // Offline, only items whose download has completed can open, because they play or
            // display from the local file.
            if (!networkAllowed && !(c.download != null && c.download.getStatus() == Status.COMPLETED)) {
                return;
            }

            JitSDK.getInstance(getActivity()).trackAnalytics("content/" + c.Title);

            // The row is marked selected first. A row whose book is already loading is not started
            // again, so repeated taps during its download do nothing more.
            contentAdapter.setSelectedPosition(pos);
            if (contentAdapter.getLoadingPos() != pos) {
                // Only audio uses the panel, so choosing any other type hides it.
                if (c.Type != Content.ContentType.audio) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }

                // Any current track is stopped and reset so the player can take a new data source;
                // this runs for every type, so opening a video, book or image also ends the audio.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                }

                // Videos play from the downloaded file once its download has completed and stream
                // from Url otherwise.
                if (c.Type == Content.ContentType.video) {
                    Intent i = new Intent(getActivity(), VideoplayerActivity.class);
                    if (c.download != null && c.download.getStatus() == Status.COMPLETED) {
                        i.putExtra("videourl", c.download.getFile());
                    } else {
                        i.putExtra("videourl", c.Url.toString());
                    }
                    getActivity().startActivity(i);

                } else if (c.Type == Content.ContentType.audio) {
                    try {
                        // Shows the panel collapsed when it was hidden and leaves an expanded
                        // panel as it is.
                        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                        // The player is created lazily on the first audio selection and reused
                        // after that; each reset above returns it to a state that accepts
                        // setDataSource.
                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setOnBufferingUpdateListener(this);
                            mediaPlayer.setOnCompletionListener(this);
                            mediaPlayer.setOnPreparedListener(this);
                        }

                        // Finds the track's index in listAudio by Url, falling back to 0 when it
                        // is absent, and uses it to set the navigation buttons. Previous is dimmed
                        // at index 0; next is dimmed on the last track or when there is only one.
                        // For example, with 3 tracks at index 1 both are enabled.
                        int i = 0;
                        for (i = 0; i < listAudio.size(); i++) {
                            if (listAudio.get(i).Url.equals(c.Url)) {
                                break;
                            }
                        }
                        if (i >= listAudio.size()) {
                            i = 0;
                        }
                        if (i == 0) {
                            prevSmall.setAlpha(0.4f);
                            prevSmall.setEnabled(false);
                            prevLarge.setAlpha(0.4f);
                            prevLarge.setEnabled(false);
                        } else if (i > 0 && i < listAudio.size() && listAudio.size() > 1) {
                            prevSmall.setAlpha(1.0f);
                            prevSmall.setEnabled(true);
                            prevLarge.setAlpha(1.0f);
                            prevLarge.setEnabled(true);
                        }
                        if (listAudio.size() == 1 || i == listAudio.size() - 1) {
                            nextSmall.setAlpha(0.4f);
                            nextSmall.setEnabled(false);
                            nextLarge.setAlpha(0.4f);
                            nextLarge.setEnabled(false);
                        } else if (listAudio.size() > 1 && i < listAudio.size()) {
                            nextSmall.setAlpha(1.0f);
                            nextSmall.setEnabled(true);
                            nextLarge.setAlpha(1.0f);
                            nextLarge.setEnabled(true);
                        }

                        // Resets the times, bars and titles for the new track; the totals stay at
                        // zero until onPrepared knows the duration.
                        seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                        seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                        seekTotSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                        seekTotLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
                        seekSmall.setProgress(0);
                        seekLarge.setProgress(0);
                        artistSmall.setVisibility(View.GONE);
                        artistLarge.setVisibility(View.GONE);
                        titleSmall.setText(c.Title);
                        titleLarge.setText(c.Title);
                        // Sets the top margins of both titles, since the artist lines above them
                        // are hidden; each dimension is converted to dp and back to pixels as with
                        // the footer margin.
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleSmall.getLayoutParams();
                        int margin = JitSDK.getInstance(getActivity()).getPixelFromDp(getActivity().getResources().getDimension(R.dimen.margin_verysmall) / getActivity().getResources().getDisplayMetrics().density);
                        params.setMargins(params.leftMargin, margin, params.rightMargin, params.bottomMargin);
                        titleSmall.setLayoutParams(params);

                        params = (ConstraintLayout.LayoutParams) titleLarge.getLayoutParams();
                        margin = JitSDK.getInstance(getActivity()).getPixelFromDp(getActivity().getResources().getDimension(R.dimen.margin_mid) / getActivity().getResources().getDisplayMetrics().density);
                        params.setMargins(params.leftMargin, margin, params.rightMargin, params.bottomMargin);
                        titleLarge.setLayoutParams(params);

                        // A spinner replaces the play buttons until onPrepared swaps them back.
                        progressSmall.setVisibility(View.VISIBLE);
                        playSmall.setVisibility(View.INVISIBLE);
                        progressLarge.setVisibility(View.VISIBLE);
                        playLarge.setVisibility(View.INVISIBLE);

                        // The bearer token is sent with the stream request so the server can
                        // authorize playback.
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + JitSDK.getInstance(getActivity()).getUserJwt());

                        // A completed download plays from its local file path; otherwise the track
                        // streams from Url.
                        if (c.download != null && c.download.getStatus() == Status.COMPLETED) {
                            mediaPlayer.setDataSource(getActivity(), Uri.parse(c.download.getFile()), headers);
                        } else {
                            mediaPlayer.setDataSource(getActivity(), Uri.parse(c.Url), headers);
                        }
                        // Prepares in the background; playback begins in onPrepared, which this
                        // fragment receives as the player's listener.
                        mediaPlayer.prepareAsync();
                    } catch (NullPointerException e) {
                        if (e.getMessage() != null)
                            Log.e(TAG, e.getMessage());
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    } catch (Exception e) {
                        if (e.getMessage() != null)
                            Log.e(TAG, e.getMessage());
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    }
                } else if (c.Type == Content.ContentType.book) {
                    // Books are marked as loading and fetched into the cache by ContentDownload,
                    // which opens them when done if the row is still selected.
                    contentAdapter.setLoadingPosition(pos);
                    new ContentDownload().execute(c.Url, pos);
                } else if (c.Type == Content.ContentType.image || c.Type == Content.ContentType.ticketo) {
                    // The viewer opens on the tapped image's index in listImages, or on the first
                    // image when no Url matches; any error from the viewer is swallowed.
                    int i = 0;
                    for (i = 0; i < listImages.size(); i++) {
                        if (listImages.get(i).Url.equals(c.Url)) {
                            break;
                        }
                    }
                    if (i >= listImages.size()) {
                        i = 0;
                    }
                    try {
                        new ImageViewer.Builder<>(getActivity(), listImages)
                                .setFormatter(new ImageViewer.Formatter<Content>() {
                                    @Override
                                    public String format(Content customImage) {
                                        // The viewer loads each image from its Content's Url.
                                        return customImage.Url;
                                    }
                                })
                                .setStartPosition(i)
                                .hideStatusBar(false)
                                .allowZooming(true)
                                .allowSwipeToDismiss(true)
                                .show();
                    } catch (Exception ignore) {

                    }
                }
            }
        }
    }

    /**
     * Toggles between pause and play and swaps both icons. Starting again calls mRunnable, which
     * resumes the seek bar updates that stopped while paused.
     */
    public void audioPlayAction() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
            playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        } else {
            mediaPlayer.start();
            mRunnable.run();
            playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
            playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        }
    }

    /**
     * Advances to the next track in listAudio, or at the last track rewinds to 0 and pauses. It
     * runs from the next buttons and from onCompletion, so playback moves through the list by
     * itself and stops after the last track.
     */
    public void audioNextAction() {
        Content c = contentAdapter.getItem(contentAdapter.getSelectedPos());
        if (c != null && c.Type == Content.ContentType.audio) {
            Boolean networkAllowed = true;
            if ((JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected())) {
                networkAllowed = false;
            }
            if (networkAllowed || (c.download != null && c.download.getStatus() == Status.COMPLETED)) {
                int i = 0;
                for (i = 0; i < listAudio.size(); i++) {
                    if (listAudio.get(i).Url.equals(c.Url)) {
                        break;
                    }
                }
                if (i >= listAudio.size()) {
                    i = 0;
                }
                // The next track is located in list by Url and selected at its list index plus
                // one; for example, a match at list index 4 selects adapter position 5.
                if (i < listAudio.size() - 1) {
                    Content x = listAudio.get(i + 1);
                    for (i = 0; i < list.size(); i++) {
                        if (list.get(i).Url.equals(x.Url)) {
                            contentAdapter.setSelectedPosition(i + 1);
                            selectRow(i + 1);
                            break;
                        }
                    }
                } else {
                    // At the end of the list, the track is rewound and left paused with a play
                    // icon, ready to start again.
                    mediaPlayer.seekTo(0);
                    mediaPlayer.pause();
                    playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
                    playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.play_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
                }
            }
        }
    }

    /**
     * Steps back one track; nothing happens at the first track or when the current one is missing
     * from listAudio, since its index then falls to 0.
     */
    public void audioPrevAction() {
        Content c = contentAdapter.getItem(contentAdapter.getSelectedPos());
        if (c != null && c.Type == Content.ContentType.audio) {
            Boolean networkAllowed = true;
            if ((JitSDK.getInstance(getActivity()).getNetworkStateReceiver() != null && !JitSDK.getInstance(getActivity()).getNetworkStateReceiver().isConnected())) {
                networkAllowed = false;
            }
            if (networkAllowed || (c.download != null && c.download.getStatus() == Status.COMPLETED)) {
                int i = 0;
                for (i = 0; i < listAudio.size(); i++) {
                    if (listAudio.get(i).Url.equals(c.Url)) {
                        break;
                    }
                }
                if (i >= listAudio.size()) {
                    i = 0;
                }
                // The previous track is located in list by Url and selected at its list index plus
                // one, the same mapping audioNextAction uses.
                if (i > 0) {
                    Content x = listAudio.get(i - 1);
                    for (i = 0; i < list.size(); i++) {
                        if (list.get(i).Url.equals(x.Url)) {
                            contentAdapter.setSelectedPosition(i + 1);
                            selectRow(i + 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (Constants.DEBUG)
            Log.d(TAG, "onPrepared");

        try {
            int duration = mediaPlayer.getDuration();
            seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
            seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(0));
            seekTotSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(duration));
            seekTotLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(duration));
            seekSmall.setProgress(0);
            seekLarge.setProgress(0);
            seekSmall.setMax(100);
            seekLarge.setMax(100);

            mediaPlayer.start();
            mRunnable.run();

            progressSmall.setVisibility(View.GONE);
            playSmall.setVisibility(View.VISIBLE);
            progressLarge.setVisibility(View.GONE);
            playLarge.setVisibility(View.VISIBLE);

            playSmall.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
            playLarge.setImageDrawable(JitSDK.getInstance(getActivity()).setDrawableColor(getActivity().getResources().getDrawable(R.drawable.pause_track), getActivity().getResources().getColor(R.color.jitsdk_colorPrimary)));
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.e(TAG, e.getMessage());
            // A failure while starting hides the panel, as a failure in selectRow does.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (Constants.DEBUG)
            Log.d(TAG, "onCompletion");
        // Chains to the next track; at the last track this rewinds and pauses instead.
        audioNextAction();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (Constants.DEBUG)
            Log.d(TAG, "onBufferingUpdate: " + percent);
    }

    /**
     * Collapses an expanded panel and leaves a collapsed or hidden one alone; errors are
     * swallowed.
     */
    public void closeAction() {
        try {
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Copies the player's position and duration to both bars and labels, and reposts itself every
     * 10 ms while playing. Once playback stops or pauses it no longer reschedules, so every start
     * must run it again.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int duration = mediaPlayer.getDuration();
                int current = mediaPlayer.getCurrentPosition();
                seekCurSmall.setText(JitSDK.getInstance(getActivity()).getTimeString(current));
                seekCurLarge.setText(JitSDK.getInstance(getActivity()).getTimeString(current));
                seekSmall.setProgress(current);
                seekLarge.setProgress(current);
                seekSmall.setMax(duration);
                seekLarge.setMax(duration);
                mHandler.postDelayed(this, 10);
            }
        }
    };

    /**
     * Loads a bitmap from a URL on a background thread into an AspectRatioImageView and hides the
     * view during the load. On failure the result is null, so the view shows no bitmap but becomes
     * visible again.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        AspectRatioImageView bmImage;

        public DownloadImageTask(AspectRatioImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected void onPreExecute() {
            bmImage.setVisibility(View.GONE);
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            bmImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pops this fragment; failures, including a null navigation controller, are swallowed.
     */
    public void logoAction() {
        try {
            mFragmentNavigation.pop();
        } catch (Exception ignore) {

        }
    }

    /**
     * Downloads a book into the cache directory and opens it in the document viewer. The
     * parameters are the url and the adapter position; a file already cached under the name from
     * getFileNameFromURL is reused without a network request.
     */
    private class ContentDownload extends AsyncTask<Object, Long, Boolean> {

        private String url;
        private File mediaFile;
        private Integer position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean result = false;

            url = (String) params[0];
            position = (Integer) params[1];

            mediaFile = new File(getActivity().getCacheDir(), JitSDK.getInstance(getActivity()).getFileNameFromURL(url));
            if (mediaFile.exists()) {
                return true;
            }

            InputStream in = null;
            OutputStream out = null;

            String token = JitSDK.getInstance(getActivity()).getUserJwt();
            // A missing token becomes an empty string, so the request still carries a "Bearer "
            // header.
            if (token == null) {
                token = "";
            }

            OkHttpClient httpClient = new OkHttpClient();
            okhttp3.Request request = new okhttp3.Request.Builder().url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .get().build();

            // The call runs synchronously, which is allowed because doInBackground is off the main
            // thread.
            Call call = httpClient.newCall(request);
            try {
                Response response = call.execute();
                // Only status 200 or 201 copies the body; any other status leaves result false and
                // writes no file.
                if (response.code() == 200 || response.code() == 201) {
                    Headers responseHeaders = response.headers();
                    for (int i = 0; i < responseHeaders.size(); i++) {
                        if (Constants.DEBUG)
                            Log.d(TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }
                    try {
                        in = response.body().byteStream();
                        // Copies in 4096-byte chunks and publishes the running count against the
                        // total after each chunk.
                        byte[] buffer = new byte[4096];
                        int read;
                        long bytesCopied = 0;
                        final long fileSize = response.body().contentLength();
                        out = new FileOutputStream(mediaFile);

                        publishProgress(0L, fileSize);

                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);

                            bytesCopied += read;
                            publishProgress(bytesCopied, fileSize);
                            // A cancelled task returns false, and the finally block deletes the
                            // partial file.
                            if (isCancelled()) {
                                return result;
                            }
                        }

                        out.flush();
                        out.close();

                        // Succeeds when the server sent no length, in which case contentLength is
                        // -1, or when every byte arrived. For example, a 10000-byte body that
                        // stops at 8192 bytes yields false, and the finally block deletes the
                        // partial file so the cache check above does not reuse it.
                        result = (fileSize < 0 || bytesCopied == fileSize);
                    } catch (IOException e) {
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (!result) {
                            mediaFile.delete();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Opens the document only if its row is still the selected one, so a book that
            // finishes after the user moved on stays cached but is not opened.
            if (contentAdapter.getSelectedPos() != position) {
                return;
            }

            if (result) {
                try {
                    Intent pdfIntent = new Intent(getActivity(), DocumentActivity.class);
                    pdfIntent.setAction(Intent.ACTION_VIEW);
                    pdfIntent.setData(Uri.fromFile(mediaFile));

                    getActivity().startActivity(pdfIntent);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After 300 ms, the loading mark is cleared to 0, but only if it still
                        // points at this row, so a newer loading row keeps its mark.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (contentAdapter != null && contentAdapter.getLoadingPos() == position) {
                                    contentAdapter.setLoadingPosition(0);
                                }
                            }
                        }, 300);
                    }
                });
            }
        }
    }

    public interface FragmentNavigation {

        void pushFragment(Fragment fragment);
    }

    /**
     * Clears the keep-screen-on flag and stops and resets the player so no track keeps playing
     * without a view; the player instance stays for reuse.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
    }

    /**
     * Request code that onRequestPermissionsResult recognizes as this fragment's storage request.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 5;

    private void requestStoragePermission() {
        if (Constants.DEBUG)
            Log.w("JITCONTENT", "Write Storage is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When no rationale is due, the system dialog is requested at once. Otherwise a snackbar
        // with the rationale stays up until the user taps OK, which then makes the request.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                requestPermissions(permissions, RC_HANDLE_STORAGE_PERM);
            } catch (Exception ignored) {

            }
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(rootView, R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        requestPermissions(permissions, RC_HANDLE_STORAGE_PERM);
                                    } catch (Exception ignored) {

                                    }
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * A result for the storage code is accepted without further action, so the download waits for
     * the user's next tap; other codes are passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_STORAGE_PERM) {
            if (Constants.DEBUG)
                Log.d("JITCONTENT", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
    }

    private Fetch fetch;

    /**
     * Pauses the downloads of GROUP_ID and detaches the listener while the fragment is in the
     * background; onResume reverses both, so row updates arrive only while the fragment is
     * resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        fetch.pauseGroup(GROUP_ID);
        fetch.removeListener(fetchListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetch.resumeGroup(GROUP_ID);
        fetch.addListener(fetchListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes this fragment's Fetch instance when the fragment itself is destroyed, not merely
        // its view.
        fetch.close();
    }

    /**
     * Mirrors download events onto rows. For queued, completed, error, progress, cancelled,
     * removed and deleted events, it finds the row by download URL, stores the latest Download on
     * its Content and refreshes only that row; lookup failures are swallowed.
     */
    private final FetchListener fetchListener = new AbstractFetchListener() {
        @Override
        public void onAdded(@NotNull Download download) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onAdded file: " + download.getFileUri() + " - url; " + download.getUrl());
        }

        @Override
        public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onQueued file: " + download.getFileUri() + " - url; " + download.getUrl());
            try {
                ContentAdapter.ContentPos cp = contentAdapter.getItemFromUrl(download.getUrl());
                if (cp != null) {
                    cp.getContent().download = download;

                    contentAdapter.notifyItemChanged(cp.getPosition());
                }
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onCompleted(@NotNull Download download) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onCompleted file: " + download.getFile() + " - url; " + download.getUrl());
            try {
                ContentAdapter.ContentPos cp = contentAdapter.getItemFromUrl(download.getUrl());
                if (cp != null) {
                    cp.getContent().download = download;

                    contentAdapter.notifyItemChanged(cp.getPosition());
                }
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onError(@NotNull Download download, @NotNull Error error, @Nullable Throwable throwable) {
            super.onError(download, error, throwable);
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onError file: " + download.getFileUri() + " - url; " + download.getUrl());
            try {
                ContentAdapter.ContentPos cp = contentAdapter.getItemFromUrl(download.getUrl());
                if (cp != null) {
                    cp.getContent().download = download;

                    contentAdapter.notifyItemChanged(cp.getPosition());
                }
            } catch (Exception ignore) {

            }
            // Besides updating the row, a failed download shows a generic error dialog, but only
            // while the fragment is attached to an activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment f) {
                                super.onPositiveActionClicked(f);
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment f) {
                                super.onNegativeActionClicked(f);
                            }
                        };
                        builder.message(getString(R.string.ErrorStrange))
                                .title(getString(R.string.Error))
                                .negativeAction(getString(R.string.Ok));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(getFragmentManager(), null);
                    }
                });
            }
        }

        @Override
        public void onProgress(@NotNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onProgress file: " + download.getFileUri() + " - url; " + download.getUrl());
            // Called repeatedly during a download; each call stores the newest Download so the row
            // can show current progress.
            try {
                ContentAdapter.ContentPos cp = contentAdapter.getItemFromUrl(download.getUrl());
                if (cp != null) {
                    cp.getContent().download = download;
                    contentAdapter.notifyItemChanged(cp.getPosition());
                }
            } catch (Exception ignore) {

            }
        }

        // Pause and resume events only log; rows pick up those states through the next event that
        // updates them.
        @Override
        public void onPaused(@NotNull Download download) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onPaused file: " + download.getFileUri() + " - url; " + download.getUrl());
        }

        @Override
        public void onResumed(@NotNull Download download) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onResumed file: " + download.getFileUri() + " - url; " + download.getUrl());
        }

        @Override
        public void onCancelled(@NotNull Download download) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onCancelled file: " + download.getFileUri() + " - url; " + download.getUrl());
            try {
                ContentAdapter.ContentPos cp = contentAdapter.getItemFromUrl(download.getUrl());
                if (cp != null) {
                    cp.getContent().download = download;
                    contentAdapter.notifyItemChanged(cp.getPosition());
                }
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onRemoved(@NotNull Download download) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onRemoved file: " + download.getFileUri() + " - url; " + download.getUrl());
            try {
                ContentAdapter.ContentPos cp = contentAdapter.getItemFromUrl(download.getUrl());
                if (cp != null) {
                    cp.getContent().download = download;
                    contentAdapter.notifyItemChanged(cp.getPosition());
                }
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onDeleted(@NotNull Download download) {
            if (Constants.DEBUG)
                Log.d(TAG, "FETCH onDeleted file: " + download.getFileUri() + " - url; " + download.getUrl());
            try {
                ContentAdapter.ContentPos cp = contentAdapter.getItemFromUrl(download.getUrl());
                if (cp != null) {
                    cp.getContent().download = download;
                    contentAdapter.notifyItemChanged(cp.getPosition());
                }
            } catch (Exception ignore) {

            }
        }
    };

    /**
     * Group id passed to pauseGroup and resumeGroup in onPause and onResume.
     */
    private static final int GROUP_ID = -1246295935;
}
