/*
 * Always roots this container on LoginFragment flagged fromYorcode, and passes this fragment's own
 * fromYorcodeToContenuti argument on to it.
 */
package com.gardalio.helper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gardalio.webtic2.LoginFragment;

public class YorCodeContainerFragment extends BaseContainerFragment {

    @Override
    protected Fragment getRootFragment() {
        // LoginFragment opens the YorCode contents once the user is logged in
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromYorcode", true);
        // With no arguments, or with the key absent, the flag passed on is false.
        args.putBoolean("fromYorcodeToContenuti", getArguments() != null && getArguments().getBoolean("fromYorcodeToContenuti"));
        fragment.setArguments(args);
        return fragment;
    }
}
