package com.garvebex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void startRegistersPluginsLoadsTheShellAndCreatesChannels() {
        MainActivity activity = AppHarness.launch().get();

        assertNotNull(activity.getBridge().getPlugin("NativeBack"));
        assertNotNull(activity.getBridge().getPlugin("NativeCapabilities"));
        WebView webView = activity.getBridge().getWebView();
        assertTrue(webView instanceof NativeShellWebView);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://app.vendor.example")
            || loaded.equals("https://localhost/offline.html?retry=https%3A%2F%2Fapp.vendor.example%2F"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(4, notifications.getNotificationChannels().size());
        for (String id : new String[] { "work", "action", "report", "system" }) {
            NotificationChannel channel = notifications.getNotificationChannel(id);
            assertEquals(id, "action".equals(id) ? NotificationManager.IMPORTANCE_HIGH
                : NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        }
        assertNotNull(MainActivity.appUpdateManager);
    }
}
