/*
 * Builds, in code, a centered vertical panel holding a spinner, a message and a retry button, and
 * switches it between three states. Loading shows the spinner, empty shows only the message, and
 * error shows the message with the retry button. The message is hidden whenever its text is null.
 * A click on retry is passed on to the listener set with setRetryClickListener, if there is one.
 */
package com.peldavel.jitsdk.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavel.jitsdk.R;

/**
 * Loading / empty / error panel of the SDK lists, with a retry button in the error state.
 */
public class NetworkLoading extends LinearLayout {

    public interface OnRetryClickListener {
        void onClick(View v);
    }

    private ProgressBar progress;
    private TextView message;
    private Button retry;
    /**
     * May stay null, in which case retry clicks are ignored.
     */
    private OnRetryClickListener retryClickListener;

    public NetworkLoading(Context context) {
        super(context);
        init(context);
    }

    public NetworkLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NetworkLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        retry = new Button(context);
        retry.setText(R.string.Retry);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryClickListener != null) {
                    retryClickListener.onClick(v);
                }
            }
        });
        addView(retry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A new panel starts in the loading state with no message.
        show(View.VISIBLE, null, View.GONE);
    }

    public void showLoading(String text) {
        show(View.VISIBLE, text, View.GONE);
    }

    public void showEmpty(String text) {
        show(View.GONE, text, View.GONE);
    }

    public void showError(String text) {
        show(View.GONE, text, View.VISIBLE);
    }

    public void setRetryClickListener(OnRetryClickListener listener) {
        this.retryClickListener = listener;
    }

    /**
     * All three states go through here, so each call sets the visibility of every child and none
     * keeps anything from a previous state.
     */
    private void show(int progressVisibility, String text, int retryVisibility) {
        progress.setVisibility(progressVisibility);
        message.setText(text);
        message.setVisibility(text == null ? View.GONE : View.VISIBLE);
        retry.setVisibility(retryVisibility);
    }
}
