/*
 * Shows WebticFragment when the application's DataManager state says a user is logged in.
 * Otherwise it shows LoginFragment with the fromWebtic flag set.
 */
package com.gardalio.helper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gardalio.webtic2.LoginFragment;
import com.gardalio.webtic2.WebticFragment;

public class WebticContainerFragment extends BaseContainerFragment {

    @Override
    protected Fragment getRootFragment() {
        if (((DataManager) getActivity().getApplicationContext()).getStateManager().getIsLogged()) {
            return new WebticFragment();
        }
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromWebtic", true);
        fragment.setArguments(args);
        return fragment;
    }
}
