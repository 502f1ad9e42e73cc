/*
 * Holds the entry helpers that other tests share, and checks the start screens. openFromHome
 * starts the servers, builds HomeActivity, clicks a tile and builds MainActivity from the Intent
 * that the click recorded. screen finds the fragment on top of the current tab through the tab's
 * BaseContainerFragment, looked up by the tab tag, and texts flattens a view tree into one line
 * per TextView. The test checks a home tile's text, that the cinema tile opens tab 1, and the root
 * fragment class of each of the six tabs. StubServers.start runs before any activity is built, so
 * each run begins from reset server state.
 */
package com.gardalio.webtic2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.BaseContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher activity (HomeActivity) in its host, a tile into MainActivity, each tab's root. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /** Opens HomeActivity and taps the tile with this id; returns MainActivity started by the tap. */
    static MainActivity openFromHome(int tile) throws Exception {
        // Starts the server process or reuses the running one, then resets its data.
        StubServers.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(tile).performClick();
        // Robolectric does not launch the next activity itself; the recorded Intent is taken here
        // and MainActivity is built from it by hand.
        Intent next = shadowOf(home).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // An always-true condition makes waitFor run the main looper once and return, so work
        // posted during setup is handled.
        StubServers.waitFor(() -> true);
        return main;
    }

    /** The screen on top of the tab shown now. */
    static Fragment screen(MainActivity main) {
        BaseContainerFragment container = (BaseContainerFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.mTabHost.getCurrentTabTag());
        Fragment top = null;
        // The last visible child in getFragments order wins; null is returned when none is
        // visible.
        for (Fragment f : container.getChildFragmentManager().getFragments()) if (f.isVisible()) top = f;
        return top;
    }

    static String texts(View v) {
        // Each TextView adds its text and a newline, even when the text is empty, so an empty
        // TextView gives a blank line; other non-group views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        // Children are visited in index order, so the texts come out depth first in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void homeShowsItsTilesAndEachTabItsRoot() throws Exception {
        StubServers.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String shown = texts(home.findViewById(android.R.id.content));
        System.out.println("== " + home.getTitle() + "\n" + shown);
        // Line breaks in the resource become spaces before matching, so the tile must show a space
        // where the resource has a newline.
        assertTrue(shown.contains(home.getString(R.string.FilmDiOggi).replace("\n", " ")));

        MainActivity main = openFromHome(R.id.cihome_cinema);
        assertEquals(1, main.mTabHost.getCurrentTab());
        // Expected root per tab index 0 to 5; indexes 2, 3 and 5 all start at LoginFragment.
        Class<?>[] roots = {FilmFragment.class, CinemaFragment.class, LoginFragment.class, LoginFragment.class,
                OACFragment.class, LoginFragment.class};
        for (int tab = 0; tab < roots.length; tab++) {
            main.mTabHost.setCurrentTab(tab);
            // Switching tabs may post work, so the looper runs once before the top screen is read.
            StubServers.waitFor(() -> true);
            assertEquals(roots[tab], screen(main).getClass());
        }
    }
}
