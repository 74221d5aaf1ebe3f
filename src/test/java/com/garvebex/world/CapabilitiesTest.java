/*
 * Drives the NativeCapabilities plugin end to end through the same JavaScript bridge the page
 * uses, with a fresh MainActivity for each test, and checks both the intents it starts and the
 * JSON answers it sends back. Before each test, a temporary folder is handed to PickedDocuments
 * and that provider is registered, so picker results can point at real content URIs. After each
 * test, the harness tears down every launched activity. Picker flows keep a fixed order: post the
 * call, wait for the activity started for result, deliver a result code and intent, then wait for
 * the answer carrying the matching callback id. The other tests cover chunked reads, sharing,
 * window security flags, settings screens, saving a download into MediaStore through a local HTTPS
 * stub, location permission and fixes, and haptics.
 */
package com.garvebex.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.HapticFeedbackConstants;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowVibrator;

import stubs.StubUpdateServer;

/**
 * The Robolectric runner simulates the Android framework, its shadows and the main looper inside
 * the JVM, which the bridge calls and looper idling below depend on.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesTest {
    /**
     * TemporaryFolder gives each test its own empty folder and deletes it afterwards. The folder
     * backs both the picked documents and the files the HTTPS stub serves.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @After
    public void close() throws ReflectiveOperationException {
        // closeAll pauses, stops and destroys every activity launched during the test and clears
        // FileProvider's static root cache, so no state from this test carries into the next.
        AppHarness.closeAll();
    }

    @Before
    public void launch() throws Exception {
        // The provider resolves every URI against this static field, so it must be set before the
        // provider is registered and before any picker result is read back.
        PickedDocuments.folder = folder.getRoot();
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
        activity = AppHarness.launch().get();
    }

    /**
     * Blocks until the answer with this call's callback id arrives, so it only suits methods that
     * answer without an activity result being delivered first.
     */
    private JSONObject call(String method, String options) throws Exception {
        return AppHarness.call(activity, "NativeCapabilities", method, options);
    }

    private ShadowActivity.IntentForResult awaitStarted() throws InterruptedException {
        // peek leaves the started intent in place while polling; the get below then consumes it,
        // so the next wait only sees a later start.
        AppHarness.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Posts the call, waits for the activity it starts, and answers it as the other app would. */
    private JSONObject pick(String method, String options, int resultCode, Intent result, Intent[] started)
        throws Exception {
        // The call is only posted here, because its answer is awaited after the activity result
        // has been delivered.
        String callback = AppHarness.post(activity, "NativeCapabilities", method, options);
        ShadowActivity.IntentForResult request = awaitStarted();
        // The started intent is handed out through the one-element array, so callers can check its
        // action and type alongside the answer.
        started[0] = request.intent;
        // receiveResult hands the result code and data to the activity as if the other app had
        // finished, which is what lets the pending call resolve.
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        return AppHarness.answer(activity, callback);
    }

    private static void assertNoFile(JSONObject answer) throws Exception {
        assertTrue(answer.getBoolean("success"));
        // A cancelled pick still succeeds; it is accepted whether data is missing entirely or is
        // present without a file key.
        assertFalse(answer.optJSONObject("data") != null && answer.getJSONObject("data").has("file"));
    }

    private File document(String name, byte[] bytes) throws Exception {
        // Files are written into the folder that PickedDocuments serves, so a name given here
        // matches PickedDocuments.uri(name).
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void handles(String action) {
        // Registers a resolvable handler for the action; until a test calls this, the camera and
        // share methods answer UNAVAILABLE, as their first calls show.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void pickPhotoFromPhotos() throws Exception {
        // Four bytes, so the size reported through the provider's SIZE column must be 4.
        document("cat.png", new byte[] { 1, 2, 3, 4 });
        Intent[] started = new Intent[1];
        JSONObject answer = pick("pickPhoto", "{\"source\":\"photos\"}", Activity.RESULT_OK,
            new Intent().setData(PickedDocuments.uri("cat.png")), started);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started[0].getAction());
        assertEquals("image/*", started[0].getType());
        JSONObject file = answer.getJSONObject("data").getJSONObject("file");
        assertEquals(PickedDocuments.uri("cat.png").toString(), file.getString("uri"));
        assertEquals("cat.png", file.getString("name"));
        assertEquals("image/png", file.getString("mime"));
        assertEquals(4, file.getLong("size"));
        // A document picked from another provider is not temporary, unlike a camera capture, whose
        // file the later read deletes.
        assertFalse(file.getBoolean("temporary"));

        // The same flow with RESULT_CANCELED and no data intent must still answer success without
        // a file.
        answer = pick("pickPhoto", "{\"source\":\"photos\"}", Activity.RESULT_CANCELED, null, started);
        assertNoFile(answer);
    }

    @Test
    public void pickPhotoFromCameraThenReadTheTemporaryFile() throws Exception {
        // With no camera activity resolvable, the call fails with UNAVAILABLE before any activity
        // is started.
        JSONObject answer = call("pickPhoto", "{\"source\":\"camera\"}");
        assertEquals("UNAVAILABLE", answer.getJSONObject("error").getString("code"));

        handles(MediaStore.ACTION_IMAGE_CAPTURE);
        String callback = AppHarness.post(activity, "NativeCapabilities", "pickPhoto", "{\"source\":\"camera\"}");
        ShadowActivity.IntentForResult request = awaitStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The capture intent carries a FileProvider URI under the app's own authority. Its last
        // path segment names a file in the cache dir, which the test fills in as a camera app
        // would.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.garvebex.world.fileprovider", output.getAuthority());
        File photo = new File(activity.getCacheDir(), output.getLastPathSegment());
        assertTrue(photo.getName().startsWith("camera-"));
        // These three bytes must come back as the reported size 3 and later as the decoded read.
        Files.write(photo.toPath(), new byte[] { 9, 8, 7 });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        JSONObject file = AppHarness.answer(activity, callback).getJSONObject("data").getJSONObject("file");
        assertEquals(output.toString(), file.getString("uri"));
        assertEquals("image/jpeg", file.getString("mime"));
        assertEquals(3, file.getLong("size"));
        assertTrue(file.getBoolean("temporary"));

        // A read with temporary true returns the bytes and then removes the cache file, as the
        // exists check after it shows.
        JSONObject read = call("readFile", new JSONObject().put("uri", output.toString()).put("temporary", true).toString());
        assertArrayEquals(new byte[] { 9, 8, 7 }, Base64.decode(read.getJSONObject("data").getString("data"), 0));
        assertFalse(photo.exists());

        // A cancelled capture also removes its prepared output file, even though bytes were
        // written to it before the result arrived.
        callback = AppHarness.post(activity, "NativeCapabilities", "pickPhoto", "{\"source\":\"camera\"}");
        request = awaitStarted();
        output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        File cancelled = new File(activity.getCacheDir(), output.getLastPathSegment());
        Files.write(cancelled.toPath(), new byte[] { 1 });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNoFile(AppHarness.answer(activity, callback));
        assertFalse(cancelled.exists());
    }

    @Test
    public void pickFilesResolvesEveryPickedFileInOrder() throws Exception {
        document("b.txt", new byte[] { 1 });
        document("a.pdf", new byte[] { 1, 2 });
        Intent result = new Intent();
        // The clip holds b.txt first and a.pdf appended after it, so the answer must keep clip
        // order, not name order.
        ClipData clip = ClipData.newRawUri("", PickedDocuments.uri("b.txt"));
        clip.addItem(new ClipData.Item(PickedDocuments.uri("a.pdf")));
        result.setClipData(clip);
        Intent[] started = new Intent[1];
        JSONObject answer = pick("pickFiles", "{\"allowMultiple\":true}", Activity.RESULT_OK, result, started);
        assertTrue(started[0].getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals("*/*", started[0].getType());
        org.json.JSONArray files = answer.getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("b.txt", files.getJSONObject(0).getString("name"));
        assertEquals("a.pdf", files.getJSONObject(1).getString("name"));
        assertEquals("application/pdf", files.getJSONObject(1).getString("mime"));
        assertEquals(2, files.getJSONObject(1).getLong("size"));
    }

    @Test
    public void readFileWholeInChunksAndItsRefusals() throws Exception {
        byte[] bytes = new byte[600];
        // Each byte equals its index, wrapping after 255, so a chunk read from the wrong offset
        // would change the joined content.
        for (int index = 0; index < bytes.length; index += 1) bytes[index] = (byte) index;
        document("notes.txt", bytes);
        String uri = PickedDocuments.uri("notes.txt").toString();

        // With no offset or length the whole file comes back in one answer: the bytes as Base64,
        // the name, the mime from the provider and size 600.
        JSONObject whole = call("readFile", new JSONObject().put("uri", uri).toString()).getJSONObject("data");
        assertEquals("notes.txt", whole.getString("name"));
        assertEquals("text/plain", whole.getString("mime"));
        assertEquals(600, whole.getInt("size"));
        assertArrayEquals(bytes, Base64.decode(whole.getString("data"), 0));

        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        // Chunks of 256 start at 0, 256 and 512. The last holds only 88 bytes, 600 minus 512, and
        // is the only one with end true.
        for (int offset = 0; offset < 600; offset += 256) {
            JSONObject chunk = call("readFile", new JSONObject().put("uri", uri).put("offset", offset)
                .put("length", 256).toString()).getJSONObject("data");
            assertEquals(offset, chunk.getInt("offset"));
            assertEquals(offset == 512, chunk.getBoolean("end"));
            joined.write(Base64.decode(chunk.getString("data"), 0));
        }
        assertArrayEquals(bytes, joined.toByteArray());

        File outside = document("camera-outside.jpg", bytes);
        JSONObject denied = call("readFile", new JSONObject().put("uri", Uri.fromFile(outside).toString()).toString());
        assertEquals("PERMISSION_DENIED", denied.getJSONObject("error").getString("code"));
        assertFalse(call("readFile", "{}").getBoolean("success"));
    }

    @Test
    public void shareArtifactOpensTheChooserWithTheUrl() throws Exception {
        String options = "{\"url\":\"https://app.vendor.example/r/7\",\"filename\":\"Report\"}";
        assertEquals("UNAVAILABLE", call("shareArtifact", options).getJSONObject("error").getString("code"));
        assertFalse(call("shareArtifact", "{\"url\":\"file:///etc/hosts\"}").getBoolean("success"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        handles(Intent.ACTION_CHOOSER);
        // Once ACTION_CHOOSER resolves, the plugin starts a chooser that wraps an ACTION_SEND
        // whose text is the URL.
        assertTrue(call("shareArtifact", options).getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://app.vendor.example/r/7", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setSecureScreenSetsAndClearsFlagSecure() throws Exception {
        int secure = android.view.WindowManager.LayoutParams.FLAG_SECURE;
        assertTrue(call("setSecureScreen", "{\"enabled\":true}").getBoolean("success"));
        // Masking with FLAG_SECURE isolates that one bit, so other window flags the activity sets
        // do not affect the check.
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        call("setSecureScreen", "{\"enabled\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & secure);
    }

    @Test
    public void settingsScreens() throws Exception {
        assertTrue(call("openLocationSettings", "{}").getBoolean("success"));
        Intent location = shadowOf(activity).getNextStartedActivity();
        // The location settings call opens the app's own details screen, addressed by a package:
        // URI, rather than a system-wide location screen.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, location.getAction());
        assertEquals("package:com.garvebex.world", location.getDataString());
        assertTrue(call("openNotificationSettings", "{}").getBoolean("success"));
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.garvebex.world", notifications.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void saveMediaWritesAnAppFileIntoTheMediaStore() throws Exception {
        File served = folder.newFolder("served");
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        Files.write(new File(served, "photo.png").toPath(), png);
        File keystore = new File(System.getProperty("javax.net.ssl.trustStore"));
        // The stub listens on 443, the default port implied by the URLs below. It is given the
        // JVM's javax.net.ssl.trustStore file and the served folder, and try-with-resources closes
        // it even when an assertion fails.
        try (StubUpdateServer server = new StubUpdateServer(443, keystore, null, served)) {
            ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
            // The filename trip/day:1 ends up as trip-day-1.png: the slash and colon become dashes
            // and .png is added.
            JSONObject answer = call("saveMedia", "{\"url\":\"https://app.vendor.example/files/photo.png\","
                + "\"kind\":\"image\",\"filename\":\"trip/day:1\",\"mime\":\"image/png\"}");
            // The whole answer is the assertion message, so a failure shows the plugin's error in
            // full.
            assertEquals(answer.toString(), "saved", answer.getJSONObject("data").getString("result"));
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
            assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.getUri());
            assertEquals("trip-day-1.png", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Pictures/GarveBex", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // The row is inserted with IS_PENDING 1, and the later update sets it to 0, which
            // publishes it; the bytes read back from that row must equal the served file.
            assertEquals(1, (int) insert.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            ShadowContentResolver.UpdateStatement published = resolver.getUpdateStatements().get(0);
            assertEquals(0, (int) published.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            try (java.io.InputStream saved = activity.getContentResolver().openInputStream(published.getUri())) {
                assertArrayEquals(png, saved.readAllBytes());
            }

            // A 404 is reported with its status in the message. Another host or the kind document
            // also fail, and none of these three inserts a row, so the count stays at the first
            // insert.
            JSONObject missing = call("saveMedia", "{\"url\":\"https://app.vendor.example/files/gone.png\",\"kind\":\"image\"}");
            assertEquals("Media download returned HTTP 404", missing.getJSONObject("error").getString("message"));
            assertFalse(call("saveMedia", "{\"url\":\"https://elsewhere.example/files/photo.png\",\"kind\":\"image\"}")
                .getBoolean("success"));
            assertFalse(call("saveMedia", "{\"url\":\"https://app.vendor.example/files/photo.png\",\"kind\":\"document\"}")
                .getBoolean("success"));
            assertEquals(1, resolver.getInsertStatements().size());
        }
    }

    private static Location fix(String provider, double latitude, long age) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis() - age);
        // Wall-clock time and elapsed-realtime nanos are both set back by age milliseconds, so the
        // fix looks equally old on either clock; an age of 10_000 moves the nanos back by
        // 10_000_000_000.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - age * 1_000_000L);
        return location;
    }

    private JSONObject locate(String options) throws Exception {
        return call("getCurrentLocation", options);
    }

    @Test
    public void locationPermissionAndFixes() throws Exception {
        // Advancing the main looper clock twenty minutes first lets elapsedRealtimeNanos exceed
        // the ten-minute age that fix subtracts later, keeping those timestamps positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertEquals("prompt", call("getLocationPermission", "{}").getJSONObject("data").getString("status"));
        // promptIfNeeded false answers PERMISSION_DENIED while the status is prompt, instead of
        // asking for permission.
        assertEquals("PERMISSION_DENIED", locate("{\"promptIfNeeded\":false}").getJSONObject("error").getString("code"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("granted", call("getLocationPermission", "{}").getJSONObject("data").getString("status"));

        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER }) {
            // With every provider disabled and no last known fix, the request below fails with
            // UNAVAILABLE.
            locations.setProviderEnabled(provider, false);
        }
        assertEquals("UNAVAILABLE", locate("{}").getJSONObject("error").getString("code"));

        // A ten-second-old network fix is answered at once, even though the network provider is
        // still disabled.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.2, 10_000));
        assertEquals(31.2, locate("{}").getJSONObject("data").getDouble("latitude"), 0);

        // A fix ten minutes old is too old to answer at once, but answers when the provider stays silent.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.0, 600_000));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // timeoutMs 3000 bounds the wait. The test waits until a request is registered, then
        // advances the clock four seconds, past the timeout, with no new fix, so the stale
        // latitude 30.0 answers.
        String callback = AppHarness.post(activity, "NativeCapabilities", "getCurrentLocation", "{\"timeoutMs\":3000}");
        AppHarness.await(() -> !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(30.0, AppHarness.answer(activity, callback).getJSONObject("data").getDouble("latitude"), 0);

        // Without timeoutMs the request stays open until simulateLocation delivers a fresh fix,
        // and its latitude 32.5 wins over the stale 30.0 still stored.
        callback = AppHarness.post(activity, "NativeCapabilities", "getCurrentLocation", "{}");
        AppHarness.await(() -> !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 32.5, 0));
        assertEquals(32.5, AppHarness.answer(activity, callback).getJSONObject("data").getDouble("latitude"), 0);
    }

    @Test
    public void hapticVibratesEachStyleAndPrepareDoesNothing() throws Exception {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        vibrator.setHasVibrator(true);
        // With a vibrator and amplitude control present the plugin vibrates, and getMilliseconds
        // reads the duration of the last vibration; prepare leaves it at 0.
        vibrator.setHasAmplitudeControl(true);
        assertTrue(call("haptic", "{\"style\":\"prepare\"}").getBoolean("success"));
        assertEquals(0, vibrator.getMilliseconds());
        String[] styles = { "light", "medium", "heavy", "ready" };
        // Each style maps to its own duration: light 12 ms, medium 22, heavy 38, and ready also
        // 38.
        long[] milliseconds = { 12, 22, 38, 38 };
        for (int index = 0; index < styles.length; index += 1) {
            assertTrue(call("haptic", "{\"style\":\"" + styles[index] + "\"}").getBoolean("success"));
            assertEquals(styles[index], milliseconds[index], vibrator.getMilliseconds());
        }

        // Without a vibrator the call still succeeds and falls back to the WebView's CLOCK_TICK
        // haptic feedback, which the test checks after idling the main looper.
        vibrator.setHasVibrator(false);
        assertTrue(call("haptic", "{\"style\":\"light\"}").getBoolean("success"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HapticFeedbackConstants.CLOCK_TICK,
            shadowOf(activity.getBridge().getWebView()).lastHapticFeedbackPerformed());
    }
}
