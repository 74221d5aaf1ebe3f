/*
 * Answers every request on one HTTPS listener at 127.0.0.1. /update.json gets a JSON envelope
 * whose android entry is rebuilt on each request, using the APK's current size and lowercase hex
 * SHA-256. The release path gets the APK bytes, and /files/ serves regular files that resolve
 * inside the given folder. Anything else gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app names and that can't be had here: the update server
 * (https://updates.example/update.json), the APK host (download.vendor.example) and the web
 * app's /files/ media (app.vendor.example). One HTTPS server on 127.0.0.1 answers for all three
 * names; the app's JVM reaches it through stubs/hosts and trusts its certificate
 * (stubs/make-certificate.sh). The manifest is built on each request from the given APK file:
 * its size and SHA-256 are computed, the rest is given.
 *
 * Run: java stubs/java/stubs/StubUpdateServer.java [--port 443] [--keystore target/stub-tls.p12]
 *      [--apk FILE --version NAME --version-code N [--min-version-code N] [--note TEXT]...]
 *      [--files DIR]
 */
public final class StubUpdateServer implements AutoCloseable {
    /** The release the manifest offers; without one, the manifest's android entry is null. */
    public static final class Release {
        final File apk;
        final String version;
        final int versionCode;
        final int minVersionCode;
        final List<String> notes;

        public Release(File apk, String version, int versionCode, int minVersionCode, List<String> notes) {
            this.apk = apk;
            this.version = version;
            this.versionCode = versionCode;
            this.minVersionCode = minVersionCode;
            this.notes = notes;
        }

        String path() {
            return "/apk/garvebex-" + versionCode + ".apk";
        }
    }

    private final HttpsServer server;
    private final Release release;
    private final File files;

    public StubUpdateServer(int port, File keystore, Release release, File files) throws Exception {
        this.release = release;
        this.files = files;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/update.json")) {
                serveManifest(exchange);
            } else if (release != null && path.equals(release.path())) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(release.apk.toPath()));
            } else if (files != null && path.startsWith("/files/")) {
                Path root = files.toPath().toAbsolutePath().normalize();
                Path file = root.resolve(path.substring("/files/".length())).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void serveManifest(HttpExchange exchange) throws IOException {
        String android = "null";
        if (release != null) {
            byte[] apk;
            try {
                apk = Files.readAllBytes(release.apk.toPath());
            } catch (IOException unreadable) {
                send(exchange, 500, "text/plain", "The APK is unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder notes = new StringBuilder();
            for (String note : release.notes) {
                notes.append(notes.length() == 0 ? "" : ",").append(quote(note));
            }
            String changes = "{\"content\":[" + notes + "]}";
            android = "{\"version\":" + quote(release.version)
                + ",\"versionCode\":" + release.versionCode
                + ",\"minVersionCode\":" + release.minVersionCode
                + ",\"url\":" + quote("https://download.vendor.example" + release.path())
                + ",\"sha256\":" + quote(sha256(apk))
                + ",\"size\":" + apk.length
                + ",\"changeLog\":{\"en\":" + changes + ",\"ch\":" + changes + "}}";
        }
        String envelope = "{\"code\":0,\"data\":{\"value\":{\"android\":" + android + "}}}";
        send(exchange, 200, "application/json", envelope.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", item & 0xff));
            }
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char current : text.toCharArray()) {
            if (current == '"' || current == '\\') quoted.append('\\').append(current);
            else if (current < 0x20) quoted.append(String.format("\\u%04x", (int) current));
            else quoted.append(current);
        }
        return quoted.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        File keystore = new File("target/stub-tls.p12");
        File apk = null;
        File files = null;
        String version = null;
        int versionCode = 0;
        int minVersionCode = 0;
        List<String> notes = new ArrayList<>();
        for (int index = 0; index + 1 < args.length; index += 2) {
            String value = args[index + 1];
            switch (args[index]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--keystore": keystore = new File(value); break;
                case "--apk": apk = new File(value); break;
                case "--version": version = value; break;
                case "--version-code": versionCode = Integer.parseInt(value); break;
                case "--min-version-code": minVersionCode = Integer.parseInt(value); break;
                case "--note": notes.add(value); break;
                case "--files": files = new File(value); break;
                default: throw new IllegalArgumentException("Unknown option " + args[index]);
            }
        }
        Release release = apk == null ? null : new Release(apk, version, versionCode, minVersionCode, notes);
        new StubUpdateServer(port, keystore, release, files);
        System.out.println("Stand-in update server on 127.0.0.1:" + port
            + (release == null ? ", offering no update" : ", offering " + version + " (" + versionCode + ")"));
    }
}
