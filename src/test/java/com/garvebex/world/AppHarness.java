package com.garvebex.world;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as Android does and calls its plugins as the page does. */
final class AppHarness {
    private static int callbacks;
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    private AppHarness() {}

    static ActivityController<MainActivity> launch() {
        Start.installWebView();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller;
    }

    /**
     * Closes what a test launched, so that no update manager of one test acts in the next, and
     * forgets FileProvider's roots, which it keeps in a static cache across Robolectric's per-test
     * app folders.
     */
    static void closeAll() throws ReflectiveOperationException {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Posts a plugin call through the bridge's JavaScript interface, as the page does. */
    static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
        String callbackId = "test-" + (++callbacks);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", new JSONObject(options))
            .toString());
        return callbackId;
    }

    /** Runs the main looper until the condition holds, as the device would while other threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 400 && !condition.getAsBoolean(); wait += 1) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Waits for the answer that the bridge sends back to the page for that call. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        for (int wait = 0; wait < 200; wait += 1) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
                if (callbackId.equals(result.optString("callbackId"))) return result;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("No answer to " + callbackId);
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }
}
