/*
 * Runs the app's real launch under Robolectric as a standalone program rather than inside a test
 * suite. main hands this class to JUnit, and its one test installs a WebView package, then builds
 * MainActivity through create, start and resume. It then prints the WebView class, the loaded URL,
 * both plugins, the notification channels and whether an update dialog appeared. The exit status
 * reports whether that test passed.
 */
package com.garvebex.world;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric hosts the app. The launcher does only the device's part (an installed
 * WebView), then creates, starts and resumes the real MainActivity and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore runs the @Test methods of this class, here only start, under the
        // RobolectricTestRunner named on the class, and collects any failures instead of throwing
        // them.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exiting explicitly ends the JVM whatever other threads are still running; the status is
        // 0 only when no test failed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's part: a WebView package, installed, that Capacitor reads the version of. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        // The package must be registered both with the shadow PackageManager and with
        // ShadowWebView, so a lookup of the current WebView package finds it together with its
        // versionName.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(webView);
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void start() throws InterruptedException {
        installWebView();
        // setup() drives create, start, postCreate, resume and visible in that order, so the
        // Capacitor bridge exists and the first page load has already been requested when get()
        // returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        System.out.println("WebView: " + webView.getClass().getName());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        // A plugin that is not registered prints "missing" instead of throwing, so the rest of the
        // report still prints.
        for (String plugin : new String[] { "NativeBack", "NativeCapabilities" }) {
            System.out.println("plugin " + plugin + ": "
                + (bridge.getPlugin(plugin) == null ? "missing" : bridge.getPlugin(plugin).getInstance().getClass().getName()));
        }
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel " + channel.getId() + " \"" + channel.getName() + "\" importance " + channel.getImportance());
        }
        // On resume AppUpdateManager fetched the update manifest; its answer arrives on the main looper.
        for (int wait = 0; wait < 50 && ShadowDialog.getLatestDialog() == null; wait += 1) {
            // The loop polls at most 50 times at 100 ms each, about five seconds. Sleeping gives
            // the other thread time to finish, and idling the main looper then runs whatever it
            // posted, including showing a dialog.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The latest dialog is null when the loop ran out without one. The cast treats any dialog
        // that did appear as an AlertDialog carrying the update version view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(dialog == null
            ? "update dialog: none (no newer version, or no update server reached)"
            : "update dialog: " + ((TextView) dialog.findViewById(R.id.updateVersion)).getText());
    }
}
