/*
 * Tests the home screen and the main activity: which tab and sub-tab each tile opens, the exit
 * confirmation, the news feed (list, pull-to-refresh, item page, retry after a server error),
 * routing of push data, the ad listeners and the dialogs shown at start. Robolectric does not
 * start activities by itself, so the intent a tile fires is read from the shadow and handed to
 * main(), which builds the MainActivity. Small helpers read the app's state manager, read private
 * fields by reflection and move the main looper's clock on. The tests that build HomeActivity
 * directly call StubServers.start() first; the others start through StartAppTest.openFromHome.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import static com.gardalio.webtic2.StartAppTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tiles, the news tab, push routing, ads, the rating prompt and the update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static MainActivity main(Intent i) throws Exception {
        // setup() runs the activity through create, start and resume, so its views and first
        // requests exist when this returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // The condition is true at once, so this is a single call into waitFor with nothing in
        // particular to wait for.
        StubServers.waitFor(() -> true);
        return main;
    }

    static MyStateManager state(Activity a) {
        // The application object must be the app's DataManager, which owns the single state
        // manager that all screens share.
        return ((DataManager) a.getApplication()).getStateManager();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at inherited fields; a
        // missing name throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that time; idle(0)
        // runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a button of the dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work posted by the click, such as closing the dialog or finishing the activity,
        // run before the test checks its result.
        idle(0);
    }

    @Test
    public void tilesOpenTheirTabAndSubTabAndBackAsksToExit() throws Exception {
        // This test builds HomeActivity directly instead of going through openFromHome, so the
        // servers are started here.
        StubServers.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the layout names this tile "Preferiti" (not "My WEBtic"): it leads to the favourite cinemas
        assertEquals(home.getString(R.string.Preferiti), StartAppTest.texts(home.findViewById(R.id.cihome_preferiti_txt)).trim());
        // tile, tab, sub-tab (-1: the tab's root has none)
        int[][] tiles = {{R.id.cihome_filmoggi, 0, 0}, {R.id.cihome_tuttifilm, 0, 1}, {R.id.cihome_preferiti, 1, 0},
                {R.id.cihome_cinema, 1, 1}, {R.id.cihome_tickets, 3, -1}, {R.id.cihome_contenuti, 5, -1}, {R.id.cihome_mycode, 5, -1}};
        // Each entry is tile id, expected tab and expected sub-tab. For example
        // {R.id.cihome_cinema, 1, 1} means the cinema tab with its second sub-tab selected.
        for (int[] t : tiles) {
            home.findViewById(t[0]).performClick();
            // getNextStartedActivity consumes the intent, so each tile's click is read exactly
            // once before the next tile is tapped.
            MainActivity main = main(shadowOf(home).getNextStartedActivity());
            assertEquals(t[1], main.mTabHost.getCurrentTab());
            // The sub-tab is read from the TabHost inside the current fragment's view; -1 skips
            // this check for tabs without sub-tabs.
            if (t[2] >= 0) assertEquals(t[2], ((TabHost) screen(main).getView().findViewById(android.R.id.tabhost)).getCurrentTab());
            // the YorCode tab opens on the contents only from the "contenuti" tile
            if (t[1] == 5) assertEquals(t[0] == R.id.cihome_contenuti, screen(main).getArguments().getBoolean("fromYorcodeToContenuti"));
        }

        // Back on the home screen asks for confirmation instead of leaving at once.
        home.onBackPressed();
        assertEquals(home.getString(R.string.ConfermaUscita), ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The neutral button keeps the activity open, while the negative button below finishes it.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void newsTabListsTheFeedRefreshesAndOpensAnItem() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        // Tab index 4 is the news tab.
        main.mTabHost.setCurrentTab(4);
        StubServers.waitFor(() -> true);
        OACFragment news = (OACFragment) screen(main);
        ListView list = news.getView().findViewById(R.id.films_ListView);
        // The feed arrives asynchronously, so the test waits until the adapter has rows.
        StubServers.waitFor(() -> list.getAdapter().getCount() > 0);
        // the stand-in's feed: the programmed films, newest first (a film announced ahead is news of today)
        assertEquals("Ultima fermata: Brennero|3 giorni a Sirmione|Pianeta Rosso: Ritorno|Il segreto del faro|Vento di lago|"
                + "L'isola dei gabbiani|Gatti in fuga|", titles(list));
        // The image and its spinner share a parent; the child with the higher index is drawn on
        // top, so the image placed after the spinner covers it once loaded.
        ViewGroup cell = (ViewGroup) list.getChildAt(0).findViewById(R.id.cell_image).getParent(); // the loaded image covers the spinner
        assertTrue(cell.indexOfChild(cell.findViewById(R.id.cell_image)) > cell.indexOfChild(cell.findViewById(R.id.cell_image_progress)));

        SwipeRefreshLayout swipe = news.getView().findViewById(R.id.swipe1);
        // The dialog shown before the pull; a different latest dialog afterwards shows that the
        // refresh raised its own loading dialog and read the feed again.
        Dialog loading = ShadowDialog.getLatestDialog();
        pull(swipe);
        StubServers.waitFor(() -> !swipe.isRefreshing());
        assertNotSame(loading, ShadowDialog.getLatestDialog()); // the feed was read again
        // A refresh replaces the rows instead of adding to them, so the count stays at 7.
        assertEquals(7, list.getAdapter().getCount());

        list.getChildAt(0).performClick();
        StubServers.waitFor(() -> screen(main) instanceof OACFeedFragment);
        WebView web = screen(main).getView().findViewById(R.id.webview);
        // The first item's text includes a release date four days from today, formatted as
        // dd/MM/yyyy.
        String in4days = LocalDate.now().plusDays(4).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("Dal " + in4days + " in sala: Un treno notturno, un controllore al suo ultimo turno e un passeggero senza biglietto.",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The item page is loaded as data with JavaScript off.
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // A true result means the app's web client handles this link itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.oggialcinema.net/"));
        main.onBackPressed();
        StubServers.waitFor(() -> screen(main) instanceof OACFragment);
    }

    static String titles(ListView list) {
        StringBuilder s = new StringBuilder();
        // Every adapter item is a Map, and its "title" value is joined with a '|' after each
        // title, including the last; 7 titles give 7 bars.
        for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")).append('|');
        return s.toString();
    }

    /** A finger pulling the list down from its top, then the end of the spinner's move (which a draw pass
     *  reports to the spinner view; Robolectric does not draw). */
    static void pull(ViewGroup v) throws Exception {
        long t = 0;
        // Touch events need times that increase: DOWN at time 0 and y=10, each MOVE 10 ms later,
        // and UP 10 ms after the last MOVE.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Thirty moves from y=20 to y=600 in steps of 20; t ends at 300 ms, so UP is sent at 310
        // ms, far enough down to pass the refresh trigger.
        for (int y = 20; y <= 600; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 600, 0));
        // One second on the looper lets the release start the refresh, which the next line checks.
        idle(1000);
        assertTrue(((SwipeRefreshLayout) v).isRefreshing());
        // onAnimationEnd is declared protected on View, so it is made accessible and called on
        // each ImageView child of the layout, which includes the spinner view.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < v.getChildCount(); i++) if (v.getChildAt(i) instanceof ImageView) end.invoke(v.getChildAt(i));
    }

    @Test
    public void pushSwitchesToTheYorCodeTabOnce() throws Exception {
        // Opening on the cinema tab (index 1) shows that the later switch to tab 5 comes from the
        // push itself.
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema); // the film tab not opened yet
        assertEquals(1, main.mTabHost.getCurrentTab());
        push(main, "4711", "YC-0042");
        assertEquals(5, main.mTabHost.getCurrentTab());
        // Tab 5 opens on the login screen here, and the push's id and barcode are kept in the
        // state manager for later use.
        assertTrue(screen(main) instanceof LoginFragment);
        assertEquals("4711", state(main).getUserNotification());
        assertEquals("YC-0042", state(main).getUserNotificationBarcode());
        // a second push while the first is not yet handed to YorCode: kept, no switch
        main.mTabHost.setCurrentTab(3);
        // While the first notification is still pending, a second push changes neither the tab nor
        // the stored id.
        push(main, "4712", null);
        assertEquals(3, main.mTabHost.getCurrentTab());
        assertEquals("4711", state(main).getUserNotification());
    }

    static void push(MainActivity main, String id, String tagcode) {
        // Push data arrives as a local broadcast named "PushData"; tagcode may be null, as in the
        // second push above.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("PushData")
                .putExtra("notification_user_id", id).putExtra("tagcode", tagcode));
        // 300 ms on the looper lets the receiver run and the tab switch happen before the test
        // checks.
        idle(300);
    }

    @Test
    public void notificationLaunchIsHandledOnce() throws Exception {
        StubServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("notification_user_id", "4711").putExtra("tagcode", "YC-0042");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // A launch that carries notification extras makes HomeActivity start the next activity
        // with the same id and tagcode.
        Intent forwarded = shadowOf(home).getNextStartedActivity();
        assertEquals("4711", forwarded.getStringExtra("notification_user_id"));
        assertEquals("YC-0042", forwarded.getStringExtra("tagcode"));
        // back on the home screen, a tile no longer carries the notification
        home.findViewById(R.id.cihome_filmoggi).performClick();
        // The tile's intent no longer carries the notification, so the main activity opens on tab
        // 0 and the state has no stored notification.
        MainActivity main = main(shadowOf(home).getNextStartedActivity());
        idle(300);
        assertEquals(0, main.mTabHost.getCurrentTab());
        assertNull(state(main).getUserNotification());
    }

    @Test
    public void newsFeedDownOffersRetry() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        // Marks the news feed's host as down before the tab is opened, so the first feed request
        // fails.
        StubServers.control("set?down=www.oggialcinema.net");
        main.mTabHost.setCurrentTab(4);
        // ProgressDialog is itself an AlertDialog, so the loading dialog is excluded to wait for
        // the error alert only.
        StubServers.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ServerError), shadowOf(error).getMessage());
        // The host is brought back up before Retry is pressed, so the second request can succeed.
        StubServers.control("set?down=");
        // The error alert's neutral button retries the feed.
        error.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick(); // Retry
        idle(0);
        ListView list = screen(main).getView().findViewById(R.id.films_ListView);
        StubServers.waitFor(() -> list.getAdapter().getCount() == 7);
    }

    @Test
    public void adsLoadOrFailAndTheScreensGoOn() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        // The interstitial is a private field of the activity, read by reflection.
        InterstitialAd interstitial = (InterstitialAd) field(main, "mInterstitialAd");
        assertEquals(main.getString(R.string.interstitial_ad_unit_id), interstitial.getAdUnitId());
        // Calling onAdLoaded when no ad has actually loaded must not show anything or leave the
        // feed screen.
        interstitial.getAdListener().onAdLoaded(); // no ad came (isLoaded() false): nothing is shown
        interstitial.getAdListener().onAdFailedToLoad(2);
        // A failed load (error code 2) clears the field to null.
        assertNull(field(main, "mInterstitialAd"));
        assertTrue(screen(main) instanceof FilmFragment);
        // once per run: the next start loads none
        assertNull(field(main(new Intent(main, MainActivity.class)), "mInterstitialAd"));

        // the banner under the film lists: the lists make room for it when it loads, and take it back on failure
        View films = screen(main).getView();
        AdView banner = films.findViewById(R.id.adView);
        // The bottom margin of the tab content is the room kept for the banner.
        ViewGroup.MarginLayoutParams lists = (ViewGroup.MarginLayoutParams) films.findViewById(R.id.realtabcontent).getLayoutParams();
        banner.getAdListener().onAdLoaded();
        // A loaded banner sets the margin to its height in pixels for this screen density; a
        // failed load sets it back to 0.
        assertEquals(AdSize.BANNER.getHeightInPixels(main), lists.bottomMargin);
        banner.getAdListener().onAdFailedToLoad(2);
        assertEquals(0, lists.bottomMargin);
        assertTrue(films.isShown());
    }

    @Test
    public void ratingAndUpdateCheckDoNotBlockTheStart() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        assertTrue(screen(main) instanceof FilmFragment);
        // At start the only dialogs shown are loading dialogs, so neither a rating prompt nor an
        // update alert blocks the first screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d instanceof android.app.ProgressDialog);
        // Every intent started at launch has no component, so no other activity was opened.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) assertNull(String.valueOf(i), i.getComponent());
        // the rating prompt is due (no days, no launches asked) but waits for the app's points (after a purchase)
        assertTrue(hotchemi.android.rate.AppRate.with(main).shouldShowRateDialog());
    }
}
