package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gardalio.webtic2.MainActivity;
import com.gardalio.webtic2.R;

/**
 * A bottom tab of MainActivity: it holds the screens of its tab in R.id.container_framelayout, each
 * screen replacing the previous one (with or without back stack). The subclasses name the root screen.
 */
public class BaseContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.container_fragment, container, false);

        // the tab shown is the container the screens navigate in
        ((DataManager) getActivity().getApplicationContext()).getStateManager().setCurFragment(this);

        if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null) {
            Fragment root = getRootFragment();
            if (root != null) {
                // the tab's own root, even when another tab is chosen before this one is shown
                getChildFragmentManager().beginTransaction().replace(R.id.container_framelayout, root).commit();
            }
        }

        return view;
    }

    /** The first screen of the tab. */
    protected Fragment getRootFragment() {
        return null;
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {

        // The screens switch the bottom tab (mTabHost.setCurrentTab) and then open a screen in
        // stateManager.getCurFragment(): the screen belongs to the tab now shown.
        if (getActivity() instanceof MainActivity && getTag() != null) {
            String currentTab = ((MainActivity) getActivity()).mTabHost.getCurrentTabTag();
            if (currentTab != null && !currentTab.equals(getTag())) {
                getFragmentManager().executePendingTransactions();
                Fragment current = getFragmentManager().findFragmentByTag(currentTab);
                if (current instanceof BaseContainerFragment) {
                    ((BaseContainerFragment) current).replaceFragment(fragment, addToBackStack);
                    return;
                }
            }
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container_framelayout, fragment);
        transaction.commit();
    }

    public boolean popFragment() {
        boolean isPop = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPop = true;
            getChildFragmentManager().popBackStack();
        }
        return isPop;
    }
}
