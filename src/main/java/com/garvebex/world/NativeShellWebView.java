package com.garvebex.world;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.CapacitorWebView;

import java.io.IOException;
import java.util.Collections;

public class NativeShellWebView extends CapacitorWebView {
    private boolean bootstrapRegistered = false;

    public NativeShellWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadUrl(String url) {
        // The bootstrap is set up once per WebView, on a load of the remote origin. The flag is set
        // only once it is registered, so until then each such load gets the offline page.
        if (!bootstrapRegistered && NativeOriginPolicy.isTrustedRemote(url, "https://app.vendor.example")) {
            // Without document-start script support, the offline page loads instead of the remote
            // page.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                super.loadUrl(offlineUrl());
                return;
            }
            try {
                // The script runs only in frames whose origin is the listed one.
                WebViewCompat.addDocumentStartJavaScript(
                    this,
                    NativeBootstrap.script(getContext(), "https://app.vendor.example", "android"),
                    Collections.singleton("https://app.vendor.example")
                );
            } catch (IOException | RuntimeException error) {
                super.loadUrl(offlineUrl());
                return;
            }
            bootstrapRegistered = true;
        }
        super.loadUrl(url);
    }

    private String offlineUrl() {
        // The remote start URL is passed URL-encoded as the retry parameter.
        return "https://localhost/offline.html?retry=" + Uri.encode("https://app.vendor.example/");
    }
}
