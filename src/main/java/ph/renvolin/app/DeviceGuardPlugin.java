package ph.renvolin.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads system-level device signals that Android WebViews hide from JavaScript:
 *  - vpn:      is any VPN transport active?
 *  - rooted:   best-effort root heuristics (binaries / test-keys); no Play Integrity
 *  - mock:     true when a location fix is from a mock/spoofing provider.
 *              We issue a short, hard-timeboxed getCurrentLocation() fix
 *              because getLastKnownLocation() can be stale.
 *
 * Resolves { mock, mockKnown, vpn, rooted }. mockKnown=false means neither a
 * fresh fix nor a recent cached fix was available (no permission / no lock)
 * — NOT "device clean".
 */
@CapacitorPlugin(name = "DeviceGuard")
public class DeviceGuardPlugin extends Plugin {

    /**
     * Resolves the call exactly once; vpn and rooted are computed synchronously up front, so every
     * resolve path reports the same values for them.
     */
    @PluginMethod
    public void check(final PluginCall call) {
        final boolean vpn = isVpnActive();
        final boolean rooted = isRooted();
        // Passive fallback: result from a recent last-known fix, or null.
        final Boolean lastKnownMock = mockFromLastKnown();

        // getCurrentLocation exists only from API 30 (R).
        if (!hasLocationPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Without API 30's current-location API or runtime permission we
            // cannot get a fresh fix. Use the cached result; null is a
            // non-verdict rather than "clean".
            resolve(call, vpn, rooted, lastKnownMock);
            return;
        }

        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            resolve(call, vpn, rooted, lastKnownMock);
            return;
        }

        // GPS is preferred, and network is used only when GPS is disabled.
        final String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        ? LocationManager.NETWORK_PROVIDER
                        : null);
        if (provider == null) {
            // Location off — same non-verdict as unavailable location.
            resolve(call, vpn, rooted, lastKnownMock);
            return;
        }

        // Shared by the timeout, the location callback and the SecurityException path; only the
        // one that wins compareAndSet resolves, the others do nothing.
        final AtomicBoolean done = new AtomicBoolean(false);
        final CancellationSignal cancel = new CancellationSignal();
        final Handler main = new Handler(Looper.getMainLooper());
        // Never block on a slow/absent fresh fix.
        main.postDelayed(() -> {
            // This 4000 ms timer is never removed, so after an earlier resolve it still fires and
            // does nothing here.
            if (done.compareAndSet(false, true)) {
                // Stops the pending location request; a late callback would be ignored by the done
                // flag anyway.
                cancel.cancel();
                resolve(call, vpn, rooted, lastKnownMock);
            }
        }, 4000);

        try {
            // The callback runs on the main thread, the same one as the timeout; location is null
            // when the provider produces no fix.
            lm.getCurrentLocation(provider, cancel, getContext().getMainExecutor(), location -> {
                if (!done.compareAndSet(false, true)) return;
                // Fall back to the cached flag when no fresh fix arrives;
                // a cached "mock" still wins over a clean fresh fix.
                Boolean mockValue = lastKnownMock;
                if (location != null) {
                    // Example: a cached mock of true plus a clean fresh fix gives true, while a
                    // cached null plus a clean fix gives false, which counts as known.
                    mockValue = isMock(location) || Boolean.TRUE.equals(lastKnownMock);
                }
                resolve(call, vpn, rooted, mockValue);
            });
        } catch (SecurityException e) {
            // Permission can be revoked between the earlier check and this call.
            if (done.compareAndSet(false, true)) {
                resolve(call, vpn, rooted, lastKnownMock);
            }
        }
    }

    private void resolve(PluginCall call, boolean vpn, boolean rooted, Boolean mock) {
        JSObject result = new JSObject();
        result.put("vpn", vpn);
        result.put("rooted", rooted);
        // mockKnown=false means the signal is unavailable or stale and the
        // caller must not treat it as "device clean".
        result.put("mock", Boolean.TRUE.equals(mock));
        // A null mock yields mock=false together with mockKnown=false.
        result.put("mockKnown", mock != null);
        call.resolve(result);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    private static boolean isMock(Location l) {
        // isMock exists from API 31; the older call is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return l.isMock();
        return l.isFromMockProvider();
    }

    /**
     * Cached fallback only. Scans the on-device provider caches for
     * fixes younger than 10 minutes.
     *
     * Returns null (unknown) when there is no permission, no location
     * manager, or no recent fix. The fresh currentLocation pass in check()
     * is the primary spoof signal.
     */
    private Boolean mockFromLastKnown() {
        if (!hasLocationPermission()) return null;
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        long now = System.currentTimeMillis();
        // 10 minutes is 600,000 ms, compared against the fix's wall-clock time.
        final long MAX_AGE_MS = 10 * 60 * 1000L;
        boolean freshKnown = false;
        for (String provider : new String[] {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER,
        }) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                // A fix timestamped in the future gives a negative age and counts as recent.
                if (l == null || now - l.getTime() > MAX_AGE_MS) continue;
                freshKnown = true;
                if (isMock(l)) return true; // any provider reports a mock fix
            } catch (SecurityException | IllegalArgumentException ignored) {
                // permission revoked or provider unknown: skip this provider
            }
        }
        // Tri-state result: null when no provider had a recent fix, false only when at least one
        // did and none was a mock.
        return freshKnown ? false : null;
    }

    /**
     * A null manager or a missing permission returns false, which looks the same as no VPN.
     */
    private boolean isVpnActive() {
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        try {
            Network active = cm.getActiveNetwork();
            if (active != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
            // Fallback: scan all networks (covers VPN up but active != VPN).
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        } catch (SecurityException ignored) {
            // Missing permission: report no VPN.
        }
        return false;
    }

    /**
     * Any single signal returns true; false only means none was found.
     */
    private static boolean isRooted() {
        // 1) Test-keys build
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        // 2) Common su / magisk binary locations
        String[] paths = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/su/bin/su", "/system/xbin/daemonsu", "/data/adb/magisk",
        };
        for (String p : paths) {
            if (new File(p).exists()) return true;
        }
        return false;
    }
}
