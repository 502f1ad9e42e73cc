/*
 * Picks the first screen of the tickets tab from the login state held by the application's
 * DataManager. When no one is logged in, it shows the login screen flagged fromTickets. Otherwise
 * it shows the bookings list for cinema "0" when Constants.SingleCinema is set, or else the
 * general TicketsFragment.
 */
package com.gardalio.helper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gardalio.webtic2.LoginFragment;
import com.gardalio.webtic2.MyPrenotazioniFragment;
import com.gardalio.webtic2.TicketsFragment;

public class TicketsContainerFragment extends BaseContainerFragment {

    @Override
    protected Fragment getRootFragment() {
        Bundle args = new Bundle();
        if (!((DataManager) getActivity().getApplicationContext()).getStateManager().getIsLogged()) {
            LoginFragment fragment = new LoginFragment();
            args.putBoolean("fromTickets", true);
            fragment.setArguments(args);
            return fragment;
        }
        // as LoginFragment does after a login fromTickets
        if (Constants.SingleCinema) {
            MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
            args.putString("cinema", "0");
            fragment.setArguments(args);
            return fragment;
        }
        return new TicketsFragment();
    }
}
