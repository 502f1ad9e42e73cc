/*
 * Shows a full-screen dialog with a title, a scrollable message and, when the current cart is
 * non-empty, a list of its entries, configured from the fragment arguments type, title, message,
 * oktext, kotext and timeout. With a positive timeout the dialog closes itself after that many
 * seconds. Otherwise type "warning2" shows confirm and cancel buttons, and any other type shows a
 * single confirm button. Each close reports to the optional PopupMessageCallback:
 * onDismissCallbackOk for confirm or timeout, and onDismissCallbackOut for cancel or a tap on the
 * background.
 */
package com.gardalio.helper;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gardalio.helper.adapter.CarrelloAdapter;
import com.gardalio.helper.adapter.CommonListView;
import com.gardalio.webtic2.R;

import java.util.concurrent.TimeUnit;

public class MessagePopup extends DialogFragment {

    public interface PopupMessageCallback {
        void onDismissCallbackOk();

        void onDismissCallbackOut();
    }

    private PopupMessageCallback mFragmentCallback;
    private String type;
    private String message;
    private String title = null;
    /**
     * Auto-dismiss delay in seconds; 0 or less means the dialog waits for the user.
     */
    private int timeout = 0;
    private String oktext;
    private String kotext;
    /**
     * Main-looper handler, so the timeout runnable runs on the UI thread where the dialog is
     * dismissed.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending auto-dismiss, kept so a background tap can cancel it.
     */
    private Runnable timeoutRunnable;

    public MessagePopup() {
        // Required empty public constructor
    }

    /**
     * Sets no arguments; unless the caller adds some, type is null and timeout is 0, so only the
     * single confirm button appears and the texts are empty.
     */
    public static MessagePopup newInstance() {
        MessagePopup fragment = new MessagePopup();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popup_message, container, false);
        // A tap on the root view closes the dialog as a cancel, except for "warning2", which
        // closes only through its buttons; the pending timeout is removed first so it cannot fire
        // a second callback.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == null || !type.equals("warning2")) {
                    if (timeoutRunnable != null) {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                    }
                    if (mFragmentCallback != null) {
                        mFragmentCallback.onDismissCallbackOut();
                    }
                    dismiss();
                }
            }
        });
        // getDialog() is non-null only when the fragment is shown as a dialog, so this fragment
        // must be shown that way.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // The application object must be a DataManager; its state manager supplies the cart shown
        // below.
        DataManager dataManager = (DataManager) getActivity().getApplicationContext();
        MyStateManager myStateManager = dataManager.getStateManager();
        // Without arguments the fields keep their defaults.
        if (this.getArguments() != null) {
            this.type = this.getArguments().getString("type");
            this.title = this.getArguments().getString("title");
            this.message = this.getArguments().getString("message");
            this.oktext = this.getArguments().getString("oktext");
            this.kotext = this.getArguments().getString("kotext");
            this.timeout = this.getArguments().getInt("timeout", 0);
        }

        TextView titlembox = v.findViewById(it.evroza.xpay.R.id.title);
        titlembox.setText(this.title);
        TextView textmess = v.findViewById(it.evroza.xpay.R.id.message);
        textmess.setText(this.message);

        // Lets long messages scroll inside the text view.
        textmess.setMovementMethod(new ScrollingMovementMethod());

        TextView carrelloTitle = v.findViewById(R.id.carrello_title);
        LinearLayout carrelloTitle2 = v.findViewById(R.id.cart_header);
        CommonListView cartlist = v.findViewById(R.id.cart_ListView);
        // Header, title and list are shown or hidden together.
        if (myStateManager.getCurPostiCart() != null && myStateManager.getCurPostiCart().size() > 0) {
            carrelloTitle.setVisibility(View.VISIBLE);
            cartlist.setVisibility(View.VISIBLE);
            carrelloTitle2.setVisibility(View.VISIBLE);
            CarrelloAdapter carradp = new CarrelloAdapter(this.getActivity());
            cartlist.setAdapter(carradp);
            carradp.setItem(myStateManager.getCurPostiCart());
        } else {
            carrelloTitle.setVisibility(View.GONE);
            cartlist.setVisibility(View.GONE);
            carrelloTitle2.setVisibility(View.GONE);
        }

        if (timeout > 0) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {

                    if (mFragmentCallback != null) {
                        mFragmentCallback.onDismissCallbackOk();
                    }
                    dismiss();
                }
            };
            // Timeout is in seconds, e.g. 3 becomes 3000 ms; in this branch no button is shown.
            timeoutHandler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(this.timeout));
        } else {
            if (this.type != null && this.type.equals("warning2")) {
                LinearLayout btn2 = v.findViewById(R.id.btn2);
                btn2.setVisibility(View.VISIBLE);
                Button btnok = v.findViewById(R.id.btnok);
                btnok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onDismissCallbackOk();
                        }
                        dismiss();
                    }
                });
                btnok.setVisibility(View.VISIBLE);
                // Custom labels are upper-cased; a null or empty value keeps the layout's default
                // text.
                if (this.oktext != null && !this.oktext.equals("")) {
                    btnok.setText(this.oktext.toUpperCase());
                }

                Button btnkn = v.findViewById(R.id.btncancel);
                btnkn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onDismissCallbackOut();
                        }
                        dismiss();
                    }
                });
                btnkn.setVisibility(View.VISIBLE);
                if (this.kotext != null && !this.kotext.equals("")) {
                    btnkn.setText(this.kotext.toUpperCase());
                }
            } else {
                Button btnok = v.findViewById(R.id.conferma);
                btnok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onDismissCallbackOk();
                        }
                        dismiss();
                    }
                });
                btnok.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme without a title bar.
        this.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    /**
     * May be null; every call site checks before calling it.
     */
    public void setPopupMessageCallback(PopupMessageCallback callback) {
        this.mFragmentCallback = callback;
    }
}
