/*
 * Checks for app updates, downloads the APK and launches the installer, tied to one activity's
 * lifecycle. A manifest fetch, the APK download and package verification all run on one background
 * thread. Results come back through a main-thread handler, which is the only place the
 * non-volatile fields are changed. The manifest JSON is saved in SharedPreferences for the whole
 * download, so onResume can rebuild the pending update from an APK already on disk and verify it
 * again. The host must forward onResume, onPause and onDestroy. After onDestroy the executor is
 * shut down and the manager does no further work.
 */
package com.garvebex.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Periodically checks the update manifest, downloads the APK and launches the installer. */
final class AppUpdateManager {
    private static final String MANIFEST_URL = "https://updates.example/update.json";
    /**
     * Six hours. Automatic checks run at most once in this window; checkNow clears the stored
     * timestamp to force a check.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Twenty-four hours. After the user picks "later", that version's dialog stays hidden this
     * long unless the manifest marks it required.
     */
    private static final long DISMISS_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * 1 MiB (1,048,576 bytes). readUtf8 throws as soon as the running total of the manifest body
     * goes above this.
     */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    private static final String PREFERENCES = "app_update";
    private static final String KEY_LAST_CHECK = "last_check";
    private static final String KEY_DISMISSED_VERSION = "dismissed_version";
    private static final String KEY_DISMISSED_AT = "dismissed_at";
    /**
     * Holds the manifest's source JSON from the start of a download until clearDownloadState, so
     * restoreDownload can rebuild pendingManifest later.
     */
    private static final String KEY_MANIFEST = "manifest";

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * One thread, so fetch, download and verification never overlap; a verification queued during
     * a download waits for it to finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries background results to the main thread, where dialog, pendingManifest and the
     * in-flight flags are read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    /**
     * The update being offered, downloaded or installed; null means none. Async callbacks compare
     * it by identity to drop stale results.
     */
    private AppUpdateManifest pendingManifest;
    private boolean checkInFlight;
    /**
     * Volatile fields here are written on one thread and read on the other, e.g. receivedBytes by
     * the download callback and updateProgress.
     */
    private volatile boolean destroyed;
    private boolean downloadInFlight;
    private boolean awaitingInstallPermission;
    private volatile boolean downloadCancelled;
    private volatile long receivedBytes;
    private volatile String lastError;
    private volatile long lastProgressPostAtMs;
    /**
     * True while progressUpdater is queued, so the download callback posts at most one pending
     * update at a time.
     */
    private final AtomicBoolean progressPostScheduled = new AtomicBoolean(false);
    private static final long PROGRESS_POST_THROTTLE_MS = 200;
    /**
     * Clears the flag before updating so the next download callback may post again; updateProgress
     * also reschedules itself.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            progressPostScheduled.set(false);
            updateProgress();
        }
    };

    /**
     * Callbacks for checkNow, always delivered on the main thread. Every outcome clears the whole
     * listener list, so each listener hears at most once.
     */
    interface UpdateCheckListener {
        void onUpdateAvailable();
        void onUpToDate();
        void onCheckFailed(String message);
    }

    private final List<UpdateCheckListener> updateCheckListeners = new ArrayList<>();
    /**
     * Gates dialogs and installs. Results that arrive while paused are not shown.
     */
    private volatile boolean resumed;

    AppUpdateManager(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
    }

    /**
     * restoreDownload runs first so a finished APK on disk becomes pendingManifest. That blocks
     * maybeCheckForUpdate and leads to a ready dialog instead of a new fetch.
     */
    void onResume() {
        resumed = true;
        restoreDownload();
        // Coming back from the unknown-sources settings screen goes straight to the install
        // attempt.
        if (awaitingInstallPermission && pendingManifest != null) {
            awaitingInstallPermission = false;
            launchInstall();
        } else {
            maybeCheckForUpdate();
        }
        // Restarts the progress polling that onPause removed, but only if the progress dialog is
        // still visible.
        if (downloadInFlight && dialog != null && dialog.isShowing()) {
            startProgressUpdates();
        }
    }

    /**
     * Only UI polling stops; a running download keeps going on the executor.
     */
    void onPause() {
        resumed = false;
        handler.removeCallbacks(progressUpdater);
        progressPostScheduled.set(false);
    }

