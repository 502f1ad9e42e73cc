/*
 * Checks that the app starts and login still works when the hotspot engine does not run. No
 * credential reaches the engine and nothing reaches its server state.
 */
package com.gardalio.webtic2;

import android.Manifest;
import android.widget.TextView;

import com.dradalor.airbi.ABEngine;
import com.dradalor.airbi.AirbiEngineTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hotspot engine in the app, as it ships: no licence, so init() refuses and the app goes on without it. */
@RunWith(RobolectricTestRunner.class)
public class AirbiAppTest {

    @Test
    public void withoutLicenceTheAppGoesOnAndLoginSkipsTheAccountUpdate() throws Exception {
        AirbiEngineTest.unlicensed();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = StartAppTest.openFromHome(R.id.cihome_cinema);
        assertTrue(ShadowLog.getLogsForTag(ABEngine.TAG).stream().anyMatch(l -> l.msg.equals("Cannot open configuration file")));
        assertFalse(ABEngine.getInstance(main).isEngineRunning());

        // Tab 2 is the WEBtic tab. The screen is cast to LoginFragment at once, so the app must
        // start logged out.
        main.mTabHost.setCurrentTab(2);
        StubServers.waitFor(() -> true);
        LoginFragment login = (LoginFragment) StartAppTest.screen(main);
        ((TextView) login.getView().findViewById(R.id.login_username)).setText("mario.rossi@example.com");
        ((TextView) login.getView().findViewById(R.id.login_password)).setText("Prova123");
        login.getView().findViewById(R.id.login).performClick();
        StubServers.waitFor(() -> StartAppTest.screen(main) instanceof WebticFragment);

        // Login leaves no saved credential in the engine.
        assertNull(ABEngine.getInstance(main).retrieveSavedUserCredential());
        // The stub's airbi state stays empty: no accounts, sessions, devices or probes arrived.
        assertEquals("{\"accounts\":[],\"sessions\":[],\"devices\":{},\"probes\":0}", StubServers.control("airbi"));
    }
}
