/*
 * Boots MainActivity under Robolectric and plays the page's side of a Capacitor call. check loads
 * the app, confirms the served start page contains the DeviceGuard call, and posts that call into
 * the bridge's androidBridge interface. It then drives the loopers and parses the JavaScript the
 * bridge evaluates back into the page. DeviceGuardPluginTest reuses check, passing work that runs
 * between the two idle passes while the call is pending. The nested shadow answers
 * ServiceWorkerController.getInstance with a stub.
 */
package ph.renvolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Android launches MainActivity, the bridge opens, and the page's DeviceGuard.check()
 * goes through the bridge's JavaScript interface as the WebView sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider to hand out a service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a new stub on each call; its settings are null and setting a client has no
            // effect.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts the app, sends the page's call, runs whilePending, and returns the data of the reply. */
    static JSONObject check(Runnable whilePending) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // WebView.getCurrentWebViewPackage now reports this package and version to the bridge as
        // it starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge exists by the
        // time getBridge is called.
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        WebView page = bridge.getWebView();
        assertEquals(bridge.getAppUrl(), shadowOf(page).getLastLoadedUrl());
        // Fetches the start page as the WebView would and checks it makes the DeviceGuard call,
        // tying the posted message below to real page code.
        assertTrue(load(bridge, bridge.getAppUrl() + "/").contains("Capacitor.nativePromise('DeviceGuard', 'check')"));
        ((MessageHandler) shadowOf(page).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"DeviceGuard\",\"methodName\":\"check\",\"options\":{}}");
        // The first idle lets the bridge take the posted message, whose callbackId marks the
        // reply, and start the plugin's work. The second idle, after whilePending, delivers
        // whatever the plugin resolves.
        idle();
        whilePending.run();
        idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        System.out.println(js);
        // The evaluated script passes the reply as an argument; cutting from the first '(' to the
        // last ')' leaves the JSON, e.g. f({"a":1}) becomes {"a":1}.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("DeviceGuard", reply.getString("pluginId"));
        // Only the data object is returned, which holds the fields the plugin resolved.
        return reply.getJSONObject("data");
    }

    /** What the bridge's local server answers the WebView's request for url with. */
    private static String load(Bridge bridge, String url) throws Exception {
        // A minimal main-frame GET with no headers, enough for the local server to choose what to
        // answer for url.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Reads the whole response body and decodes it as UTF-8.
        return new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes(), "UTF-8");
    }

    private static void idle() {
        // Idles every known looper, then the main looper once more so that anything the others
        // posted back to it also runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Comparing whole strings also pins the key order and checks that no other keys are sent.
     */
    @Test
    public void startsAndAnswersThePagesCheck() throws Exception {
        // A bare device: no VPN, a release build, no location permission.
        assertEquals("{\"vpn\":false,\"rooted\":false,\"mock\":false,\"mockKnown\":false}",
                check(() -> {}).toString());
    }
}
