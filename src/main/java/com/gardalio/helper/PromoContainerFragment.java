/*
 * Supplies an OACFragment, with no arguments and no conditions, as the root screen of this
 * container.
 */
package com.gardalio.helper;

import androidx.fragment.app.Fragment;

import com.gardalio.webtic2.OACFragment;

public class PromoContainerFragment extends BaseContainerFragment {

    @Override
    protected Fragment getRootFragment() {
        return new OACFragment();
    }
}
