/*
 * Drives the hotspot engine end to end under Robolectric against local stub servers, whose state
 * is read back as JSON after each action. licensed() resets the engine singletons and injects a
 * configuration object into ABConfigUtilities by reflection, then requires init() to succeed.
 * stop() halts the connectivity service and resets the singletons again, so tests share nothing.
 * Each test simulates WiFi association and network availability on shadows, calls the engine's
 * public methods, and polls with waitFor until the listeners or the stub state show the expected
 * outcome.
 */
package com.dradalor.airbi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.descriptors.WiFiLocationDescriptor;
import com.dradalor.airbi.rest.util.ConnectivityChecker;
import com.dradalor.airbi.rest.util.DradalorConnectitivyChecker;
import com.dradalor.airbi.storage.ABDBManager;
import com.gardalio.webtic2.StubServers;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The WiFi hotspot engine behind its licence: each test gives the engine the configuration that the licence's
 *  JSON would yield ({appName, androidToken}) and begins at init(), against the stand-ins of stubs/server (Airbi). */
@RunWith(RobolectricTestRunner.class)
public class AirbiEngineTest {
    /**
     * These fill appName and androidToken of the injected configuration. The push registration
     * check expects APP in lower case.
     */
    static final String APP = "RegnoDelCinema";
    static final String TOKEN = "7f3a9c";

    private Context ctx;
    private ABEngine engine;

    @Before
    public void licensed() throws Exception {
        // Started before any engine call, since both the engine and the assertions talk to these
        // servers.
        StubServers.start();
        // the setting for the checker's default URL (the code names a fixed IP): the stand-in's host
        ConnectivityChecker.CONN_CHECK_URL = DradalorConnectitivyChecker.DRADALOR_CONN_CHECK_URL;
        ctx = RuntimeEnvironment.getApplication();
        // Clears what an earlier test left, so the getInstance calls below build fresh objects on
        // this test's context.
        unlicensed();
        ABConfigUtilities util = ABConfigUtilities.getInstance(ctx);
        assertFalse(util.isConfigurationCompleted()); // no licence in the assets
        // The parameters type is an inner class whose constructor takes the outer
        // ABConfigUtilities. It is reached by its binary name with "$" and made accessible before
        // use.
        Constructor<?> c = Class.forName(ABConfigUtilities.class.getName() + "$ABConfigParameters").getDeclaredConstructor(ABConfigUtilities.class);
        c.setAccessible(true);
        Object parameters = c.newInstance(util);
        set(parameters, "appName", APP);
        set(parameters, "androidToken", TOKEN);
        set(util, "configParameters", parameters);
        // Obtained only after the configuration is in place, so init() reads the injected values.
        engine = ABEngine.getInstance(ctx);
        assertEquals(ABEngine.AB_ENGINE_INIT_CODE_OK, engine.init());
    }

    @After
    public void stop() throws Exception {
        // engine stays null when setup failed early. JUnit still runs this method, and the guard
        // keeps a second exception from hiding the first.
        if (engine != null) engine.stopABConnectivityService();
        // Resetting after the stop keeps the singletons from holding this test's context.
        unlicensed();
    }

    /** The engine's singletons back to their first state (no licence read yet, no context kept). */
    public static void unlicensed() throws Exception {
        set(null, ABEngine.class.getDeclaredField("instance"), null);
        set(null, ABEngine.class.getDeclaredField("airBiConfig"), null);
        set(null, ABConfigUtilities.class.getDeclaredField("instance"), null);
        set(null, ABDBManager.class.getDeclaredField("instance"), null);
    }

