/*
 * Capacitor host activity that registers two native plugins, creates notification channels and
 * owns the static AppUpdateManager, forwarding resume, pause and destroy to it. Once the bridge
 * has loaded, it installs the shell's WebView client and a chrome client that sends fullscreen
 * video to a single NativeFullscreenHost. The update manager exists from onCreate until onDestroy
 * sets it back to null.
 */
package com.garvebex.world;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Package-visible static field; volatile makes each assignment visible across threads. It is
     * null before onCreate and after onDestroy.
     */
    static volatile AppUpdateManager appUpdateManager;

    private NativeFullscreenHost fullscreenHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge from the
        // plugins known at that point.
        registerPlugin(NativeBackPlugin.class);
        registerPlugin(NativeCapabilitiesPlugin.class);
        super.onCreate(savedInstanceState);
        createNotificationChannels();
        appUpdateManager = new AppUpdateManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        appUpdateManager.onResume();
    }

    @Override
    public void onPause() {
        // Pause and destroy are forwarded before the superclass call, mirroring resume, which is
        // forwarded after super.onResume.
        appUpdateManager.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        appUpdateManager.onDestroy();
        appUpdateManager = null;
        super.onDestroy();
    }

    @Override
    protected void load() {
        super.load();
        installNativeWebViewClient(bridge);
        // The host is created, and its back callback added, only once even if load runs again. The
        // chrome client is reinstalled each time with that same host.
        if (fullscreenHost == null) {
            fullscreenHost = new NativeFullscreenHost(this);
            fullscreenHost.install();
        }
        installNativeWebChromeClient(bridge, fullscreenHost);
    }

    @Nullable
    NativeFullscreenHost getFullscreenHost() {
        return fullscreenHost;
    }

    private void createNotificationChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        String[] ids = new String[] { "work", "action", "report", "system" };
        int[] names = new int[] {
            R.string.notification_channel_work,
            R.string.notification_channel_action,
            R.string.notification_channel_report,
            R.string.notification_channel_system
        };
        for (int index = 0; index < ids.length; index += 1) {
            // Only the action channel gets high importance; the other three use default
            // importance.
            int importance = "action".equals(ids[index])
                ? NotificationManager.IMPORTANCE_HIGH
                : NotificationManager.IMPORTANCE_DEFAULT;
            manager.createNotificationChannel(new NotificationChannel(
                ids[index], getString(names[index]), importance
            ));
        }
    }

    static void installNativeWebViewClient(@Nullable Bridge bridge) {
        if (bridge == null) return;
        bridge.setWebViewClient(new NativeShellWebViewClient(bridge));
    }

    static void installNativeWebChromeClient(
        @Nullable Bridge bridge,
        @Nullable NativeFullscreenHost fullscreenHost
    ) {
        if (bridge == null || fullscreenHost == null) return;
        bridge.getWebView().setWebChromeClient(new NativeShellWebChromeClient(
            bridge,
            fullscreenHost
        ));
    }
}
