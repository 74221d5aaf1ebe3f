/*
 * Checks the native shell around the web app. A launch registers both plugins, loads the remote
 * origin or the local offline page, and creates four notification channels. The custom
 * WebViewClient keeps app and offline URLs inside the WebView, opens some external links with the
 * system, and refuses the rest. The tests also cover NativeOriginPolicy's scheme, host, port and
 * user-info rules, the bootstrap script and its logging, exitApp, and full-screen video in an
 * overlay that Back dismisses. Each test launches its own activity through AppHarness, and
 * closeAll tears it down afterwards.
 */
package com.garvebex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @After
    public void close() throws ReflectiveOperationException {
        AppHarness.closeAll();
    }

    @Test
    public void startRegistersPluginsLoadsTheShellAndCreatesChannels() {
        MainActivity activity = AppHarness.launch().get();

        assertNotNull(activity.getBridge().getPlugin("NativeBack"));
        assertNotNull(activity.getBridge().getPlugin("NativeCapabilities"));
        WebView webView = activity.getBridge().getWebView();
        assertTrue(webView instanceof NativeShellWebView);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // Either URL passes here: the remote origin, or the offline page whose retry parameter is
        // the URL-encoded origin.
        assertTrue(loaded, loaded.startsWith("https://app.vendor.example")
            || loaded.equals("https://localhost/offline.html?retry=https%3A%2F%2Fapp.vendor.example%2F"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Exactly four channels exist, and action is the only one created with high importance.
        assertEquals(4, notifications.getNotificationChannels().size());
        for (String id : new String[] { "work", "action", "report", "system" }) {
            NotificationChannel channel = notifications.getNotificationChannel(id);
            assertEquals(id, "action".equals(id) ? NotificationManager.IMPORTANCE_HIGH
                : NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        }
        assertNotNull(MainActivity.appUpdateManager);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            // A minimal GET request with a gesture; a null url makes getUrl return null, which the
            // client is expected to refuse.
            @Override public Uri getUrl() { return url == null ? null : Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void navigationKeepsTheAppInsideAndHandsApprovedLinksToTheSystem() {
        MainActivity activity = AppHarness.launch().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client instanceof NativeShellWebViewClient);

        // Main-frame loads of the app origin and of the local offline page return false, so the
        // WebView loads them itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.vendor.example/orders/7", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/offline.html?retry=x", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // These three, plain https, plain http and a custom scheme with a host, are overridden and
        // each opened with ACTION_VIEW on the same URL.
        for (String external : new String[] { "https://docs.example.org/a", "http://example.org/",
            "alipays://platformapi/startapp?appId=1" }) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(external, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(external, started.getDataString());
        }

        // A subframe external link, javascript:, intent:, a null URL and a null request all return
        // true, and no activity is started for any of them.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://docs.example.org/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan#Intent;scheme=zxing;end", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(null, true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void capacitorServesTheOfflinePageWithItsRetry() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        String loaded = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        String retry = "?retry=https%3A%2F%2Fapp.vendor.example%2F";
        // The launch lands on the offline page, and the bridge's error URL is that same URL,
        // including the retry query.
        assertEquals("https://localhost/offline.html" + retry, loaded);
        assertEquals(loaded, activity.getBridge().getErrorUrl());
        WebResourceResponse page = activity.getBridge().getLocalServer()
            .shouldInterceptRequest(request(loaded, true));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(html.contains("id=\"retry\""));
        assertTrue(html.contains("get('retry')"));
    }

    @Test
    public void originRules() {
        // The host is compared without regard to case, and the explicit port 443 is accepted.
        // Another scheme, another port, user info, a host that only begins with the origin's host,
        // or null are all refused.
        assertTrue(NativeOriginPolicy.isTrustedRemote("https://APP.vendor.example:443/x", "https://app.vendor.example"));
        assertFalse(NativeOriginPolicy.isTrustedRemote("http://app.vendor.example/", "https://app.vendor.example"));
        assertFalse(NativeOriginPolicy.isTrustedRemote("https://app.vendor.example:8443/", "https://app.vendor.example"));
        assertFalse(NativeOriginPolicy.isTrustedRemote("https://u@app.vendor.example/", "https://app.vendor.example"));
        assertFalse(NativeOriginPolicy.isTrustedRemote("https://app.vendor.example.evil.example/", "https://app.vendor.example"));
        assertFalse(NativeOriginPolicy.isTrustedRemote(null, "https://app.vendor.example"));
        // The offline page is accepted only at /offline.html on localhost, here under the
        // capacitor scheme; http is refused.
        assertTrue(NativeOriginPolicy.isBundledOffline("capacitor://localhost/offline.html"));
        assertFalse(NativeOriginPolicy.isBundledOffline("https://localhost/other.html"));
        assertFalse(NativeOriginPolicy.isBundledOffline("http://localhost/offline.html"));
        // External links carrying user info, or an opaque URI with no host, are not approved.
        assertFalse(NativeOriginPolicy.isApprovedExternal("https://user@example.org/"));
        assertFalse(NativeOriginPolicy.isApprovedExternal("alipays:no-host"));
    }

    @Test
    public void bootstrapFillsItsPlaceholdersAndIsLoggedForTheAppOrigin() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        String script = NativeBootstrap.script(activity, "https://app.vendor.example", "android");
        // No placeholder token may remain. The origin is JSON-escaped, so its slashes appear as
        // \/, and the version values are filled as 0.1.11 and 13.
        assertFalse(script, script.contains("__GARVEBEX_"));
        assertTrue(script, script.contains("remoteOrigin: \"https:\\/\\/app.vendor.example\""));
        assertTrue(script.contains("platform: \"android\""));
        assertTrue(script.contains("appVersion: \"0.1.11\""));
        assertTrue(script.contains("appVersionCode: 13"));

        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing the offline page must not evaluate the script that reads the bootstrap object.
        client.onPageFinished(webView, webView.getUrl());
        assertNotEquals("offline page is not read", "window.GarveBexNative || null",
            shadowOf(webView).getLastEvaluatedJavascript());

        // The offline page's Retry navigates the WebView itself to the app's origin.
        shadowOf(webView).pushEntryToHistory("https://app.vendor.example/");
        // After the history entry, the WebView's URL is the app origin, so finishing that page
        // evaluates the bootstrap read.
        client.onPageFinished(webView, "https://app.vendor.example/");
        assertEquals("window.GarveBexNative || null", shadowOf(webView).getLastEvaluatedJavascript());
        // Two results go to the same callback: the "null" result logs nothing and the object
        // result logs once at INFO, so the tag holds exactly one entry.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"platform\":\"android\"}");
        assertEquals(1, ShadowLog.getLogsForTag("NS0_BOOTSTRAP").size());
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("NS0_BOOTSTRAP").get(0).type);
        assertEquals("{\"platform\":\"android\"}", ShadowLog.getLogsForTag("NS0_BOOTSTRAP").get(0).msg);
    }

    @Test
    public void exitAppResolvesThenFinishes() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        JSONObject answer = AppHarness.call(activity, "NativeBack", "exitApp", "{}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Finishing is awaited rather than checked at once, because it follows the successful
        // answer instead of happening before it.
        AppHarness.await(activity::isFinishing);
    }

    private static void drawn(MainActivity activity) {
        // Dispatches a pre-draw and idles the main looper, so pre-draw listeners and posted work
        // have run before the checks that follow.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoFullscreenShowsInABlackOverlayAndBackRestoresTheWindow() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // Preparing with landscape makes the next full-screen view request SENSOR_LANDSCAPE; the
        // orientation captured just after is compared once full screen ends.
        JSONObject answer = AppHarness.call(activity, "NativeCapabilities", "prepareVideoFullscreen",
            "{\"orientation\":\"landscape\"}");
        assertTrue(answer.getJSONObject("data").getBoolean("prepared"));
        int before = activity.getRequestedOrientation();

        WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        assertTrue(chrome instanceof NativeShellWebChromeClient);
        AtomicInteger hidden = new AtomicInteger();
        View video = new View(activity);
        // The video is wrapped in a FrameLayout with an opaque black background, added directly to
        // the decor view.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        drawn(activity);
        FrameLayout overlay = (FrameLayout) video.getParent();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertSame(decor, overlay.getParent());
        assertEquals(0xFF000000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        AtomicInteger declined = new AtomicInteger();
        // A second show while one is already up is declined by calling its callback at once, and
        // the first overlay stays in place.
        chrome.onShowCustomView(new View(activity), declined::incrementAndGet);
        assertEquals(1, declined.get());

        // Back during full screen removes the overlay, calls the first hide callback once,
        // restores the earlier orientation and leaves the activity running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        drawn(activity);
        assertNull(overlay.getParent());
        assertEquals(1, hidden.get());
        assertEquals(before, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        View second = new View(activity);
        // A second video shown without preparing again. Hiding it through onHideCustomView removes
        // its overlay, and the shared counter staying at 1 shows its callback is not called on
        // that path.
        chrome.onShowCustomView(second, hidden::incrementAndGet);
        drawn(activity);
        ViewGroup secondOverlay = (ViewGroup) second.getParent();
        chrome.onHideCustomView();
        drawn(activity);
        assertNull(secondOverlay.getParent());
        assertEquals(1, hidden.get());
    }
}
