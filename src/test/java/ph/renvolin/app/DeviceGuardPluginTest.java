/*
 * Drives the page's DeviceGuard check once per test through MainActivityTest.check and asserts
 * single fields of the returned data: vpn, rooted, mock and mockKnown. Each test first shapes the
 * Robolectric device, through network capabilities, build tags, location permission and cached
 * fixes. For live fixes, a test hands check a Runnable that runs while the call is still pending,
 * so the fix reaches a request already in flight. The location shadow is fetched anew before every
 * test in setUp. fix builds locations whose age agrees on both clocks.
 */
package ph.renvolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Each signal of DeviceGuard.check(), set up on the device and read from the reply that the page gets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGuardPluginTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowLocationManager location;

    @Before
    public void setUp() {
        location = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void vpnOnTheActiveNetworkOrAnyOther() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Network active = cm.getActiveNetwork();
        Network other = null;
        // Keeps the last network that is not the active one, so the test can put a VPN on a
        // network the device is not routing through.
        for (Network n : cm.getAllNetworks()) if (!n.equals(active)) other = n;

        shadowOf(cm).setNetworkCapabilities(active, wifi);
        assertFalse(MainActivityTest.check(() -> {}).getBoolean("vpn"));
        // A VPN on the non-active network alone must already turn vpn true.
        shadowOf(cm).setNetworkCapabilities(other, vpn);
        assertTrue(MainActivityTest.check(() -> {}).getBoolean("vpn"));
        // Swapping the two capabilities shows the active network is read as well, not only the
        // others.
        shadowOf(cm).setNetworkCapabilities(other, wifi);
        shadowOf(cm).setNetworkCapabilities(active, vpn);
        assertTrue(MainActivityTest.check(() -> {}).getBoolean("vpn"));
    }

    @Test
    public void testKeysBuildIsRooted() throws Exception {
        // Only the build tags change here, and the test expects test-keys alone to report rooted.
        ShadowBuild.setTags("test-keys");
        assertTrue(MainActivityTest.check(() -> {}).getBoolean("rooted"));
    }

    @Test
    public void cleanFreshFixWithNoCachedFixIsKnown() throws Exception {
        allowLocation();
        // The clean GPS fix arrives while the call is pending and nothing is cached, so mock is
        // false and mockKnown true.
        assertMock(false, true, MainActivityTest.check(() -> location.simulateLocation(GPS, fix(GPS, false, 0))));
    }

    @Test
    public void cachedMockFixWinsOverCleanFreshFix() throws Exception {
        allowLocation();
        // A minute-old cached mock fix on the network provider makes mock true even though the
        // fresh GPS fix is clean.
        location.setLastKnownLocation(NETWORK, fix(NETWORK, true, 60_000));
        assertMock(true, true, MainActivityTest.check(() -> location.simulateLocation(GPS, fix(GPS, false, 0))));
    }

    @Test
    public void cachedFixOlderThanTenMinutesIsNotUsed() throws Exception {
        allowLocation();
        // 11 × 60 000 ms is 660 000 ms, eleven minutes, beyond the ten-minute limit, so the cached
        // mock fix is ignored and only the clean fresh fix counts.
        location.setLastKnownLocation(NETWORK, fix(NETWORK, true, 11 * 60_000));
        assertMock(false, true, MainActivityTest.check(() -> location.simulateLocation(GPS, fix(GPS, false, 0))));
    }

    @Test
    public void noFreshFixWithinFourSecondsFallsBackToCachedFix() throws Exception {
        allowLocation();
        location.setLastKnownLocation(NETWORK, fix(NETWORK, true, 60_000));
        // Idling the main looper for four seconds moves the clock past the wait without delivering
        // any fix, so the reply rests on the cached mock fix.
        assertMock(true, true, MainActivityTest.check(
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))));
    }

    @Test
    public void providersOffFallBackToCachedFix() throws Exception {
        allowLocation();
        location.setLastKnownLocation(NETWORK, fix(NETWORK, true, 60_000));
        // With both providers disabled and no fix simulated, the cached fix is the only source
        // left.
        location.setProviderEnabled(GPS, false);
        location.setProviderEnabled(NETWORK, false);
        assertMock(true, true, MainActivityTest.check(() -> {}));
    }

    /** Also: a fresh mock fix gives mock, known. */
    @Test
    public void networkProviderIsAskedWhenGpsIsOff() throws Exception {
        allowLocation();
        location.setProviderEnabled(GPS, false);
        location.setProviderEnabled(NETWORK, true);
        // The fix is delivered on NETWORK only, so a true mock shows the network provider was the
        // one listening.
        assertMock(true, true, MainActivityTest.check(() -> location.simulateLocation(NETWORK, fix(NETWORK, true, 0))));
    }

    private void allowLocation() {
        // Grants fine location to the app; without it, as in the bare-device test, mockKnown comes
        // back false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A fix taken ageMs ago, by wall clock and elapsed realtime alike. */
    private static Location fix(String provider, boolean mock, long ageMs) {
        Location l = new Location(provider);
        l.setTime(System.currentTimeMillis() - ageMs);
        // Elapsed realtime is in milliseconds and Location takes nanoseconds, hence the factor;
        // e.g. ageMs 60 000 with the clock at 100 000 ms gives 40 000 ms, or 40 000 000 000 ns.
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1_000_000L);
        l.setMock(mock);
        return l;
    }

    private static void assertMock(boolean mock, boolean known, JSONObject reply) throws Exception {
        // Both fields are checked so that an unanswered mock (false, not known) is told apart from
        // a known clean fix (false, known).
        assertEquals(mock, reply.getBoolean("mock"));
        assertEquals(known, reply.getBoolean("mockKnown"));
    }
}