    // 1. The service tick: account, SSID, probe, captive-portal login, state broadcast; push registration; stop with logout.
    @Test
    public void serviceLogsInBehindTheCaptivePortalAndLogsOutOnStop() throws Exception {
        // The SSID is set before the service starts, so its first tick already sees a hotspot
        // network.
        wifi("DRADALOR Sala 3");
        // The listener is registered before the start, so no state is missed.
        List<String> states = states();
        HashMap<String, String> info = new HashMap<>();
        info.put("source", "app");
        engine.startABWiFiService("udid-42", info);
        assertTrue(engine.isEngineRunning());

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service tick registers its network request asynchronously, so the test waits for it.
        // It then reports network 1 as available to every registered callback.
        waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty()); // the first tick asks for the WiFi network
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        waitFor(() -> states.contains(WiFiManagerTask.WIFI_ENABLED_AUTHENTICATED + " DRADALOR Sala 3"));
        // Whole-list equality: authenticating comes first with a null SSID, then authenticated
        // with the SSID, and nothing in between.
        assertEquals(Arrays.asList(WiFiManagerTask.WIFI_ENABLED_AUTHENTICATING + " null", WiFiManagerTask.WIFI_ENABLED_AUTHENTICATED + " DRADALOR Sala 3"), states);

        // The credentials the engine saved must equal the account the stub created for the unique
        // code.
        UserAccount saved = engine.retrieveSavedUserCredential();
        JsonObject account = account("udid-42");
        assertEquals(account.get("username").getAsString(), saved.getUsername());
        assertEquals(account.get("password").getAsString(), saved.getPassword());
        // The extra info map reaches the stub as a JSON object.
        assertEquals("{\"source\":\"app\"}", account.get("additional_info").toString());
        JsonObject session = stub().getAsJsonArray("sessions").get(0).getAsJsonObject();
        assertEquals(saved.getUsername(), session.get("username").getAsString());
        assertEquals("NAS1101", session.get("nasid").getAsString());
        // Registration follows the login asynchronously, so the test polls the stub's devices.
        waitFor(() -> stub().getAsJsonObject("devices").has(saved.getUsername())); // login code 50: push registration
        assertEquals("regnodelcinema", stub().getAsJsonObject("devices").getAsJsonObject(saved.getUsername()).get("application").getAsString());

        wifi("Dradalor WiFi"); // another provider network: the probe finds the device online, no new login
        waitFor(() -> states.contains(WiFiManagerTask.WIFI_ENABLED_AUTHENTICATED + " Dradalor WiFi"));
        // The stub still counts a single probe after the network switch.
        assertEquals(1, stub().get("probes").getAsInt());
        // Three states means the switch added only the authenticated state, with no new
        // authenticating one.
        assertEquals(3, states.size());

