/*
 * Exercises the app's update flow under Robolectric against a local HTTPS server that serve
 * restarts with a chosen release. Tests launch MainActivity through AppHarness, poll
 * ShadowDialog's latest dialog until the expected one shows, click its buttons and idle the main
 * looper. They then check dialog text, started intents, stored preferences and the downloaded
 * file. packageParserReports sets what PackageManager reports for the installed app and the
 * downloaded archive, which decides whether the signature check passes. manifestRules tests
 * AppUpdateManifest parsing directly, without a server.
 */
package com.garvebex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.StubUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StubUpdateServer server;
    /**
     * The served APK. serve creates it once and reuses it, so its size and hash stay the same
     * across server restarts; a test sets it to null to get a freshly written file.
     */
    private File apk;
    /**
     * Kept so tests can pause and resume the activity, which drives the app's lifecycle-based
     * update checks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void stopServer() throws ReflectiveOperationException {
        AppHarness.closeAll();
        if (server != null) server.close();
    }

    private void serve(Integer versionCode, int minVersionCode) throws Exception {
        if (server != null) server.close();
        if (apk == null) {
            apk = folder.newFile("release.apk");
            // The fixed seed 7 makes a recreated file byte-identical, so its size and SHA-256
            // match the earlier one.
            byte[] bytes = new byte[300_000];
            new Random(7).nextBytes(bytes);
            Files.write(apk.toPath(), bytes);
        }
        StubUpdateServer.Release release = versionCode == null ? null : new StubUpdateServer.Release(
            apk, "0.1.12", versionCode, minVersionCode, List.of("Faster start", "Fixed uploads"));
        // The key store is the file named by javax.net.ssl.trustStore, the store the JVM's default
        // HTTPS clients consult. No files folder is given, so /files/ requests get 404.
        server = new StubUpdateServer(443, new File(System.getProperty("javax.net.ssl.trustStore")), release, null);
    }

    /** Waits until a dialog other than the previous one shows and matches. */
    private static AlertDialog awaitDialog(Dialog previous, Predicate<AlertDialog> matches) throws InterruptedException {
        // The identity check against previous makes a caller wait for a new dialog after a click.
        // Passing null accepts whatever dialog is showing.
        AppHarness.await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
            && matches.test((AlertDialog) ShadowDialog.getLatestDialog()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
        return awaitDialog(previous, dialog -> true);
    }

    private static AlertDialog awaitTitled(Dialog previous, String title) throws InterruptedException {
        // String.valueOf turns a missing title into "null", so it never matches instead of
        // throwing.
        return awaitDialog(previous, dialog -> title.equals(String.valueOf(shadowOf(dialog).getTitle())));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the main-thread work queued by the click listener, so the next dialog or intent can
        // be read right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String status(MainActivity activity) throws Exception {
        // Calls the checkForUpdate bridge method with no arguments. The statuses these tests
        // expect are up-to-date, update-available and check-failed.
        return AppHarness.call(activity, "NativeCapabilities", "checkForUpdate", "{}").getJSONObject("data").getString("status");
    }

    /** What the device's package parser reports for the downloaded APK, and the app's own signer. */
    private static void packageParserReports(MainActivity activity, String signer) {
        PackageManager packages = activity.getPackageManager();
        // The installed app is always signed by a1b2c3, so passing that signer makes the archive
        // match and any other signer, such as ffee, makes it differ.
        SigningInfo installed = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(installed)).setSignatures(new Signature[] { new Signature("a1b2c3") });
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = installed;
        SigningInfo archived = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(archived)).setSignatures(new Signature[] { new Signature(signer) });
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.setLongVersionCode(14);
        archive.signingInfo = archived;
        // This is where the app saves the version 14 download, so the shadowed parser answers for
        // exactly that file.
        File target = new File(activity.getFilesDir(), "updates/garvebex-update-14.apk");
        shadowOf(packages).setPackageArchiveInfo(target.getAbsolutePath(), archive);
    }

    /** Launches the app while release 14 is served, and returns the dialog that offers it. */
    private AlertDialog offered(boolean installPermission) throws Exception {
        serve(14, 0);
        controller = AppHarness.launch();
        activity = controller.get();
        // With no previous dialog, the first showing dialog after launch is taken as the offer.
        AlertDialog available = awaitDialog(null);
        packageParserReports(activity, "a1b2c3");
        // Decides whether Update now starts the installer or shows the Permission needed dialog.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(installPermission);
        return available;
    }

    @Test
    public void checkForUpdateAnswersFromTheManifest() throws Exception {
        serve(null, 0);
        activity = AppHarness.launch().get();
        assertEquals("up-to-date", status(activity));
        // A release with versionCode 13 is not offered, while 14 is.
        serve(13, 0);
        assertEquals("up-to-date", status(activity));
        // A minimum version of 20 above the release's own 14 makes the check fail.
        serve(14, 20);
        assertEquals("check-failed", status(activity));
        serve(14, 0);
        // Without the APK the stub answers /update.json with 500, so the check fails.
        assertTrue(apk.delete());
        assertEquals("check-failed", status(activity));
        // Clearing apk makes serve write the same seeded bytes again.
        apk = null;
        serve(14, 0);
        assertEquals("update-available", status(activity));
    }

    @Test
    public void updateNowDownloadsVerifiesAndStartsTheInstaller() throws Exception {
        AlertDialog available = offered(true);
        assertEquals("Version 0.1.12", text(available, R.id.updateVersion));
        // Notes are prefixed with a bullet and separated by a blank line.
        assertEquals("• Faster start\n\n• Fixed uploads", text(available, R.id.updateNotes));

        click(available, AlertDialog.BUTTON_POSITIVE);
        // The progress dialog is shown synchronously by the click, so it is already the latest
        // dialog.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading update", text(progress, R.id.updateTitle));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.updateProgressGroup).getVisibility());
        AppHarness.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.garvebex.world.fileprovider/updates/garvebex-update-14.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved download is the full served APK: 300,000 bytes.
        assertEquals(apk.length(), new File(activity.getFilesDir(), "updates/garvebex-update-14.apk").length());

        // After a restart the finished download is verified again and offered.
        AppHarness.closeAll();
        AppHarness.launch();
        // The title is read from the updateTitle view, since the app sets it there rather than as
        // the dialog title.
        awaitDialog(progress, dialog -> "Update ready".equals(text(dialog, R.id.updateTitle)));
    }

    @Test
    public void aDownloadThatFinishesWhilePausedIsOfferedOnReturn() throws Exception {
        AlertDialog available = offered(true);
        // Update now is tapped as the app leaves, so the download ends while it is away.
        controller.pause();
        click(available, AlertDialog.BUTTON_POSITIVE);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHarness.await(new File(activity.getFilesDir(), "updates/garvebex-update-14.apk")::isFile);
        // Its verification ends while the app is away too.
        for (int wait = 0; wait < 20; wait += 1) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        controller.resume();
        awaitDialog(progress, dialog -> "Update ready".equals(text(dialog, R.id.updateTitle)));
    }

    @Test
    public void aDownloadThatFailsWhilePausedIsOfferedAgain() throws Exception {
        AlertDialog available = offered(true);
        // The release is withdrawn, so the download fails while the app is away.
        serve(null, 0);
        controller.pause();
        click(available, AlertDialog.BUTTON_POSITIVE);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        SharedPreferences preferences = activity.getSharedPreferences("app_update", 0);
        // The stored manifest is removed once the failure has been handled, which is the signal
        // that the download is over.
        AppHarness.await(() -> !preferences.contains("manifest"));
        controller.resume();
        assertFalse(progress.isShowing());
        serve(14, 0);
        // The new check is what brings the offer back after the failure.
        assertEquals("update-available", status(activity));
        awaitDialog(progress, dialog -> "Update available".equals(text(dialog, R.id.updateTitle)));
    }

    @Test
    public void withoutInstallPermissionTheDialogOpensTheUnknownSourcesSettings() throws Exception {
        AlertDialog available = offered(false);

        click(available, AlertDialog.BUTTON_POSITIVE);
        AlertDialog permission = awaitTitled(available, "Permission needed");
        click(permission, AlertDialog.BUTTON_POSITIVE);
        // Read directly without waiting, because click already idled the looper.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.garvebex.world", settings.getDataString());
    }

    @Test
    public void verificationFailuresDeleteTheApkAndOfferRetry() throws Exception {
        AlertDialog available = offered(true);
        // The release is replaced by one of the same size after the manifest was read.
        byte[] replaced = Files.readAllBytes(apk.toPath());
        replaced[0] ^= 1;
        Files.write(apk.toPath(), replaced);

        click(available, AlertDialog.BUTTON_POSITIVE);
        AlertDialog failed = awaitTitled(available, "Update failed");
        assertTrue(shadowOf(failed).getMessage().toString().contains("APK checksum does not match"));
        assertEquals("Retry", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(new File(activity.getFilesDir(), "updates/garvebex-update-14.apk").exists());
        // A failed check must not start the installer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Retried with the release as published, but signed by someone else.
        replaced[0] ^= 1;
        Files.write(apk.toPath(), replaced);
        packageParserReports(activity, "ffee");
        click(failed, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = awaitTitled(failed, "Update failed");
        assertTrue(shadowOf(again).getMessage().toString().contains("APK signature does not match"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterHidesThatVersionForADay() throws Exception {
        AlertDialog available = offered(true);
        // The negative button is Later.
        click(available, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(available.isShowing());

        SharedPreferences preferences = controller.get().getSharedPreferences("app_update", 0);
        long now = System.currentTimeMillis();
        // A last check 7 hours ago (25,200,000 ms) makes a check due on resume, so only the
        // dismissal can keep the offer hidden.
        preferences.edit().putLong("last_check", now - 7 * 3_600_000L).commit();
        controller.pause().resume();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog after one second means the dismissed version was not offered again.
        assertEquals(available, ShadowDialog.getLatestDialog());

        preferences.edit().putLong("last_check", now - 7 * 3_600_000L)
            .putLong("dismissed_at", now - 25 * 3_600_000L).commit();
        controller.pause().resume();
        assertNotNull(awaitDialog(available));
    }

    /**
     * Builds a bare android entry in which only the URL, hash, size and Chinese notes vary. The
     * English notes are always ["Fixes"], and there is no minVersionCode.
     */
    private static String android(String url, String sha256, long size, String chinese) {
        return "{\"version\":\"0.1.12\",\"versionCode\":14,\"url\":\"" + url + "\",\"sha256\":\"" + sha256
            + "\",\"size\":" + size + ",\"changeLog\":{\"en\":{\"content\":[\"Fixes\"]},\"ch\":{\"content\":["
            + chinese + "]}}}";
    }

    /**
     * Either IllegalArgumentException or JSONException counts as a rejection. Acceptance, or any
     * other exception, fails the test.
     */
    private static void rejected(String android) {
        try {
            AppUpdateManifest.parseAndroid(android);
            throw new AssertionError("accepted " + android);
        } catch (IllegalArgumentException | org.json.JSONException expected) {
            // rejected
        }
    }

    @Test
    public void manifestRules() throws Exception {
        // Sixty-four uppercase hex characters; the parser is expected to store them in lowercase.
        String sha = "AB".repeat(32);
        AppUpdateManifest manifest = AppUpdateManifest.parseAndroid(
            android("https://download.vendor.example/a.apk", sha, 10, ""));
        assertEquals("ab".repeat(32), manifest.sha256);
        // The Chinese note list is empty, so a Chinese locale falls back to the English notes.
        assertEquals(Arrays.asList("Fixes"), Arrays.asList(manifest.notesFor(java.util.Locale.CHINESE)));
        // Without a minVersionCode the release is not required for installed version 13.
        assertFalse(manifest.isRequiredFor(13));
        // The rejected cases in order are another host, plain http, a query string, a non-.apk
        // path, a two-character hash, zero size and a blank Chinese note.
        rejected(android("https://elsewhere.example/a.apk", sha, 10, ""));
        rejected(android("http://download.vendor.example/a.apk", sha, 10, ""));
        rejected(android("https://download.vendor.example/a.apk?v=1", sha, 10, ""));
        rejected(android("https://download.vendor.example/a.zip", sha, 10, ""));
        rejected(android("https://download.vendor.example/a.apk", "ab", 10, ""));
        rejected(android("https://download.vendor.example/a.apk", sha, 0, ""));
        rejected(android("https://download.vendor.example/a.apk", sha, 10, "\" \""));
        try {
            // A nonzero code in the envelope is rejected even though its shape is valid.
            AppUpdateManifest.parse("{\"code\":1,\"data\":{\"value\":{}}}");
            throw new AssertionError("accepted an error envelope");
        } catch (IllegalArgumentException expected) {
            // rejected
        }
    }
}
