/*
 * Checks and holds the android section of an update manifest. parse reads a service envelope whose
 * code must be 0 and takes data.value.android, while parseAndroid takes that object directly. Both
 * go through the private constructor, which throws on the first invalid field, so every instance
 * has passed all checks. The instance then answers whether an installed version code is older than
 * this release or below its minimum, and which release notes to show for a locale.
 */
package com.garvebex.world;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdateManifest {
    /**
     * Upper bound on the declared APK size: 512 × 1024 × 1024 = 536,870,912 bytes (512 MiB),
     * computed in long arithmetic because of the L suffixes.
     */
    static final long MAX_APK_BYTES = 512L * 1024L * 1024L;

    final String versionName;
    final int versionCode;
    final int minVersionCode;
    final String url;
    final String sha256;
    final long size;
    final String[] notesEnglish;
    final String[] notesChinese;
    /**
     * The JSON text of the android object as org.json re-serializes it, not the original input
     * string.
     */
    final String sourceJson;

    private AppUpdateManifest(JSONObject android) throws JSONException {
        versionName = requiredText(android, "version", 64);
        versionCode = android.getInt("versionCode");
        minVersionCode = android.optInt("minVersionCode", 0);
        // versionCode must be positive and minVersionCode must lie in 0..versionCode; for example,
        // versionCode 13 with minVersionCode 14 is rejected.
        if (versionCode <= 0 || minVersionCode < 0 || minVersionCode > versionCode) {
            throw new IllegalArgumentException("Invalid Android version code");
        }
        url = validatedApkUrl(requiredText(android, "url", 2048));
        // The 64-character cap and the regex below together require exactly 64 hex digits.
        // Lowercasing lets upper-case hex in the manifest equal the lower-case digest produced by
        // AppUpdateVerifier.sha256.
        sha256 = requiredText(android, "sha256", 64).toLowerCase(Locale.ROOT);
        if (!sha256.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid APK SHA-256");
        size = android.getLong("size");
        if (size <= 0 || size > MAX_APK_BYTES) throw new IllegalArgumentException("Invalid APK size");
        JSONObject log = android.getJSONObject("changeLog");
        notesEnglish = readNotes(log.getJSONObject("en").getJSONArray("content"));
        notesChinese = readNotes(log.getJSONObject("ch").getJSONArray("content"));
        sourceJson = android.toString();
    }

    static AppUpdateManifest parse(String source) throws JSONException {
        JSONObject envelope = new JSONObject(source);
        // A nonzero code rejects the whole response, and a missing data or value object throws
        // JSONException from getJSONObject.
        if (envelope.getInt("code") != 0) throw new IllegalArgumentException("Update service returned an error");
        JSONObject value = envelope.getJSONObject("data").getJSONObject("value");
        // Returns null rather than throwing when android is absent or JSON null, so callers must
        // handle a null manifest.
        if (!value.has("android") || value.isNull("android")) return null;
        return new AppUpdateManifest(value.getJSONObject("android"));
    }

    static AppUpdateManifest parseAndroid(String source) throws JSONException {
        return new AppUpdateManifest(new JSONObject(source));
    }

    boolean isNewerThan(int installedVersionCode) {
        return versionCode > installedVersionCode;
    }

    /**
     * For example, installed 10 with minVersionCode 12 gives true; with the default minVersionCode
     * 0, no non-negative installed code is ever required to update.
     */
    boolean isRequiredFor(int installedVersionCode) {
        return installedVersionCode < minVersionCode;
    }

    /**
     * The language zh picks the Chinese notes and every other language picks English. If the
     * picked list is empty, the other list is returned, and that list may be empty too.
     */
    String[] notesFor(Locale locale) {
        boolean chinese = "zh".equals(locale.getLanguage());
        String[] primary = chinese ? notesChinese : notesEnglish;
        if (primary.length > 0) return primary;
        return chinese ? notesEnglish : notesChinese;
    }

    private static String requiredText(JSONObject object, String name, int maxLength) throws JSONException {
        String value = object.getString(name).trim();
        if (value.isEmpty() || value.length() > maxLength) throw new IllegalArgumentException("Invalid " + name);
        return value;
    }

    /**
     * Allows at most 20 notes, each 1 to 500 characters after trimming.
     */
    private static String[] readNotes(JSONArray value) throws JSONException {
        if (value.length() > 20) throw new IllegalArgumentException("Too many release notes");
        String[] notes = new String[value.length()];
        for (int index = 0; index < notes.length; index += 1) {
            String note = value.getString(index).trim();
            if (note.isEmpty() || note.length() > 500) throw new IllegalArgumentException("Invalid release note");
            notes[index] = note;
        }
        return notes;
    }

    private static String validatedApkUrl(String value) {
        try {
            URI uri = new URI(value);
            // Accepts only https on one of two fixed hosts, with no user info, the default port or
            // 443, no query or fragment, and a path ending in .apk. For example, a :8443 port or a
            // ?token query is refused.
            boolean trustedHost = "app.vendor.example".equals(uri.getHost())
                || "download.vendor.example".equals(uri.getHost());
            boolean plainHttps = "https".equals(uri.getScheme())
                && trustedHost
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getQuery() == null
                && uri.getFragment() == null
                && uri.getPath() != null
                && uri.getPath().endsWith(".apk");
            if (!plainHttps) throw new IllegalArgumentException("APK URL is not allowed");
            return uri.toString();
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid APK URL", error);
        }
    }
}
