// Added by NativeShellWebView as a document-start script in frames of the app's origin;
// NativeBootstrap.script fills the four placeholders.
(function () {
  window.GarveBexNative = Object.freeze({
    remoteOrigin: __GARVEBEX_REMOTE_ORIGIN_JSON__,
    platform: __GARVEBEX_PLATFORM_JSON__,
    appVersion: __GARVEBEX_APP_VERSION_JSON__,
    appVersionCode: __GARVEBEX_APP_VERSION_CODE_JSON__
  });
})();
