package com.gardalio.helper;

import androidx.fragment.app.Fragment;

import com.gardalio.webtic2.CinemaFragment;
import com.gardalio.webtic2.SchedaCinemaFragment;

public class CinemaContainerFragment extends BaseContainerFragment {

    @Override
    protected Fragment getRootFragment() {
        // a single cinema has its card as root (SchedaCinemaFragment registers its container then)
        if (Constants.SingleCinema) {
            return new SchedaCinemaFragment();
        }
        return new CinemaFragment();
    }
}
