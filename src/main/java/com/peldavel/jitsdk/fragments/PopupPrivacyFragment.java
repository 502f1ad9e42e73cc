/*
 * Shows the privacy information of the service as a plain alert dialog with a title, a text and an
 * OK button that only closes it.
 */
package com.peldavel.jitsdk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.peldavel.jitsdk.R;

/**
 * Popup with the privacy information of the YorCode service.
 */
public class PopupPrivacyFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.JitPrivacyInfoTitle)
                .setMessage(R.string.JitPrivacyInfoText)
                .setPositiveButton(R.string.Ok, null)
                .create();
    }
}
