/*
 * URL predicates for the native shell, each working only on the strings it is given. Every method
 * parses with URI.create and returns false on any RuntimeException, which covers both malformed
 * input and a null URL. Every method rejects a URL with user info, and where a port is checked it
 * must be absent or 443.
 */
package com.garvebex.world;

import androidx.annotation.Nullable;

import java.net.URI;

public final class NativeOriginPolicy {
    private NativeOriginPolicy() {}

    public static boolean isTrustedRemote(@Nullable String rawUrl, String rawOrigin) {
        try {
            URI origin = URI.create(rawOrigin);
            URI url = URI.create(rawUrl);
            // Both URIs must pass isHttpsOrigin before their hosts are compared ignoring case. A
            // different host case, an explicit 443 or any path still matches, while port 8443 does
            // not.
            return isHttpsOrigin(origin) && isHttpsOrigin(url) && origin.getHost().equalsIgnoreCase(url.getHost());
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static boolean isBundledOffline(@Nullable String rawUrl) {
        try {
            URI url = URI.create(rawUrl);
            boolean hasTrustedScheme = "https".equalsIgnoreCase(url.getScheme())
                || "capacitor".equalsIgnoreCase(url.getScheme());
            int port = url.getPort();
            // Only the path is compared, so a query such as the retry parameter in the shell's
            // offline URL still passes.
            return hasTrustedScheme
                && "localhost".equalsIgnoreCase(url.getHost())
                && (port == -1 || port == 443)
                && "/offline.html".equals(url.getPath())
                && url.getUserInfo() == null;
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static boolean isApprovedExternal(@Nullable String rawUrl) {
        try {
            URI url = URI.create(rawUrl);
            String scheme = url.getScheme();
            // The one custom scheme handled here needs only a host; any other URL must use http or
            // https and have a host, so, for example, a mailto URL returns false.
            if ("alipays".equalsIgnoreCase(scheme)) {
                return url.getHost() != null && url.getUserInfo() == null;
            }
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && url.getHost() != null
                && url.getUserInfo() == null;
        } catch (RuntimeException error) {
            return false;
        }
    }

    private static boolean isHttpsOrigin(URI uri) {
        int port = uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null
            && (port == -1 || port == 443)
            && uri.getUserInfo() == null;
    }
}
