/*
 * Drives the cinema screens of MainActivity under Robolectric against the stub servers: favourites
 * on the cinema card, the cinemas grouped by province, the locate tab with its map and distances,
 * the card's info, star, navigate menu and films, and the server-down dialog. Each test opens the
 * app from a home button through StartAppTest. It then reaches fragments through the waiting
 * helpers imported from BrowseFilmsTest, which idle the main looper until background loads land.
 * HostMap stands in for Google Maps by putting a proxy-backed GoogleMap into
 * CinemaLocalizzaFragment's static map field before the screen opens. dropHostMap clears that
 * field after each test.
 */
package com.gardalio.webtic2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.gardalio.webtic2.BrowseFilmsTest.column;
import static com.gardalio.webtic2.BrowseFilmsTest.groups;
import static com.gardalio.webtic2.BrowseFilmsTest.list;
import static com.gardalio.webtic2.BrowseFilmsTest.row;
import static com.gardalio.webtic2.BrowseFilmsTest.screen;
import static com.gardalio.webtic2.BrowseFilmsTest.state;
import static com.gardalio.webtic2.BrowseFilmsTest.subTab;
import static com.gardalio.webtic2.BrowseFilmsTest.tapChild;
import static com.gardalio.webtic2.BrowseFilmsTest.tapTab;
import static com.gardalio.webtic2.BrowseFilmsTest.text;
import static com.gardalio.webtic2.BrowseFilmsTest.until;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cinemas: favourites, all cinemas by province, locate, the cinema card; the server down. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCinemasTest {

    /**
     * The host's map renderer. Google Maps draws nothing under Robolectric and never calls onMapReady, so the
     * test plays the host: a GoogleMap whose delegate records what the app asks of it (markers, map type,
     * camera) and lets the test say when the map has loaded. It becomes CinemaLocalizzaFragment's map.
     */
    static final class HostMap implements InvocationHandler {
        /**
         * Marker options in the order the app added them; clear empties the list, so after a
         * redraw it holds only the latest set.
         */
        final List<MarkerOptions> markers = new ArrayList<>();
        /**
         * Starts at the normal type and follows every setMapType call the app makes.
         */
        int type = GoogleMap.MAP_TYPE_NORMAL;
        /**
         * The bounds of the last moveCamera, null until the app moves the camera; newLatLngBounds
         * and moveCamera pass them through ObjectWrapper.
         */
        LatLngBounds camera;
        /**
         * The callback object the app handed to setOnMapLoadedCallback; loaded() waits for it to
         * be set.
         */
        private Object loadedCallback;

        HostMap install() throws Exception {
            // Gives CameraUpdateFactory a proxy delegate, so the app's camera updates are answered
            // by invoke below.
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
            // The GoogleMap wraps a proxy delegate, so every map call the app makes lands in
            // invoke; tests call install before opening the app.
            mapField().set(null, new GoogleMap(proxy(IGoogleMapDelegate.class)));
            return this;
        }

        static void uninstall() throws Exception {
            // Nulling the static field keeps one test's host map from reaching the next test's
            // fragment.
            mapField().set(null, null);
        }

        private static Field mapField() throws Exception {
            // mMap is read and written with a null target, so it is a static field shared by every
            // CinemaLocalizzaFragment instance.
            Field f = CinemaLocalizzaFragment.class.getDeclaredField("mMap");
            f.setAccessible(true);
            return f;
        }

        /** The map has loaded: the renderer calls the app's OnMapLoadedCallback. */
        void loaded() throws Exception {
            // The app registers the callback only once it has the map, so waiting first avoids
            // calling into null.
            until(() -> loadedCallback != null);
            Method onMapLoaded = loadedCallback.getClass().getMethod("onMapLoaded");
            // The callback's class may not be public, so reflection needs access turned on to call
            // even its public method.
            onMapLoaded.setAccessible(true);
            onMapLoaded.invoke(loadedCallback);
        }

        private <T> T proxy(Class<T> type) {
            // Every proxy shares this handler, so one recorder sees calls from the map, the camera
            // factory and the UI settings alike.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object self, Method m, Object[] a) {
            // Dispatch is by method name alone; any delegate method not listed falls through to
            // the default return below.
            switch (m.getName()) {
                case "addMarker": markers.add((MarkerOptions) a[0]); break;
                case "clear": markers.clear(); break;
                case "setMapType": type = (Integer) a[0]; break;
                case "setOnMapLoadedCallback": loadedCallback = a[0]; break;
                case "moveCamera": camera = ObjectWrapper.unwrap((IObjectWrapper) a[0]); break;
                // UI settings get a further proxy, so the app's calls on them are absorbed instead
                // of failing on null.
                case "getUiSettings": return proxy(IUiSettingsDelegate.class);
                // Wraps the LatLngBounds argument as the camera update's handle; moveCamera
                // unwraps it into camera.
                case "newLatLngBounds": return ObjectWrapper.wrap(a[0]);
                default:
            }
            // A proxy returning null for a primitive return type throws NullPointerException on
            // unboxing, so boolean, int and float calls get false, 0 and 0f, while void and object
            // returns get null.
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            return r == float.class ? (Object) 0f : null;
        }
    }

    static List<String> titles(List<MarkerOptions> markers) {
        List<String> out = new ArrayList<>();
        // Titles come out in marker order, which on the locate tab is nearest first.
        for (MarkerOptions m : markers) out.add(m.getTitle());
        return out;
    }

    /** The host's location providers know where the device is (read by the app's location stand-in). */
    static void hostLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // A set accuracy and the current time give the fix the fields a recent, precise location
        // carries.
        here.setAccuracy(3);
        here.setTime(System.currentTimeMillis());
        // The provider is enabled as well as given a location, both on Robolectric's shadow of the
        // system LocationManager.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void dropHostMap() throws Exception {
        // Runs after every test, including those that never installed a map, since uninstall only
        // clears the field.
        HostMap.uninstall();
    }

    /** A cinema starred on its card is a favourite, kept across a restart, removed from the list. */
    @Test
    public void favouriteCinemasAreAddedOnTheCardKeptAndRemoved() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema);
        CinemaFragment cinemas = screen(main, CinemaFragment.class);
        // Sub-tab 0 is favourites, 1 all cinemas and 2 locate, as the taps in these tests use
        // them.
        CinemaPreferitiFragment favourites = tapTab(cinemas, 0, CinemaPreferitiFragment.class);
        assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.cinema_empty).getVisibility());
        assertEquals(main.getString(R.string.PreferitiCinemaEmpty), text(favourites.getView(), R.id.empty));

        tapChild(tapTab(cinemas, 1, CinemaExpandableFragment.class), "Regno Del Cinema Brescia");
        // Starring on the card is what stores the favourite.
        screen(main, SchedaCinemaFragment.class).getView().findViewById(R.id.btnPreferiti).performClick();

        // A new MainActivity from another home button, so the favourite must come back from
        // storage.
        main = StartAppTest.openFromHome(R.id.cihome_preferiti); // a restart
        favourites = subTab(screen(main, CinemaFragment.class), CinemaPreferitiFragment.class);
        ListView list = list(favourites, R.id.cinema_ListView);
        assertEquals(asList("Regno Del Cinema Brescia"), column(list, R.id.cell_nome));

        // The row's own remove button, as the adapter draws it, rather than a row tap.
        row(list, 0).findViewById(R.id.cell_rempref).performClick();
        assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.cinema_empty).getVisibility());
        // The stored favourites are empty as well, not only the list on screen.
        assertEquals(0, state().getPreferiti(main).size());
    }

    /** All cinemas grouped by province, sorted; a tap opens the cinema card. */
    @Test
    public void allCinemasAreGroupedByProvinceAndATapOpensTheCard() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema);
        CinemaExpandableFragment all = subTab(screen(main, CinemaFragment.class), CinemaExpandableFragment.class);
        // Each group is a province abbreviation followed by its cinemas; groups and the names
        // within a group come out sorted.
        assertEquals(asList("Bs: Regno Del Cinema Brescia", "Tn: Cinema Sommolago",
                "Vr: Multisala Lago, Regno Del Cinema Verona"), groups(all));
        tapChild(all, "Cinema Sommolago");
        assertEquals("Cinema Sommolago", text(screen(main, SchedaCinemaFragment.class).getView(), R.id.nome));
    }

    /** With the host's location, the nearest cinemas sorted by distance with their km, and the markers. */
    @Test
    public void locateListsTheNearestCinemasWithTheirKmAndMarksThem() throws Exception {
        // The location is set before the app starts, so it is already there when the permission
        // arrives.
        hostLocation(45.4710, 10.5390); // Desenzano del Garda
        // Installed before the app opens, so the locate fragment finds the host map in place.
        HostMap host = new HostMap().install();
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema);
        // first use: no location until the user grants the permission the app asked for (request 23)
        assertNull(state().getCoordCur());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calls the activity's permission callback directly, as if the user had accepted; the
        // shadow grant above lets later permission checks pass too.
        main.onRequestPermissionsResult(23, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        CinemaLocalizzaFragment locate = tapTab(screen(main, CinemaFragment.class), 2, CinemaLocalizzaFragment.class);
        host.loaded();
        // Four markers mean every cinema has been placed, in distance order.
        until(() -> host.markers.size() == 4);
        assertEquals(asList("Multisala Lago", "Regno Del Cinema Brescia", "Regno Del Cinema Verona", "Cinema Sommolago"),
                titles(host.markers));
        // Each marker's snippet is the cinema's street address.
        assertEquals("Lungolago Marconi 4", host.markers.get(0).getSnippet());
        // the camera fits the user and the nearest cinema
        assertTrue(host.camera.contains(new LatLng(45.4710, 10.5390)) && host.camera.contains(host.markers.get(0).getPosition()));
        // The farthest cinema, at 51.8 km, lies outside the fitted bounds, so the camera does not
        // fit every marker.
        assertFalse(host.camera.contains(host.markers.get(3).getPosition()));

        View v = locate.getView();
        // button_two and button_three switch the map type to hybrid and satellite.
        v.findViewById(R.id.button_two).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, host.type);
        v.findViewById(R.id.button_three).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, host.type);

        assertEquals(View.VISIBLE, v.findViewById(R.id.maplist).getVisibility());
        // maplist switches from the map to a list of the same cinemas.
        v.findViewById(R.id.maplist).performClick();
        ListView list = list(locate, R.id.cinema_ListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(titles(host.markers), column(list, R.id.cell_nome));
        // Distances show one decimal with a comma as separator, in the same order as the markers.
        assertEquals(asList("(12,4 km)", "(26,1 km)", "(35,6 km)", "(51,8 km)"), column(list, R.id.cell_distance));

        // A row tap opens that cinema's card.
        row(list, 0).performClick();
        SchedaCinemaFragment card = screen(main, SchedaCinemaFragment.class);
        assertEquals("Multisala Lago", text(card.getView(), R.id.nome));
        list(subTab(card, FilmOggiFragment.class), R.id.films_ListView); // the card's films drawn before the test ends
        // Idles the main looper 100 ms so posted work finishes before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The card's info from the server, favourite toggle, navigate menu, its films. */
    @Test
    public void cinemaCardShowsItsInfoTogglesFavouriteNavigatesAndListsItsFilms() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema);
        tapChild(subTab(screen(main, CinemaFragment.class), CinemaExpandableFragment.class), "Multisala Lago");
        SchedaCinemaFragment card = screen(main, SchedaCinemaFragment.class);
        View v = card.getView();
        // The card fills its info from the server in the background, so the test waits until the
        // phone line is drawn.
        until(() -> !text(v, R.id.tel).isEmpty());
        assertEquals(asList("Multisala Lago", "Lungolago Marconi 4", "Peschiera Del Garda, Vr", "Tel: 045 800 1100"),
                asList(text(v, R.id.nome), text(v, R.id.indirizzo), text(v, R.id.citta), text(v, R.id.tel)));

        View star = v.findViewById(R.id.btnPreferiti);
        // One click stars the current cinema in both the button state and the stored favourites;
        // the second click clears both.
        star.performClick();
        assertTrue(star.isSelected() && state().isPreferito(main, state().getCurCinema()));
        star.performClick();
        assertFalse(star.isSelected() || state().isPreferito(main, state().getCurCinema()));

        MenuItem navigate = optionsMenu(main).getItem(0);
        assertEquals(main.getString(R.string.ScegliNavigatore), navigate.getTitle().toString());
        ((MenuBuilder) optionsMenu(main)).performItemAction(navigate, 0);
        // With no app that handles geo links, the navigate action shows this toast and starts
        // nothing.
        assertEquals(main.getString(R.string.missing_navigation_intent), ShadowToast.getTextOfLatestToast());
        // An activity registered on the shadow package manager to view geo URIs in the default
        // category gives the navigate intent a handler.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Navigate");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        Menu menu = optionsMenu(main);
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        // The app starts a chooser whose EXTRA_INTENT is the geo intent, with the cinema's
        // coordinates as both location and query.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("geo:45.4393,10.6911?q=45.4393,10.6911",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());

        FilmOggiFragment films = subTab(card, FilmOggiFragment.class);
        ListView list = list(films, R.id.films_ListView);
        // The card's films tab lists this cinema's films, sorted by title.
        assertEquals(asList("3 giorni a Sirmione", "Pianeta Rosso: Ritorno", "Vento di lago"), column(list, R.id.cell_nome));
        row(list, 1).performClick();
        screen(main, OrariFragment.class);
        // Tapping the second film opens showtimes with film 503 as the current film.
        assertEquals("503", state().getCurFilm().get("iCodFilm"));
    }

    /** The screen's options menu as the action bar builds it. */
    static Menu optionsMenu(MainActivity main) {
        // A new MenuBuilder on each call, filled by the activity's own onCreatePanelMenu, so each
        // call gets a menu built for the current screen.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** The server down: the screen's ServerError dialog; Retry loads once the server is back. */
    @Test
    public void serverDownShowsTheErrorAndRetryLoadsOnceItIsBack() throws Exception {
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_filmoggi);
        // Loading today's films first shows the app working before the servers stop.
        BrowseFilmsTest.list(subTab(screen(main, FilmFragment.class), FilmOggiFragment.class), R.id.films_ListView);
        // A ping that throws counts as down, so the loop waits until the stop has taken effect.
        StubServers.control("stop");
        until(() -> {
            try {
                StubServers.control("ping");
                return false;
            } catch (Exception down) {
                return true;
            }
        });
        // Bottom tab 1 is the cinemas screen, whose load now fails.
        main.mTabHost.setCurrentTab(1);
        CinemaExpandableFragment all = subTab(screen(main, CinemaFragment.class), CinemaExpandableFragment.class);
        // The dialog appears only after the failed call returns in the background.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ServerError), shadowOf(error).getMessage().toString());

        // The servers start again before Retry, so the reload can succeed.
        StubServers.start();
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // groups waits for the reload; three provinces mean every cinema came back.
        assertEquals(3, groups(all).size());
        assertFalse(error.isShowing());
    }
}
