package com.gardalio.helper;

import androidx.fragment.app.Fragment;

import com.gardalio.webtic2.FilmFragment;

public class FilmContainerFragment extends BaseContainerFragment {

    @Override
    protected Fragment getRootFragment() {
        return new FilmFragment();
    }
}
