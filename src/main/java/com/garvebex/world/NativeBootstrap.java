/*
 * Builds the script injected into the web page by reading a bundled asset and replacing its
 * placeholder tokens with the given origin, platform and app version values.
 */
package com.garvebex.world;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NativeBootstrap {
    private NativeBootstrap() {}

    static String script(Context context, String remoteOrigin, String platform) throws IOException {
        try (InputStream input = context.getAssets().open("garvebex-native-bootstrap.js")) {
            // JSONObject.quote wraps each value in double quotes with JSON escaping, so the value
            // lands in the script as a string literal. The version code is inserted as a bare
            // number.
            return readUtf8(input)
                .replace("__GARVEBEX_REMOTE_ORIGIN_JSON__", JSONObject.quote(remoteOrigin))
                .replace("__GARVEBEX_PLATFORM_JSON__", JSONObject.quote(platform))
                .replace("__GARVEBEX_APP_VERSION_JSON__", JSONObject.quote("0.1.11"))
                .replace("__GARVEBEX_APP_VERSION_CODE_JSON__", Integer.toString(13));
        }
    }

    /**
     * Collects every byte before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte reads still decodes correctly. The caller closes the stream.
     */
    static String readUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
