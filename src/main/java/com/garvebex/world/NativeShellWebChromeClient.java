/*
 * Capacitor chrome client that hands WebView fullscreen video to a NativeFullscreenHost, which
 * shows the custom view when fullscreen starts and removes it when fullscreen ends.
 */
package com.garvebex.world;

import android.view.View;
import android.webkit.WebChromeClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

public class NativeShellWebChromeClient extends BridgeWebChromeClient {
    private final NativeFullscreenHost fullscreen;

    public NativeShellWebChromeClient(Bridge bridge, NativeFullscreenHost fullscreen) {
        super(bridge);
        this.fullscreen = fullscreen;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        fullscreen.show(view, callback);
    }

    @Override
    public void onHideCustomView() {
        fullscreen.hide();
    }
}
