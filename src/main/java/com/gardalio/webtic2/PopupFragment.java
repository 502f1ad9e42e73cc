/*
 * Shows the privacy page in a cancelable, full-screen dialog whose WebView is filled from a
 * bundled raw HTML resource when one exists and yields text, and from a remote page otherwise.
 * onCreate picks the full-screen theme, onCreateView locks portrait, builds the view, loads the
 * page and makes the close button dismiss the dialog, and onStart stretches the dialog window to
 * fill the screen.
 */
package com.gardalio.webtic2;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import java.io.IOException;
import java.io.InputStream;

public class PopupFragment extends DialogFragment {

    private static final String TAG = "PopupFragment";

    private View rootView;

    private MyStateManager stateManager;

    /**
     * Puts the int into the arguments bundle under "instance", so the value survives when the
     * framework recreates the fragment.
     */
    public static PopupFragment newInstance(int instance) {
        PopupFragment f = new PopupFragment();
        Bundle args = new Bundle();
        args.putInt("instance", instance);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // Widens the dialog window to fill the screen in both directions.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate because the dialog style must be chosen before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keeps the inflated view in a field, so a later call reuses it instead of inflating
        // again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.popup_webview, container, false);
        }

        // The cast requires the application object to be a DataManager; any other type throws
        // ClassCastException.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        WebView webView = (WebView)rootView.findViewById(R.id.popup_webview);

        // Caricamento file HTML privacy dal resource
        int resId = getActivity().getResources().getIdentifier("privacy", "raw", getActivity().getPackageName());
        // getIdentifier returns 0 when no raw resource named "privacy" exists, which sends the
        // WebView to the remote page instead.
        if (resId != 0) {

            String content = "";

            InputStream is = null;
            try {
                is = getResources().openRawResource(R.raw.privacy);
                // The buffer is sized from available(), and the bytes are decoded with the
                // platform default charset.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                content = new String(buffer);
                is.close();

            } catch (IOException e) {
                // After an IOException the content stays empty, so the remote page is loaded
                // below.
                e.printStackTrace();
            }

            if (!content.equals("")) {
                // Base64-encoding the HTML keeps characters such as '#' and '%' from being read as
                // URL syntax by loadData.
                webView.loadData(Base64.encodeToString(content.getBytes(), Base64.NO_PADDING), "text/html", "base64");
            } else {
                webView.loadUrl("https://secure.ticketing.example/partials/app/privacy-it-0.html");
            }
        } else {
            webView.loadUrl("https://secure.ticketing.example/partials/app/privacy-it-0.html");
        }

        ImageButton close = (ImageButton) rootView.findViewById(R.id.popup_close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

}