    /**
     * downloadCancelled makes the next download callback throw, and shutdownNow interrupts the
     * worker. Listeners still waiting are told the check failed.
     */
    void onDestroy() {
        destroyed = true;
        resumed = false;
        downloadCancelled = true;
        handler.removeCallbacks(progressUpdater);
        progressPostScheduled.set(false);
        notifyCheckFailed("Activity destroyed");
        dismissDialog();
        executor.shutdownNow();
    }

    /**
     * Safe to call from any thread; the work and the listener callbacks always happen on the main
     * thread.
     */
    void checkNow(UpdateCheckListener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            checkNowOnMain(listener);
        } else {
            handler.post(() -> checkNowOnMain(listener));
        }
    }

    private void checkNowOnMain(UpdateCheckListener listener) {
        if (destroyed) {
            if (listener != null) {
                listener.onCheckFailed("Activity destroyed");
            }
            return;
        }
        if (listener != null) {
            updateCheckListeners.add(listener);
        }
        // Clearing the last-check time bypasses the six-hour gate. Clearing the dismissal makes a
        // version the user postponed show again.
        preferences.edit().remove(KEY_LAST_CHECK).remove(KEY_DISMISSED_VERSION).remove(KEY_DISMISSED_AT).apply();
        // An update already pending or downloading is reported without a network request.
        if (pendingManifest != null || downloadInFlight) {
            notifyUpdateAvailable();
            return;
        }
        maybeCheckForUpdate();
    }

    /**
     * Copies and clears before calling, so a listener that calls checkNow again registers into a
     * fresh list instead of the one being iterated.
     */
    private void notifyUpdateAvailable() {
        if (updateCheckListeners.isEmpty()) {
            return;
        }
        List<UpdateCheckListener> listeners = new ArrayList<>(updateCheckListeners);
        updateCheckListeners.clear();
        for (UpdateCheckListener listener : listeners) {
            listener.onUpdateAvailable();
        }
    }

    private void notifyUpToDate() {
        if (updateCheckListeners.isEmpty()) {
            return;
        }
        List<UpdateCheckListener> listeners = new ArrayList<>(updateCheckListeners);
        updateCheckListeners.clear();
        for (UpdateCheckListener listener : listeners) {
            listener.onUpToDate();
        }
    }

    private void notifyCheckFailed(String message) {
        if (updateCheckListeners.isEmpty()) {
            return;
        }
        List<UpdateCheckListener> listeners = new ArrayList<>(updateCheckListeners);
        updateCheckListeners.clear();
        for (UpdateCheckListener listener : listeners) {
            listener.onCheckFailed(message);
        }
    }

    /**
     * Returns silently when a check, download or pending manifest is already active. Any waiting
     * listeners are then served by that work's own outcome.
     */
    private void maybeCheckForUpdate() {
        if (destroyed) {
            notifyCheckFailed("Activity destroyed");
            return;
        }
        if (checkInFlight || downloadInFlight || pendingManifest != null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Example: last check at time T; at T+5h the gap is below six hours and nothing happens,
        // at T+6h it runs. A missing key reads as 0, so the first check always runs.
        if (now - preferences.getLong(KEY_LAST_CHECK, 0) < CHECK_INTERVAL_MS) {
            return;
        }
        checkInFlight = true;
        // Stored before the request, so a failed check also waits the full interval before an
        // automatic retry.
        preferences.edit().putLong(KEY_LAST_CHECK, now).apply();
        try {
            executor.execute(() -> {
                try {
                    AppUpdateManifest manifest = AppUpdateManifest.parse(fetchManifest());
                    handler.post(() -> {
                        checkInFlight = false;
                        if (destroyed) {
                            notifyCheckFailed("Activity destroyed");
                            return;
                        }
                        // A null manifest or one not newer than 13 counts as up to date. Listeners
                        // learn of an update even while paused; only the dialog needs resumed.
                        if (manifest != null && manifest.isNewerThan(13)) {
                            notifyUpdateAvailable();
                            if (!resumed) {
                                return;
                            }
                            boolean required = manifest.isRequiredFor(13);
                            // Example: version dismissed at T; a check at T+10h is suppressed, one
                            // at T+25h shows it again. A different versionCode is never
                            // suppressed.
                            boolean dismissed = preferences.getInt(KEY_DISMISSED_VERSION, 0)
                                    == manifest.versionCode
                                    && now - preferences.getLong(KEY_DISMISSED_AT, 0)
                                    < DISMISS_INTERVAL_MS;
                            if (!required && dismissed) {
                                return;
                            }
                            pendingManifest = manifest;
                            showAvailableDialog();
                        } else {
                            notifyUpToDate();
                        }
                    });
                } catch (Exception e) {
                    handler.post(() -> {
                        checkInFlight = false;
                        // The message may be null if the exception carried none.
                        notifyCheckFailed(e.getMessage());
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // Thrown once onDestroy has shut the executor down; the flag is reset so state stays
            // consistent.
            checkInFlight = false;
            notifyCheckFailed("Update check cancelled");
        }
    }

    /**
     * Makes up to four requests, so at most three redirects are followed; a fourth redirect ends
     * the loop and throws.
     */
    private String fetchManifest() throws Exception {
        URI current = URI.create(MANIFEST_URL);
        for (int redirect = 0; redirect < 4; redirect++) {
            URL url = new URL(current.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            // Redirects are handled by hand so each Location can be checked before it is
            // requested.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    try (InputStream input = connection.getInputStream()) {
                        return readUtf8(input);
                    }
                }
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Update redirect has no destination");
                    }
                    // Relative locations resolve against the current URI; e.g. "/v2/update.json"
                    // keeps the current scheme, host and port.
                    current = current.resolve(location);
                    // Redirects may only stay on the update host over HTTPS.
                    if (!"https".equals(current.getScheme())
                            || !"updates.example".equals(current.getHost())
                            || current.getUserInfo() != null
                            || (current.getPort() != -1 && current.getPort() != 443)) {
                        throw new IOException("Update redirect is not allowed");
                    }
                    continue;
                }
                throw new IOException("Update check returned HTTP " + status);
            } finally {
                // Runs after the body is read too, because the return inside try still passes
                // through finally.
                connection.disconnect();
            }
        }
        throw new IOException("Too many update redirects");
    }

    /**
     * The limit is checked before writing each chunk. A body of exactly 1,048,576 bytes passes;
     * one byte more throws.
     */
    private static String readUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(chunk)) != -1) {
            total += read;
            if (total > MAX_MANIFEST_BYTES) {
                throw new IOException("Update manifest is too large");
            }
            buffer.write(chunk, 0, read);
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Notes for the default locale become bullet lines separated by blank lines. A required update
     * gets a dialog with no "later" button that back cannot cancel.
     */
    private void showAvailableDialog() {
        View view = inflateDialog();
        setText(view, R.id.updateTitle, R.string.update_available_title);
        setText(view, R.id.updateVersion, getString(R.string.update_version, pendingManifest.versionName));
        TextView notes = view.findViewById(R.id.updateNotes);
        StringBuilder body = new StringBuilder();
        for (String note : pendingManifest.notesFor(Locale.getDefault())) {
            if (body.length() > 0) {
                body.append("\n\n");
            }
            body.append("• ").append(note);
        }
        notes.setText(body.toString());
        boolean required = pendingManifest.isRequiredFor(13);
        dialog = styledDialog()
                .setView(view)
                .setPositiveButton(R.string.update_now, (d, which) -> startDownload())
                .setNegativeButton(R.string.update_later, (d, which) -> dismissVersion())
                .create();
        configureDialog(required);
        showDialog();
    }

    /**
     * Ignored while a download runs or nothing is pending, so repeated taps on "update" or "retry"
     * start at most one download.
     */
    private void startDownload() {
        if (destroyed || pendingManifest == null || downloadInFlight) {
            return;
        }
        dismissDialog();
        final AppUpdateManifest manifest = pendingManifest;
        downloadInFlight = true;
        downloadCancelled = false;
        receivedBytes = 0;
        lastError = null;
        lastProgressPostAtMs = 0;
        try {
            final File target = updateFile(manifest);
            File partial = new File(target.getPath() + ".download");
            // Removes any earlier APK and any leftover file with the ".download" suffix before
            // fetching again.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace the previous APK");
            }
            if (partial.exists() && !partial.delete()) {
                throw new IOException("Unable to replace the partial APK");
            }
            // Saved before the worker starts so an APK finished while the activity is gone can
            // still be found by restoreDownload.
            preferences.edit().putString(KEY_MANIFEST, manifest.sourceJson).apply();
            showProgressDialog();
            executor.execute(() -> {
                try {
                    AppUpdateDownloader.download(
                            URI.create(manifest.url),
                            target,
                            manifest.size,
                            received -> {
                                // Runs on the worker thread. Throwing here is how cancellation or
                                // onDestroy stops the transfer from this side.
                                if (downloadCancelled) {
                                    throw new IOException("Download cancelled");
                                }
                                receivedBytes = received;
                                long now = System.currentTimeMillis();
                                // Posts only if 200 ms have passed and no update is queued. With
                                // lastProgressPostAtMs reset to 0, the first callback always
                                // posts.
                                if (now - lastProgressPostAtMs >= PROGRESS_POST_THROTTLE_MS
                                        && progressPostScheduled.compareAndSet(false, true)) {
                                    lastProgressPostAtMs = now;
                                    handler.post(progressUpdater);
                                }
                            });
                    // Installs right after verification, skipping the ready dialog.
                    handler.post(() -> onDownloadComplete(true));
                } catch (Exception e) {
                    lastError = e.getMessage();
                    handler.post(this::showDownloadFailure);
                }
            });
        } catch (Exception e) {
            // Reached on a failed file delete or a rejected task. pendingManifest is still set, so
            // showDownloadError can offer a retry.
            downloadInFlight = false;
            lastError = e.getMessage();
            showDownloadError();
        }
    }

    /**
     * "Hide" has no listener, so it only closes the dialog; the download goes on, and
     * updateProgress stops once the dialog is no longer showing.
     */
    private void showProgressDialog() {
        View view = inflateDialog();
        setText(view, R.id.updateTitle, R.string.update_downloading_title);
        setText(view, R.id.updateVersion, getString(R.string.update_version, pendingManifest.versionName));
        view.findViewById(R.id.updateNotesScroll).setVisibility(View.GONE);
        view.findViewById(R.id.updateProgressGroup).setVisibility(View.VISIBLE);
        setText(view, R.id.updateProgressText, R.string.update_download_starting);
        dialog = styledDialog()
                .setView(view)
                .setPositiveButton(R.string.update_hide, null)
                .setNegativeButton(R.string.update_cancel_download, (d, which) -> cancelDownload())
                .create();
        configureDialog(false);
        showDialog();
        startProgressUpdates();
    }

    /**
     * Marks the post as pending first so download callbacks don't queue a duplicate alongside this
     * one.
     */
    private void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        progressPostScheduled.set(true);
        handler.post(progressUpdater);
    }

    /**
     * Returns without rescheduling, which ends polling, when paused, finished, hidden or cleared.
     */
    private void updateProgress() {
        if (!resumed || !downloadInFlight || dialog == null || !dialog.isShowing() || pendingManifest == null) {
            return;
        }
        long expected = pendingManifest.size;
        long progress = receivedBytes;
        ProgressBar bar = dialog.findViewById(R.id.updateProgressBar);
        TextView text = dialog.findViewById(R.id.updateProgressText);
        if (bar != null && text != null) {
            bar.setIndeterminate(progress <= 0);
            // The bar runs 0 to 1000. Example: 5,242,880 of 10,485,760 bytes gives 500, shown as
            // 50 percent with "5.0 / 10.0 MB". An unknown size (0 or less) shows only the size
            // text.
            int value = expected > 0 ? (int) Math.min(1000, progress * 1000 / expected) : 0;
            bar.setProgress(value);
            String size = String.format(Locale.getDefault(), "%.1f / %.1f MB",
                    progress / 1024d / 1024d,
                    Math.max(expected, 0) / 1024d / 1024d);
            text.setText(expected > 0
                    ? getString(R.string.update_download_progress, value / 10, size)
                    : getString(R.string.update_downloading_size, size));
        }
        // Polls every 750 ms as well as on callbacks, so the text stays current even when
        // callbacks are throttled.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 750);
    }

    /**
     * Rebuilds pendingManifest from the saved JSON using parseAndroid. A complete APK is verified
     * again without auto-install, leading to the ready dialog.
     */
    private void restoreDownload() {
        String json = preferences.getString(KEY_MANIFEST, null);
        if (json == null || pendingManifest != null || downloadInFlight) {
            return;
        }
        try {
            AppUpdateManifest manifest = AppUpdateManifest.parseAndroid(json);
            // A saved update not newer than 13 is stale; its APK and saved state are removed.
            if (!manifest.isNewerThan(13)) {
                updateFile(manifest).delete();
                clearDownloadState();
                return;
            }
            File apk = updateFile(manifest);
            if (apk.isFile()) {
                pendingManifest = manifest;
                verifyDownloadedApk(false);
                return;
            }
            new File(apk.getPath() + ".download").delete();
            clearDownloadState();
        } catch (Exception ignored) {
            // Any parse or file failure discards the saved state instead of surfacing an error.
            clearDownloadState();
            pendingManifest = null;
        }
    }

    /**
     * Runs on the main thread after the downloader returns. Returns without changing state if no
     * manifest is pending after the restore attempt.
     */
    private void onDownloadComplete(boolean installWhenReady) {
        if (pendingManifest == null) {
            restoreDownload();
        }
        if (pendingManifest == null) {
            return;
        }
        downloadInFlight = false;
        handler.removeCallbacks(progressUpdater);
        progressPostScheduled.set(false);
        verifyDownloadedApk(installWhenReady);
    }

    /**
     * Verification runs on the executor and its outcome is applied on the main thread.
     * installWhenReady chooses between installing at once and showing the ready dialog.
     */
    private void verifyDownloadedApk(boolean installWhenReady) {
        AppUpdateManifest manifest = pendingManifest;
        if (manifest == null || destroyed) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    AppUpdateVerifier.verifyPackage(activity, updateFile(manifest), manifest);
                    handler.post(() -> {
                        // The identity check discards results for a manifest the user has since
                        // cancelled, dismissed or replaced. A result that arrives while paused is
                        // let go, so that onResume restores the persisted APK and offers it.
                        if (pendingManifest != manifest) {
                            return;
                        }
                        if (!resumed) {
                            pendingManifest = null;
                            return;
                        }
                        if (installWhenReady) {
                            launchInstall();
                        } else {
                            showReadyDialog();
                        }
                    });
                } catch (Exception verificationFailure) {
                    Log.w("AppUpdate", "Downloaded APK verification failed", verificationFailure);
                    lastError = verificationFailure.getMessage();
                    handler.post(() -> {
                        if (pendingManifest != manifest) {
                            return;
                        }
                        // A failed check deletes the APK and saved JSON, so onResume will not
                        // offer the same file again.
                        updateFile(manifest).delete();
                        clearDownloadState();
                        showDownloadError();
                    });
                }
            });
        } catch (RejectedExecutionException ignored) { }
    }

    private void showReadyDialog() {
        if (pendingManifest == null) {
            return;
        }
        View view = inflateDialog();
        setText(view, R.id.updateTitle, R.string.update_ready_title);
        setText(view, R.id.updateVersion, getString(R.string.update_version, pendingManifest.versionName));
        ((TextView) view.findViewById(R.id.updateNotes))
                .setText(R.string.update_ready_message);
        // Required updates again hide "later" and block back-cancel.
        boolean required = pendingManifest.isRequiredFor(13);
        dialog = styledDialog()
                .setView(view)
                .setPositiveButton(R.string.update_install, (d, which) -> launchInstall())
                .setNegativeButton(R.string.update_later, (d, which) -> dismissReadyUpdate())
                .create();
        configureDialog(required);
        showDialog();
    }

    /**
     * Needs a resumed activity and a pending manifest. Without install permission it shows a
     * prompt, which is not stored in dialog and so is not closed by dismissDialog.
     */
    private void launchInstall() {
        if (!resumed || pendingManifest == null) {
            return;
        }
        dismissDialog();
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity, R.style.GarveBex_Dialog)
                    .setTitle(R.string.update_permission_title)
                    .setMessage(R.string.update_permission_message)
                    .setPositiveButton(R.string.update_open_settings,
                            (d, which) -> openInstallSettings())
                    .setNegativeButton(R.string.update_later, null)
                    .show();
            return;
        }
        try {
            File file = updateFile(pendingManifest);
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // the app declares for its files directory.
            Uri apk = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", file);
            Intent installer = new Intent(Intent.ACTION_VIEW);
            installer.setDataAndType(apk, "application/vnd.android.package-archive");
            // The read grant applies to the URI in both the data and the ClipData, letting the
            // installer open a private file.
            installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installer.setClipData(ClipData.newRawUri("GarveBex update", apk));
            activity.startActivity(installer);
        } catch (Exception e) {
            // If the installer cannot be started, the ready dialog comes back so the user can
            // retry.
            showReadyDialog();
        }
    }

    /**
     * The flag makes the next onResume go straight to install, skipping a new check.
     */
    private void openInstallSettings() {
        awaitingInstallPermission = true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * The worker sees the cancel flag at its next progress callback. Files and saved state are
     * removed now, so a later check starts clean.
     */
    private void cancelDownload() {
        downloadCancelled = true;
        downloadInFlight = false;
        if (pendingManifest != null) {
            File file = updateFile(pendingManifest);
            file.delete();
            new File(file.getPath() + ".download").delete();
        }
        pendingManifest = null;
        clearDownloadState();
        dismissDialog();
    }

    /**
     * Main-thread handler for a failed download. It removes the partial and final files before
     * deciding whether to show the error.
     */
    private void showDownloadFailure() {
        downloadInFlight = false;
        if (pendingManifest != null) {
            File file = updateFile(pendingManifest);
            file.delete();
            new File(file.getPath() + ".download").delete();
        }
        clearDownloadState();
        showDownloadError();
    }

    private void showDownloadError() {
        // Errors are not shown while paused or after the manifest was cleared. While paused the
        // manifest and the progress dialog are let go, so that a later check offers a retry.
        if (!resumed) {
            pendingManifest = null;
            dismissDialog();
        }
        if (pendingManifest == null) {
            return;
        }
        dismissDialog();
        String message = getString(R.string.update_failed_message);
        // The reason is appended only when the exception message holds visible text.
        if (lastError != null && !lastError.isBlank()) {
            message += "\n\n" + getString(R.string.update_failed_reason, lastError);
        }
        dialog = styledDialog()
                .setTitle(R.string.update_failed_title)
                .setMessage(message)
                .setPositiveButton(R.string.update_retry, (d, which) -> startDownload())
                .setNegativeButton(R.string.update_later, (d, which) -> dismissVersion())
                .create();
        configureDialog(false);
        showDialog();
    }

    /**
     * Records the version and time that the six-hour check compares against. The APK file, if any,
     * is kept; dismissReadyUpdate deletes it.
     */
    private void dismissVersion() {
        if (pendingManifest != null) {
            preferences.edit()
                    .putInt(KEY_DISMISSED_VERSION, pendingManifest.versionCode)
                    .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
                    .apply();
        }
        pendingManifest = null;
        dismissDialog();
    }

    /**
     * The manifest is captured first because dismissVersion clears pendingManifest before the file
     * is deleted.
     */
    private void dismissReadyUpdate() {
        AppUpdateManifest manifest = pendingManifest;
        dismissVersion();
        if (manifest != null) {
            updateFile(manifest).delete();
        }
        clearDownloadState();
    }

    /**
     * Also removes a "download_id" key alongside the saved manifest.
     */
    private void clearDownloadState() {
        preferences.edit().remove("download_id")
                .remove(KEY_MANIFEST)
                .apply();
    }

    /**
     * Example: versionCode 14 gives updates/garvebex-update-14.apk under the app's private files
     * directory.
     */
    private File updateFile(AppUpdateManifest manifest) {
        File directory = new File(activity.getFilesDir(), "updates");
        return new File(directory, "garvebex-update-" + manifest.versionCode + ".apk");
    }

    private View inflateDialog() {
        return activity.getLayoutInflater().inflate(R.layout.dialog_app_update, null);
    }

    private AlertDialog.Builder styledDialog() {
        return new AlertDialog.Builder(activity, R.style.GarveBex_Dialog);
    }

    /**
     * Must follow assigning dialog. Outside touches never cancel. Button colors and hiding the
     * secondary button are applied in the show listener, once the buttons exist.
     */
    private void configureDialog(boolean required) {
        dialog.setCancelable(!required);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(d -> {
            Button primary = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button secondary = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (primary != null) {
                primary.setTextColor(ContextCompat.getColor(activity, R.color.garvebex_on_accent));
            }
            if (secondary != null) {
                secondary.setTextColor(ContextCompat.getColor(activity, R.color.garvebex_text_secondary));
                secondary.setVisibility(required ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Detaches the new dialog so dismissDialog closes only the previous one. The new one is kept
     * but not shown if the activity is finishing or destroyed.
     */
    private void showDialog() {
        AlertDialog next = dialog;
        dialog = null;
        dismissDialog();
        dialog = next;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Casts without a check; the id must name a TextView in the inflated layout.
     */
    private void setText(View root, int id, int value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private void setText(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    private String getString(int id, Object... args) {
        return activity.getString(id, args);
    }
}
