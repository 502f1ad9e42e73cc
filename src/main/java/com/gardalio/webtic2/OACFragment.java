/*
 * Lists items fetched by APIGetOAC in a pull-to-refresh ListView, and tapping one opens
 * OACFeedFragment with that item's "description" as its HTML. The adapter and its click listener
 * are built once per fragment instance, and a fetch starts only then, so a recreated view shows
 * the earlier items. refreshAction posts its results to the UI thread, where a non-empty list
 * replaces the adapter's items and stops the spinner. An error opens a dialog offering to go back
 * or retry.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.adapter.OACAdapter;
import com.gardalio.helper.api.APIGetOAC;

import java.util.ArrayList;
import java.util.HashMap;

public class OACFragment extends Fragment {
    /**
     * False when onCreateView has just built the adapter, which triggers a fetch, and true when
     * the adapter from an earlier view of this instance is reused.
     */
    private boolean isLoaded = false;

    private OACAdapter<HashMap<String, String>> listAdapter = null;
    private ListView listView;
    private TextView title;
    private ActionBar actionBar;
    private SwipeRefreshLayout swipeView;
    private RelativeLayout empty;
    private MyStateManager stateManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_oac, container, false);

        this.setHasOptionsMenu(false);
        this.getActivity().invalidateOptionsMenu();

        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getActivity().getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(this.getActivity().getResources().getColor(R.color.colorPrimary));
        }

        // This class never calls setCurFragment, so navigation uses whichever container was last
        // registered with the shared state manager.
        this.stateManager = ((DataManager) this.getActivity().getApplicationContext()).getStateManager();

        // Only the first onCreateView of this instance creates the adapter and its listener.
        if (listAdapter == null) {
            listAdapter = new OACAdapter<>(this.getActivity());

            // Set parent
            listAdapter.setFParent(this);

            // Set listener
            listAdapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's tag must be an OACAdapter.PointsHolder; its position selects the
                    // item.
                    OACAdapter.PointsHolder holder = (OACAdapter.PointsHolder) view.getTag();
                    int position = holder.position;

                    if (listAdapter.getItem(position) != null) {

                        HashMap<String, String> item = (HashMap<String, String>)listAdapter.getItem(position);

                        // Show the feed item description
                        OACFeedFragment fragment = new OACFeedFragment();

                        // We send this fragment the proper arguments
                        Bundle bundle = new Bundle();

                        // Only the description field is passed on. If the item has none, getString
                        // returns null in OACFeedFragment, which then pops itself off the back
                        // stack.
                        bundle.putString("html", item.get("description"));

                        fragment.setArguments(bundle);
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    }
                }
            });

            isLoaded = false;
        } else {
            isLoaded = true;
        }

        listView = (ListView) view.findViewById(R.id.films_ListView);

        listView.setAdapter(listAdapter);
        listView.setTextFilterEnabled(false);

        // We get references to the views
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe1);
        // Swipe: Add listener for pull towards down of the main layout
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light);
        // Pulling down sets the spinner and refetches; the success callback is what clears it.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // A reused adapter keeps its items, and nothing is fetched until the user pulls to
        // refresh.
        if (!isLoaded)
            refreshAction();

        return view;
    }


    /**
     * Requests the full list with no filter; the callbacks check that the view and adapter still
     * exist before touching them.
     */
    private void refreshAction() {

        new APIGetOAC(this.getActivity(), new APIGetOAC.APIGetOACCallback() {
            @Override
            public void onAPIGetOACOk(final ArrayList<HashMap<String, String>> array) {
                if (listView == null)
                    return;
                if (listView.getAdapter() == null )
                    return;

                // update the GUI on the UI thread
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Only a non-empty result replaces the adapter's items; the response
                            // list itself is handed to the adapter.
                            if (array != null && array.size() > 0) {

                                if (Constants.DEBUG) {
                                    Log.d("FilmOACFragment", "setItems: " + array.size());
                                }

                                listAdapter.setItem(array);

                                swipeView.setRefreshing(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPIGetOACError(String error) {
                if (Constants.DEBUG) {
                    Log.d("APIGetOAC", "Error: " + error);
                }

                // The error dialog is built on the UI thread, and only while an activity is
                // attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            (OACFragment.this).loadError();
                        }
                    });
                    swipeView.setRefreshing(false);
                }
            }
        }).getFullData();
    }

    /**
     * Modal error dialog. Ok pops the back stack of this fragment's own FragmentManager, unlike
     * MyPrenotazioniFragment, which goes through the state manager's container. Retry fetches
     * again.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setMessage(this.getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(this.getString(R.string.Errore))
                .setNegativeButton(this.getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                OACFragment.this.getFragmentManager().popBackStack();
                            }
                        });
        builder.setNeutralButton(this.getString(R.string.Retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });

        builder.create().show();
    }

    /**
     * These lifecycle overrides only delegate to Fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
