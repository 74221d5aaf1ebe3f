/*
 * Filters navigations in the Capacitor bridge web view: remote-origin or bundled offline URLs load
 * in place, approved external main-frame links open in a system app, and anything else is blocked.
 * Pages on the remote origin have a page global logged once they finish loading.
 */
package com.garvebex.world;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class NativeShellWebViewClient extends BridgeWebViewClient {
  private final Bridge bridge;

  NativeShellWebViewClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning true cancels the load, so a request without a URL is dropped.
    if (request == null || request.getUrl() == null) {
      return true;
    }

    final String url = request.getUrl().toString();
    if (NativeOriginPolicy.isTrustedRemote(url, "https://app.vendor.example")
      || NativeOriginPolicy.isBundledOffline(url)
    ) {
      // Returning false lets the web view load the URL itself.
      return false;
    }

    // Approved links from subframes are not opened, and both branches fall through to blocking the
    // load in the web view.
    if (request.isForMainFrame() && NativeOriginPolicy.isApprovedExternal(url)) {
      openExternal(url);
    }
    return true;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // What garvebex-native-bootstrap.js left on a page of the app's origin is logged.
    if (NativeOriginPolicy.isTrustedRemote(view.getUrl(), "https://app.vendor.example")) {
      // The callback receives the JSON-encoded result, so a missing global arrives as the string
      // null, which the logger skips.
      view.evaluateJavascript("window.GarveBexNative || null", NativeShellWebViewClient::logBootstrapMessage);
    }
  }

  private static void logBootstrapMessage(String message) {
    if (message != null && !"null".equals(message)) {
      Log.i("NS0_BOOTSTRAP", message);
    }
  }

  private void openExternal(String url) {
    try {
      Uri uri = Uri.parse(url);
      if (bridge.getActivity() != null) {
        bridge.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }
    } catch (ActivityNotFoundException | SecurityException e) {
      Log.w("NS0_NAVIGATION", "No system application accepted an approved external link");
    }
  }

}