        // The logout runs after the call returns, so the session count is polled down to zero.
        engine.stopABConnectivityService(true);
        assertFalse(engine.isEngineRunning());
        waitFor(() -> stub().getAsJsonArray("sessions").size() == 0); // the stored logout URL closed the session
    }

    @Test
    public void aLoginTheHotspotRefusesIsNotReportedAsAuthenticated() throws Exception {
        wifi("DRADALOR Sala 3");
        List<String> states = states();
        // Credentials are passed directly here, so no account is created for them.
        engine.startABWiFiService(new UserAccount("nobody", "wrong", "app", "udid-0"));
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        // The wait ends on the connected-but-not-authenticated state, reported with a null SSID.
        waitFor(() -> states.contains(WiFiManagerTask.WIFI_ENABLED_CONNECTED + " null"));   // three attempts, each refused (code 60)
        // Only the first two states are compared, because more may follow the refused attempts.
        assertEquals(Arrays.asList(WiFiManagerTask.WIFI_ENABLED_AUTHENTICATING + " null", WiFiManagerTask.WIFI_ENABLED_CONNECTED + " null"), states.subList(0, 2));
        assertEquals(0, stub().getAsJsonArray("sessions").size());
    }

    @Test
    public void ssidListHoldsExactAndWildcardNames() throws Exception {
        // The first SSID must match an exact entry and the second a wildcard entry. The last
        // matches neither.
        wifi("Regno del Cinema WiFi");
        assertEquals("Regno del Cinema WiFi", engine.getCurrentWiFiNetworkSsid(ctx));
        assertTrue(engine.isDeviceAssociatedToEnableWiFiNetwork(ctx));
        wifi("dradalor-free");
        assertTrue(engine.isDeviceAssociatedToEnableWiFiNetwork(ctx));
        wifi("Casa Rossi");
        assertFalse(engine.isDeviceAssociatedToEnableWiFiNetwork(ctx));
    }

    // 2. Accounts.
    @Test
    public void accountsByUniqueCodeAndSavedCredentials() throws Exception {
        HashMap<String, String> info = new HashMap<>();
        info.put("source", "app");
        // call() blocks until the listener sets a result kind.
        Result created = call(l -> engine.createNewUserAccount("udid-1", info, l));
        assertEquals("created", created.kind);
        assertEquals(account("udid-1").get("username").getAsString(), created.account.getUsername());
        // Creating again with the same unique code ends in error 500.
        assertEquals("error 500", call(l -> engine.createNewUserAccount("udid-1", info, l)).kind);

        Result retrieved = call(l -> engine.retrieveUserAccountWithAdditionalInfo("udid-1", l));
        assertEquals("retrieved", retrieved.kind);
        assertEquals(created.account.getPassword(), retrieved.account.getPassword());
        assertEquals(info, retrieved.account.getAdditional_info());
        // An unknown code ends in error 501.
        assertEquals("error 501", call(l -> engine.retrieveUserAccountWithAdditionalInfo("udid-9", l)).kind);
        // An existing code is retrieved, not created, and null extra info is accepted.
        assertEquals("retrieved", call(l -> engine.checkAndCreateNewAccount("udid-1", null, l)).kind);
        Result second = call(l -> engine.checkAndCreateNewAccount("udid-2", info, l));
        assertEquals("created", second.kind);
        // A new code goes down the create branch and stores its extra info.
        assertEquals("{\"source\":\"app\"}", account("udid-2").get("additional_info").toString());

        HashMap<String, String> email = new HashMap<>();
        email.put("email", "mario.rossi@example.com");
        // The update sends only the email key. The stub keeps "source" and appends "email", which
        // is what the string below expects, key order included.
        retrieved.account.setAdditional_info(email);
        Result updated = call(l -> engine.updateUserAccount(retrieved.account, l));
        assertEquals("updated", updated.kind);
        assertEquals("mario.rossi@example.com", updated.account.getAdditional_info().get("email"));
        assertEquals("{\"source\":\"app\",\"email\":\"mario.rossi@example.com\"}", account("udid-1").get("additional_info").toString());

        // Storage starts empty here, so nothing is saved until saveUserCredential.
        assertNull(engine.retrieveSavedUserCredential());
        engine.saveUserCredential(created.account.getUsername(), created.account.getPassword(), "udid-1");
        assertEquals(created.account.getPassword(), engine.retrieveSavedUserCredential().getPassword());
        engine.deleteSavedUserCredential();
        assertNull(engine.retrieveSavedUserCredential());
    }

    @Test
    public void accountByPhoneNumberAfterSmsValidation() throws Exception {
        HashMap<String, String> info = new HashMap<>();
        info.put("nome", "Mario");
        assertEquals("sms pending", call(l -> engine.createPendingUserAccountWithPhoneNumber("regnodelcinema://wifi", "393331234567", info, l)).kind);
        // The stub reports each message as a tab-separated line; field 1 is the SMS text, a deep
        // link carrying the code.
        String sms = StubServers.control("mail?to=393331234567").trim().split("\t")[1];
        assertTrue(sms, sms.startsWith("regnodelcinema://wifi?code="));
        // The code is everything after the first '=' of the link.
        String code = sms.substring(sms.indexOf('=') + 1);
        // The wrong code is picked so that it always differs from the real one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // A failed validation returns 505 and leaves no account on the stub.
        assertEquals("error 505", call(l -> engine.validateSmsAccount(wrong, l)).kind);
        assertNull(account("393331234567"));

        // The full link plus the phone number creates the account, with the number as its unique
        // code.
        Result created = call(l -> engine.validateSmsAccount(sms, "393331234567", l));
        assertEquals("created", created.kind);
        assertEquals("393331234567", created.account.getUnique_code());
        assertEquals(info, created.account.getAdditional_info());
        assertEquals(created.account.getUsername(), account("393331234567").get("username").getAsString());
    }

    // 3. Connectivity check, PC login from a QR code, HTTPS unlock, QoS, location list.
    @Test
    public void connectivityCheckRetriesUntilAPcLoginFromTheQrCodeOpensTheHotspot() throws Exception {
        // Two retries 500 ms apart, and the hotspot is still closed, so the result is not
        // available.
        assertEquals("not available", connectivity(2, 500));
        assertEquals(3, stub().get("probes").getAsInt()); // the first check and two retries

        String qr = qrCode();
        // The QR login needs saved credentials; without them the code is 529.
        assertEquals(529, engine.startPcLoginFromQrCode(qr).getCode()); // no saved account
        savedAccount("udid-pc");
        assertEquals(50, engine.startPcLoginFromQrCode(qr).getCode());
        // Repeating the same QR code gives 70, not 50.
        assertEquals(70, engine.startPcLoginFromQrCode(qr).getCode());
        // Once the PC login succeeds, one attempt finds connectivity.
        assertEquals("available", connectivity(1, 0));
    }

    @Test
    public void httpsUnlockAndQosOnTheHotspot() throws Exception {
        wifi("Casa Rossi");
        // The unlock fails at once while the device is off the hotspot.
        assertEquals(HttpsUnlockListener.HttpsUnlockStatus.CONNECTION_ERROR, unlock()); // not on the hotspot
        String user = savedAccount("udid-3");
        assertEquals(50, engine.startPcLoginFromQrCode(qrCode()).getCode());

        wifi("Dradalor WiFi"); // a provider's network: the unlock waits for the WiFi network
        List<HttpsUnlockListener.HttpsUnlockStatus> done = new ArrayList<>();
        engine.unlockHttpsTraffic(done::add);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks are fired right after the call, so this relies on unlockHttpsTraffic
        // registering its network request before it returns.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
        waitFor(() -> !done.isEmpty());
        assertEquals(HttpsUnlockListener.HttpsUnlockStatus.SUCCESS, done.get(0));
        // The stub marks the open session as unlocked.
        assertTrue(stub().getAsJsonArray("sessions").get(0).getAsJsonObject().get("httpsUnlocked").getAsBoolean());

        assertNotNull(engine.requestQosChange(ABEngine.QOS_LEVEL_HIGH));
        assertEquals("high", account("udid-3").get("qos").getAsString());
        // An unrecognized level returns null, and the stored QoS stays unchanged.
        assertNull(engine.requestQosChange("max"));
        assertNotNull(engine.resetQos());
        // Resetting sets the account back to "medium".
        assertEquals("medium", account("udid-3").get("qos").getAsString());
        // QoS changes leave the account's username as it was.
        assertEquals(user, account("udid-3").get("username").getAsString());
    }

    @Test
    public void locationListIsTheHotspotsOfTheGroup() throws Exception {
        ArrayList<WiFiLocationDescriptor> list = engine.getLocationList();
        // The expected list comes from the stub's own data file, compared index by index, so the
        // order must match.
        JsonArray cinemas = new Gson().fromJson(new FileReader("stubs/server/data.json"), JsonObject.class).getAsJsonArray("cinemas");
        assertEquals(cinemas.size(), list.size());
        for (int i = 0; i < list.size(); i++) {
            JsonObject c = cinemas.get(i).getAsJsonObject();
            assertEquals(c.get("cinema").getAsString(), get(list.get(i), "name"));
            // The engine's address is street, comma, space, then city.
            assertEquals(c.get("indirizzo").getAsString() + ", " + c.get("citta").getAsString(), get(list.get(i), "address"));
            // Latitude is compared within 1e-9, since it passes through double parsing on both
            // sides.
            assertEquals(c.get("latitudine").getAsDouble(), (double) get(list.get(i), "lat"), 1e-9);
        }
    }

    // ---- the device and the stand-in ----------------------------------------------------------------
    /** The WiFi radio associated to a network with this SSID. */
    /** What the engine's status listener hears, each state as "status ssid". */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        engine.addWiFiServiceStatusListener(new WiFiServiceStatusListener() {
            public void onServiceStarted() { }
            public void onServiceStopped() { }
            public void onWiFiStatusChanged(CaligooWiFiStatusDescriptor s) {
                // A null SSID prints as "null" through string concatenation, which is why the
                // expected states contain it.
                states.add(s.getCurrentWiFiStatus() + " " + s.getCurrentSSID());
            }
        });
        return states;
    }

    private void wifi(String ssid) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // COMPLETED supplicant state makes the shadowed connection read as associated, not merely
        // enabled.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(info);
    }

    private String savedAccount(String code) {
        // The account is created or retrieved synchronously and then saved, which is what the QR
        // login requires.
        UserAccount a = engine.checkAndCreateNewUserAccountSync(code, null);
        engine.saveUserCredential(a.getUsername(), a.getPassword(), a.getUnique_code());
        return a.getUsername();
    }

    /** The QR code that the hotspot's login page shows to this machine (a PC's browser, sent there by the portal). */
    private static String qrCode() throws Exception {
        // Redirects are not followed, so the portal's 302 and its Location header can be checked
        // and read by hand.
        HttpURLConnection c = (HttpURLConnection) new URL("http://connectivity.example/").openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        try (InputStream in = new URL(c.getHeaderField("Location")).openStream()) {
            // The QR payload is the raw text inside the page's qr pre block.
            Matcher m = Pattern.compile("<pre class=\"qr\">([^<]*)</pre>").matcher(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    /**
     * attempts counts retries after the first check, and delay is their spacing in ms. Only the
     * first outcome is returned.
     */
    private String connectivity(int attempts, int delay) throws Exception {
        List<String> r = new ArrayList<>();
        engine.isConnectivityAvailable(attempts, delay, new CaligooConnectivityCheckListener() {
            public void onConnectivityAvailable(String s) { r.add("available"); }
            public void onConnectivityNotAvailable(String s) { r.add("not available"); }
            public void onConnectivityCheckError(String e) { r.add("error"); }
        });
        waitFor(() -> !r.isEmpty());
        return r.get(0);
    }

    private HttpsUnlockListener.HttpsUnlockStatus unlock() throws Exception {
        List<HttpsUnlockListener.HttpsUnlockStatus> done = new ArrayList<>();
        engine.unlockHttpsTraffic(done::add);
        waitFor(() -> !done.isEmpty());
        return done.get(0);
    }

    /**
     * kind stays null until a listener method runs; errors read as "error <code>".
     */
    static final class Result {
        String kind;
        UserAccount account;
    }

    interface Call {
        void run(AccountManagementListener l);
    }

    /**
     * The listener may fire on another thread or a later looper turn, so the test polls instead of
     * reading r at once.
     */
    private static Result call(Call call) throws Exception {
        Result r = new Result();
        call.run(new AccountManagementListener() {
            public void onAccountCreated(UserAccount a) { r.account = a; r.kind = "created"; }
            public void onAccountRetrieved(UserAccount a) { r.account = a; r.kind = "retrieved"; }
            public void onAccountUpdated(UserAccount a) { r.account = a; r.kind = "updated"; }
            public void onAccountError(int error, String message) { r.kind = "error " + error; }
            public void onAccountSmsPendingCreated() { r.kind = "sms pending"; }
        });
        waitFor(() -> r.kind != null);
        return r;
    }

    /** What the stand-in holds. */
    private static JsonObject stub() throws Exception {
        // The stub's state endpoint is parsed fresh on each call, so every read sees the current
        // state.
        return new Gson().fromJson(StubServers.control("airbi"), JsonObject.class);
    }

    private static JsonObject account(String code) throws Exception {
        for (JsonElement a : stub().getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("unique_code").getAsString().equals(code)) return a.getAsJsonObject();
        // A null return means no account has the code, as the SMS test checks.
        return null;
    }

    /** Runs the main looper, its clock going on (retries are posted with a delay), until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 30 s of real time. Each round moves the main looper's clock 50 ms, so
        // delayed retries run, then sleeps 20 ms for background threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // fail throws AssertionError, which ends the loop and the test.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static Object get(Object o, String field) throws Exception {
        // Only the runtime class's own fields are searched, not inherited ones.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The field is looked up on the object's runtime class, so it cannot take null. Static fields
     * go through the Field overload with a null object.
     */
    private static void set(Object o, String field, Object value) throws Exception {
        set(o, o.getClass().getDeclaredField(field), value);
    }

    private static void set(Object o, Field f, Object value) throws Exception {
        f.setAccessible(true);
        f.set(o, value);
    }
}
