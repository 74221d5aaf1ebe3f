/*
 * Downloads an APK into a destination file, making at most four requests so that up to three
 * redirects are followed by hand and each hop's URL is checked against an allowed host set. On a
 * 200 response, download hands off to writeResponse. writeResponse streams the body into a sibling
 * ".download" file and renames it over the destination only when the byte count exactly matches
 * the declared size. Other statuses, a missing Location header or too many hops raise IOException,
 * and a URL that is not allowed raises IllegalArgumentException.
 */
package com.garvebex.world;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Set;

final class AppUpdateDownloader {
    /**
     * Called after each written chunk with the running total; throwing here aborts the download
     * and the partial file is deleted.
     */
    interface ProgressListener { void onProgress(long downloadedBytes) throws IOException; }
    private static final Set<String> PRODUCTION_HOSTS = Set.of(
            "app.vendor.example", "download.vendor.example");

    private AppUpdateDownloader() { }

    /**
     * Uses the built-in host set; the overload below takes the host set as a parameter.
     */
    static File download(URI url, File destination, long expectedBytes,
                         ProgressListener listener) throws IOException {
        return download(url, destination, expectedBytes, listener, PRODUCTION_HOSTS);
    }

    static File download(URI url, File destination, long expectedBytes,
                         ProgressListener listener, Set<String> hosts) throws IOException {
        if (expectedBytes <= 0 || expectedBytes > AppUpdateManifest.MAX_APK_BYTES) throw new IOException("Invalid APK size");
        URI current = url;
        // For example, 301 then 302 then 200 succeeds on the third pass, while four redirects in a
        // row end the loop.
        for (int i = 0; i < 4; i++) {
            validateRemote(current, hosts);
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            // Redirects are followed manually so that validateRemote checks every Location target
            // before it is contacted.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
            // Asks for an uncompressed body, so the counted bytes can be compared with
            // expectedBytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    writeResponse(connection, destination, expectedBytes, listener);
                    return destination;
                }
                if (status < 300 || status >= 400) throw new IOException("Download returned HTTP " + status);
                String location = connection.getHeaderField("Location");
                if (location == null) throw new IOException("Download redirect has no destination");
                // resolve lets a relative Location such as "/v2/app.apk" keep the current scheme
                // and host.
                current = current.resolve(location);
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many download redirects");
    }

    // Allows HTTPS to a listed host, or plain HTTP to the loopback address.
    private static void validateRemote(URI url, Set<String> hosts) {
        String scheme = url.getScheme();
        String host = url.getHost();
        boolean loopbackHttp = "http".equals(scheme) && ("127.0.0.1".equals(host)
                || "localhost".equals(host));
        boolean production = "https".equals(scheme) && hosts.contains(host);
        // A port of -1 means none was given; 443 is accepted explicitly, and loopback HTTP may use
        // any port.
        if (url.getUserInfo() != null || (url.getPort() != -1 && url.getPort() != 443
                && !loopbackHttp) || url.getQuery() != null
                || url.getFragment() != null || url.getPath() == null
                || !(production || loopbackHttp)) {
            throw new IllegalArgumentException("Download URL is not allowed");
        }
    }

    private static void writeResponse(HttpURLConnection connection, File destination,
                                      long expectedBytes, ProgressListener listener) throws IOException {
        long downloaded = 0;
        File parent = destination.getParentFile();
        if (parent == null || !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("No update directory");
        // Writing to a sibling file leaves any earlier APK at the destination untouched until the
        // new one is complete.
        File partial = new File(destination.getPath() + ".download");
        if (partial.exists() && !partial.delete()) throw new IOException("Unable to replace the partial APK");
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                downloaded += read;
                // Counting happens before the write, so an oversized chunk is never written to
                // disk.
                if (downloaded > expectedBytes) throw new IOException("APK exceeds the declared size");
                output.write(buffer, 0, read);
                if (listener != null) listener.onProgress(downloaded);
            }
            if (downloaded != expectedBytes) throw new IOException("APK size does not match the manifest");
            if (destination.exists() && !destination.delete())
                throw new IOException("Unable to replace the previous APK");
            if (!partial.renameTo(destination)) throw new IOException("Unable to finalize the APK download");
        } finally { if (partial.exists()) partial.delete(); }
    }
}
