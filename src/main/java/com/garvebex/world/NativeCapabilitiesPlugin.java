/*
 * Exposes native device features to the web layer as a Capacitor plugin: photo and file picking,
 * base64 file reads (whole or in chunks), downloading media into the shared media store or a share
 * sheet, sharing links, screen-capture blocking, fullscreen video preparation, location, settings
 * shortcuts and haptics. Pickers start system activities, and annotated activity callbacks answer
 * by describing each returned URI by name, mime and size; the JS side later passes a described
 * "uri" back to readFile. Camera captures are written to cache files tracked in
 * temporaryCameraFiles, keyed by URI string, and deleted when the capture is canceled or a read
 * marked temporary finishes. Chunked reads and media downloads run on their own threads, while
 * window, share and haptic work is posted to the UI thread. Location tries recent cached fixes
 * before requesting a fresh one under a timeout.
 */
package com.garvebex.world;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The "location" alias groups fine and coarse permissions, so requestPermissionForAlias prompts
 * for both and getPermissionState("location") reports on the group as a whole.
 */
@CapacitorPlugin(
    name = "NativeCapabilities",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class NativeCapabilitiesPlugin extends Plugin {
  // 25 MiB (26,214,400 bytes) caps readFile in both whole and chunked mode; it is checked against
  // the reported size and again by counting bytes, because sizeOf can return -1.
  private static final long MAX_FILE_BYTES = 25L * 1024L * 1024L;
  // 250 MiB (262,144,000 bytes) caps saveMedia; it is checked against Content-Length and again
  // while streaming, since that header may be absent.
  private static final long MAX_MEDIA_BYTES = 250L * 1024L * 1024L;
  // Set by launchCamera just before the camera starts and cleared by handlePhotoResult; a single
  // field, so it holds only the most recent camera launch.
  private Uri pendingCameraUri;
  // Keyed by the camera content URI string, the same string handed to JS as "uri", so readFile's
  // temporary flag can locate the file. Chunked reads remove entries from their own thread.
  private final Map<String, File> temporaryCameraFiles = Collections.synchronizedMap(new HashMap<>());

  @PluginMethod
  public void checkForUpdate(PluginCall call) {
    // The update manager is read from a static field on MainActivity and may be null, in which
    // case the call is rejected instead of waiting.
    AppUpdateManager manager = MainActivity.appUpdateManager;
    if (manager == null) {
      call.reject("Update checks are unavailable", "UNAVAILABLE");
      return;
    }

    // Each listener callback settles the call exactly once; a failed check still resolves,
    // reporting "check-failed" as a status value, and the failure message is not passed to JS.
    manager.checkNow(new AppUpdateManager.UpdateCheckListener() {
      @Override
      public void onUpdateAvailable() {
        call.resolve(new JSObject().put("status", "update-available"));
      }

      @Override
      public void onUpToDate() {
        call.resolve(new JSObject().put("status", "up-to-date"));
      }

      @Override
      public void onCheckFailed(String message) {
        call.resolve(new JSObject().put("status", "check-failed"));
      }
    });
  }

  @PluginMethod
  public void pickPhoto(PluginCall call) {
    // Any source other than "camera" falls through to the document picker.
    String source = call.getString("source", "photos");
    if ("camera".equals(source)) {
      launchCamera(call);
      return;
    }

    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    startActivityForResult(call, intent, "handlePhotoResult");
  }

  private void launchCamera(PluginCall call) {
    try {
      // The "camera-" prefix inside the cache directory is required: isOwnedCameraFile accepts
      // only such files, and that check gates both file-scheme reads and deletion. new File does
      // not create anything on disk.
      File image = new File(getContext().getCacheDir(), "camera-" + UUID.randomUUID() + ".jpg");
      // The authority must match the app's FileProvider authority, the same one used by
      // saveMediaToCacheAndShare; getUriForFile throws if the cache path is not exposed, and the
      // catch below turns that into a rejection.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", image);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      // The grant flags let the camera app write the capture into this content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // Resolution is checked before any state is recorded, so a device with no camera app leaves
      // no pending URI or tracked file behind.
      if (intent.resolveActivity(getContext().getPackageManager()) == null) {
        call.reject("No camera application is available", "UNAVAILABLE");
        return;
      }
      // Both are recorded before launching because the result callback reads pendingCameraUri
      // first and uses the map to mark the result as temporary.
      pendingCameraUri = uri;
      temporaryCameraFiles.put(uri.toString(), image);
      startActivityForResult(call, intent, "handlePhotoResult");
    } catch (Exception error) {
      call.reject("Unable to open the camera", "UNAVAILABLE", error);
    }
  }

  @PluginMethod
  public void pickFiles(PluginCall call) {
    // Any type is accepted, and allowMultiple defaults to true.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, call.getBoolean("allowMultiple", true));
    startActivityForResult(call, intent, "handleFilesResult");
  }

  @ActivityCallback
  private void handlePhotoResult(PluginCall call, ActivityResult result) {
    // On cancel, the camera file (if any) is removed and the call resolves with no payload, so JS
    // sees "nothing picked" instead of an error.
    if (result.getResultCode() != Activity.RESULT_OK) {
      Uri canceledUri = pendingCameraUri;
      if (canceledUri != null) {
        deleteTemporaryCameraFile(canceledUri.toString());
      }
      pendingCameraUri = null;
      call.resolve();
      return;
    }

    // A pending camera URI takes precedence; only without one is the picker's returned data URI
    // used.
    Uri uri = pendingCameraUri;
    pendingCameraUri = null;
    if (uri == null && result.getData() != null) {
      uri = result.getData().getData();
    }
    if (uri == null) {
      call.resolve();
      return;
    }

    try {
      // Only URIs still present in temporaryCameraFiles, meaning camera captures, are described as
      // temporary.
      call.resolve(new JSObject().put("file", describe(uri, temporaryCameraFiles.containsKey(uri.toString()))));
    } catch (Exception error) {
      call.reject("Unable to read the selected photo", "NATIVE_FAILED", error);
    }
  }

  @ActivityCallback
  private void handleFilesResult(PluginCall call, ActivityResult result) {
    // A canceled picker or missing result intent resolves with no payload.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.resolve();
      return;
    }

    JSArray files = new JSArray();
    try {
      Intent data = result.getData();
      // A multi-selection arrives as ClipData and a single selection as getData; when ClipData is
      // present, getData is not consulted.
      if (data.getClipData() != null) {
        for (int index = 0; index < data.getClipData().getItemCount(); index += 1) {
          // A failure describing any one item rejects the whole call, and the items already
          // collected are discarded.
          files.put(describe(data.getClipData().getItemAt(index).getUri(), false));
        }
      } else if (data.getData() != null) {
        files.put(describe(data.getData(), false));
      }
      call.resolve(new JSObject().put("files", files));
    } catch (Exception error) {
      call.reject("Unable to read the selected files", "NATIVE_FAILED", error);
    }
  }

  @PluginMethod
  public void readFile(PluginCall call) {
    String value = call.getString("uri");
    boolean temporary = call.getBoolean("temporary", false);
    if (value == null) {
      call.reject("A file URI is required", "NATIVE_FAILED");
      return;
    }
    // The presence of "length" switches to chunked mode on a background thread; that path returns
    // before the try below, so this method's finally does not run for it and readFileChunk handles
    // temporary deletion itself.
    Integer requestedChunkLength = call.getInt("length");
    if (requestedChunkLength != null) {
      new Thread(() -> readFileChunk(call, value, requestedChunkLength), "garvebex-native-file-read").start();
      return;
    }
    try {
      Uri uri = Uri.parse(value);
      validateReadableUri(uri);
      // An unknown size (-1) passes this check, and readBytes then enforces the cap while reading.
      if (sizeOf(uri) > MAX_FILE_BYTES) {
        call.reject("File exceeds the 25 MB limit", "TOO_LARGE");
        return;
      }

      byte[] bytes = readBytes(uri);
      JSObject file = new JSObject();
      file.put("name", nameOf(uri));
      file.put("mime", mimeOf(uri));
      file.put("size", bytes.length);
      // NO_WRAP keeps the base64 payload on one line with no inserted newlines.
      file.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
      call.resolve(file);
    } catch (SecurityException error) {
      call.reject("File permission was denied", "PERMISSION_DENIED", error);
    } catch (OversizeException error) {
      call.reject("File exceeds the 25 MB limit", "TOO_LARGE");
    } catch (Exception error) {
      call.reject("Unable to read the selected file", "NATIVE_FAILED", error);
    } finally {
      // Deletion runs whether the read succeeded or failed; for URIs not in temporaryCameraFiles,
      // deleteTemporaryCameraFile finds no entry and does nothing.
      if (temporary) {
        deleteTemporaryCameraFile(value);
      }
    }
  }

  // Returns a window of at most 256 KiB starting at "offset", so JS reads a large file by calling
  // repeatedly with an increasing offset until "end" is true.
  private void readFileChunk(PluginCall call, String value, int requestedChunkLength) {
    boolean deleteTemporary = call.getBoolean("temporary", false);
    // Declared outside the try so the finally block can see it; it stays false on every rejection,
    // which leaves a temporary file in place.
    boolean end = false;
    try {
      Uri uri = Uri.parse(value);
      // A missing offset becomes 0, and a negative one is clamped to 0.
      int offset = Math.max(0, call.getInt("offset", 0));
      validateReadableUri(uri);
      // Offsets beyond the 25 MiB cap are rejected before the file is opened.
      if (requestedChunkLength <= 0 || offset > MAX_FILE_BYTES) {
        call.reject("Invalid file chunk request", "NATIVE_FAILED");
        return;
      }
      long size = sizeOf(uri);
      if (size > MAX_FILE_BYTES) {
        call.reject("File exceeds the 25 MB limit", "TOO_LARGE");
        return;
      }
      // For example, a request for 1,000,000 bytes is cut to 262,144.
      int chunkLength = Math.min(requestedChunkLength, 256 * 1024);
      byte[] buffer = new byte[chunkLength];
      int read = 0;
      long remainingSkip = offset;
      try (InputStream input = openStream(uri)) {
        // skip may return 0 before end of stream, so a single-byte read is used to make progress;
        // if that read hits EOF, remainingSkip stays positive and no data is read, which yields an
        // empty chunk with end true.
        while (remainingSkip > 0) {
          long skipped = input.skip(remainingSkip);
          if (skipped <= 0) {
            if (input.read() < 0) break;
            remainingSkip -= 1;
          } else {
            remainingSkip -= skipped;
          }
        }
        if (remainingSkip == 0) {
          // read may return fewer bytes than asked, so the loop continues until the buffer is full
          // or the stream ends.
          while (read < chunkLength) {
            int count = input.read(buffer, read, chunkLength - read);
            if (count < 0) break;
            read += count;
          }
        }
      }
      // Example with size 600,000 and 262,144-byte chunks: offsets 0 and 262,144 read full chunks,
      // and offset 524,288 reads 75,712, so end is true. With a size of exactly 524,288, the
      // second chunk already reaches the size and ends without an empty third call; with size -1,
      // only a short read ends the sequence.
      end = read < chunkLength || (size >= 0 && offset + read >= size);
      // This byte-count check covers files whose size was reported as unknown.
      if (offset + read > MAX_FILE_BYTES) {
        throw new OversizeException();
      }
      JSObject file = new JSObject();
      file.put("name", nameOf(uri));
      file.put("mime", mimeOf(uri));
      // The size may be -1 when the provider does not report one.
      file.put("size", size);
      file.put("offset", offset);
      file.put("chunked", true);
      file.put("end", end);
      // Only the first "read" bytes of the buffer are encoded, so a short final chunk carries no
      // trailing zeros.
      file.put("data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
      call.resolve(file);
    } catch (SecurityException error) {
      call.reject("File permission was denied", "PERMISSION_DENIED", error);
    } catch (OversizeException error) {
      call.reject("File exceeds the 25 MB limit", "TOO_LARGE");
    } catch (Exception error) {
      call.reject("Unable to read the selected file", "NATIVE_FAILED", error);
    } finally {
      // Temporary files are deleted only after the last chunk, so earlier chunk calls can still
      // reopen the file.
      if (deleteTemporary && end) {
        deleteTemporaryCameraFile(value);
      }
    }
  }

  // Accepts only content and file schemes, and file paths only when they point at a camera capture
  // in the cache directory; content URIs get no further check here.
  private void validateReadableUri(Uri uri) throws Exception {
    String scheme = uri.getScheme();
    if (!"content".equals(scheme) && !"file".equals(scheme)) {
      throw new IllegalArgumentException("Only selected content files can be read");
    }
    // A null path becomes an empty path, which fails the ownership test; because the comparison
    // uses canonical paths, ".." segments cannot escape the cache directory.
    if ("file".equals(scheme) && !isOwnedCameraFile(new File(uri.getPath() == null ? "" : uri.getPath()))) {
      throw new SecurityException("Only temporary camera files can be read by path");
    }
  }

  @PluginMethod
  public void saveMedia(PluginCall call) {
    String value = call.getString("url", "");
    String kind = call.getString("kind", "");
    String requestedName = call.getString("filename", "media");
    String requestedMime = call.getString("mime", "");
    if (value == null) value = "";
    if (kind == null) kind = "";
    // A blank filename falls back to "media".
    if (requestedName == null || requestedName.trim().isEmpty()) requestedName = "media";
    if (requestedMime == null) requestedMime = "";
    boolean supportedKind = "image".equals(kind) || "video".equals(kind) || "audio".equals(kind);
    try {
      // URI.create throws IllegalArgumentException on malformed input, and the RuntimeException
      // catch below maps that to the same rejection message.
      URI endpoint = URI.create(value.trim());
      // A URL passes only if the NativeOriginPolicy check against the fixed origin string
      // succeeds, its path starts with "/files/", it carries no user info, and kind is image,
      // video or audio.
      if (!NativeOriginPolicy.isTrustedRemote(value.trim(), "https://app.vendor.example")
          || endpoint.getPath() == null
          || !endpoint.getPath().startsWith("/files/")
          || endpoint.getUserInfo() != null
          || !supportedKind) {
        call.reject("Only same-origin signed image, video and audio URLs can be saved", "NATIVE_FAILED");
        return;
      }
    } catch (RuntimeException invalid) {
      call.reject("Only same-origin signed image, video and audio URLs can be saved", "NATIVE_FAILED");
      return;
    }
    // Trimmed copies go into effectively final locals so the worker lambda can capture them.
    String trimmedValue = value.trim();
    String safeName = sanitizeMediaFilename(requestedName.trim(), requestedMime);
    String trimmedMime = requestedMime.trim();
    String trimmedKind = kind;
    // The network download and storage writes run on a dedicated thread instead of the plugin call
    // thread.
    new Thread(
        () -> saveMediaOnWorker(call, trimmedValue, safeName, trimmedMime, trimmedKind),
        "garvebex-native-media-save").start();
  }

  private void saveMediaOnWorker(
      PluginCall call,
      String value,
      String fileName,
      String mime,
      String kind) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(value).openConnection();
      // With redirects disabled, any 3xx response is not 200 and is rejected with its status, so
      // the download never leaves the validated URL.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(60000);
      // Asking for identity encoding keeps the body uncompressed, so Content-Length can be
      // compared directly with the 250 MiB cap.
      connection.setRequestProperty("Accept-Encoding", "identity");
      // Forwards the WebView's cookies for this URL so downloads can use the web session; an empty
      // header is sent when there are none.
      connection.setRequestProperty(
          "Cookie",
          CookieManager.getInstance().getCookie(value) == null
              ? ""
              : CookieManager.getInstance().getCookie(value));
      connection.connect();
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        call.reject("Media download returned HTTP " + status, "NATIVE_FAILED");
        return;
      }
      // An unknown length (-1) passes this check, and streamBody enforces the cap on the actual
      // bytes.
      if (connection.getContentLengthLong() > MAX_MEDIA_BYTES) {
        call.reject("Media exceeds the 250 MB limit", "TOO_LARGE");
        return;
      }
      InputStream input = connection.getInputStream();
      // On API 29 and above the file is written to MediaStore using RELATIVE_PATH and IS_PENDING;
      // older versions write to the cache and open a share sheet.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveMediaIntoStore(call, input, fileName, mime, kind);
      else saveMediaToCacheAndShare(call, input, fileName, mime);
    } catch (OversizeException oversize) {
      call.reject("Media exceeds the 250 MB limit", "TOO_LARGE");
    } catch (Exception error) {
      call.reject("Media download failed", "NATIVE_FAILED", error);
    } finally {
      // The connection is released on every path, including the early rejections above.
      if (connection != null) connection.disconnect();
    }
  }

  private void saveMediaIntoStore(
      PluginCall call,
      InputStream input,
      String fileName,
      String mime,
      String kind) throws Exception {
    // Kind selects the collection and a subfolder under Movies, Music or Pictures; anything other
    // than video or audio goes to images.
    String collection;
    String directory;
    if ("video".equals(kind)) {
      collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString();
      directory = Environment.DIRECTORY_MOVIES + "/GarveBex";
    } else if ("audio".equals(kind)) {
      collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString();
      directory = Environment.DIRECTORY_MUSIC + "/GarveBex";
    } else {
      collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString();
      directory = Environment.DIRECTORY_PICTURES + "/GarveBex";
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
    // The MIME_TYPE column is set only when a type was supplied.
    if (!mime.isEmpty()) values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
    // IS_PENDING 1 keeps the row hidden from other apps while it is written; it is cleared only
    // after the body is fully streamed.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri uri = getContext().getContentResolver().insert(Uri.parse(collection), values);
    if (uri == null) throw new IllegalStateException("MediaStore insert failed");
    try {
      try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
        if (output == null) throw new IllegalStateException("MediaStore output stream failed");
        streamBody(input, output);
      }
      ContentValues publish = new ContentValues();
      publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
      getContext().getContentResolver().update(uri, publish, null, null);
    } catch (Throwable error) {
      try {
        getContext().getContentResolver().delete(uri, null, null);
      } catch (Exception ignored) {
      }
      throw error;
    }
    // The call resolves only after the row has been published.
    call.resolve(new JSObject().put("result", "saved"));
  }

  private void saveMediaToCacheAndShare(
      PluginCall call,
      InputStream input,
      String fileName,
      String mime) throws Exception {
    // The share files go in a subfolder of the cache that the FileProvider URI below must be able
    // to reach.
    File directory = new File(getContext().getCacheDir(), "media-share");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IllegalStateException("Unable to create the share directory");
    }
    // The sanitized name contains no separators, so the file stays in this directory; a later save
    // with the same name overwrites the earlier file.
    File file = new File(directory, fileName);
    try (OutputStream output = new FileOutputStream(file)) {
      streamBody(input, output);
    }
    String shareMime = mime.isEmpty() ? "application/octet-stream" : mime;
    // The chooser is started on the UI thread, and the call resolves there; "shared" means the
    // chooser opened, not that a target was chosen.
    getBridge().getActivity().runOnUiThread(() -> {
      try {
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(shareMime);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, fileName);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getBridge().getActivity().startActivity(chooser);
        call.resolve(new JSObject().put("result", "shared"));
      } catch (Exception error) {
        call.reject("No system share target is available", "UNAVAILABLE", error);
      }
    });
  }

  // Bytes are counted per 64 KiB read, and OversizeException is thrown before writing the buffer
  // that pushes the total past 250 MiB.
  private void streamBody(InputStream input, OutputStream output) throws Exception {
    byte[] buffer = new byte[64 * 1024];
    long total = 0;
    while (true) {
      int count = input.read(buffer);
      if (count == -1) break;
      total += count;
      if (total > MAX_MEDIA_BYTES) {
        throw new OversizeException();
      }
      output.write(buffer, 0, count);
    }
  }

  // Replaces '/', '\', ':' and control characters with '-', keeps at most 120 characters, then
  // forces the extension for a known mime. For example, "clip:final" with video/mp4 becomes
  // "clip-final.mp4", "photo.png" with image/jpeg becomes "photo.jpg", and ".hidden" with
  // image/png becomes ".hidden.png" because a dot at index 0 is kept.
  private String sanitizeMediaFilename(String rawName, String mime) {
    StringBuilder safe = new StringBuilder();
    for (int index = 0; index < rawName.length() && safe.length() < 120; index += 1) {
      char current = rawName.charAt(index);
      if (current == '/' || current == '\\' || current == ':' || Character.isISOControl(current)) {
        safe.append('-');
      } else {
        safe.append(current);
      }
    }
    String name = safe.length() == 0 ? "media" : safe.toString();
    String extension = extensionForMime(mime);
    // The comparison ignores case, so "IMG.JPG" with image/jpeg is left unchanged; the appended
    // extension can take the name past 120 characters.
    if (extension != null && !name.toLowerCase(Locale.US).endsWith("." + extension)) {
      int dot = name.lastIndexOf('.');
      if (dot > 0) name = name.substring(0, dot);
      name = name + "." + extension;
    }
    return name;
  }

  // Matching is exact, so a mime with parameters or different casing gets null and the name keeps
  // whatever extension it had.
  private String extensionForMime(String mime) {
    switch (mime) {
      case "image/jpeg":
        return "jpg";
      case "image/png":
        return "png";
      case "image/gif":
        return "gif";
      case "image/webp":
        return "webp";
      case "image/avif":
        return "avif";
      case "video/mp4":
        return "mp4";
      case "video/webm":
        return "webm";
      case "video/quicktime":
        return "mov";
      case "audio/mpeg":
        return "mp3";
      case "audio/mp4":
        return "m4a";
      case "audio/aac":
        return "aac";
      case "audio/wav":
        return "wav";
      default:
        return null;
    }
  }

  @PluginMethod
  public void shareArtifact(PluginCall call) {
    // Shares the URL as plain text; no file content is downloaded.
    String value = call.getString("url", "");
    if (value == null) value = "";
    String title = call.getString("filename", "File");
    if (title == null) title = "File";
    Uri uri = Uri.parse(value);
    String scheme = uri.getScheme();
    // Requires an http or https scheme, a host and no user info in the URL.
    if ((!"https".equals(scheme) && !"http".equals(scheme)) || uri.getHost() == null || uri.getUserInfo() != null) {
      call.reject("Only HTTP(S) artifact URLs can be shared", "NATIVE_FAILED");
      return;
    }
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_TEXT, value);
    share.putExtra(Intent.EXTRA_TITLE, title);
    Intent chooser = Intent.createChooser(share, title);
    // Resolution is checked before launching, and ActivityNotFoundException is still caught in
    // case the launch fails anyway.
    if (chooser.resolveActivity(getContext().getPackageManager()) == null) {
      call.reject("No system share target is available", "UNAVAILABLE");
      return;
    }
    try {
      getBridge().getActivity().startActivity(chooser);
      call.resolve(new JSObject().put("result", "shared"));
    } catch (ActivityNotFoundException error) {
      call.reject("No system share target is available", "UNAVAILABLE", error);
    }
  }

  @PluginMethod
  public void setSecureScreen(PluginCall call) {
    // FLAG_SECURE blocks screenshots and screen recording of the window; window flags are changed
    // on the UI thread, and the call resolves only after the change is applied.
    boolean enabled = call.getBoolean("enabled", false);
    getBridge().getActivity().runOnUiThread(() -> {
      if (enabled) {
        getBridge().getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        getBridge().getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void prepareVideoFullscreen(PluginCall call) {
    // The orientation string is passed to the host as given; "prepared" is false when the activity
    // is not MainActivity or has no fullscreen host.
    String orientation = call.getString("orientation", "auto");
    boolean prepared = false;
    if (getActivity() instanceof MainActivity) {
      NativeFullscreenHost host = ((MainActivity) getActivity()).getFullscreenHost();
      if (host != null) {
        host.prepare(orientation);
        prepared = true;
      }
    }
    call.resolve(new JSObject().put("prepared", prepared));
  }

  @PluginMethod
  public void getLocationPermission(PluginCall call) {
    // Returns "granted" if either permission is held; otherwise Capacitor's DENIED state maps to
    // "denied", and any other state maps to "prompt".
    if (hasAnyLocationPermission()) {
      call.resolve(new JSObject().put("status", "granted"));
    } else if (getPermissionState("location") == PermissionState.DENIED) {
      call.resolve(new JSObject().put("status", "denied"));
    } else {
      call.resolve(new JSObject().put("status", "prompt"));
    }
  }

  @PluginMethod
  public void getCurrentLocation(PluginCall call) {
    boolean promptIfNeeded = call.getBoolean("promptIfNeeded", true);
    if (!hasAnyLocationPermission()) {
      if (!promptIfNeeded) {
        call.reject("Location permission has not been granted", "PERMISSION_DENIED");
        return;
      }
      // Once the dialog closes, Capacitor invokes handleLocationPermissionResult with this same
      // call.
      requestPermissionForAlias("location", call, "handleLocationPermissionResult");
      return;
    }

    fetchAndroidLocation(call);
  }

  @PermissionCallback
  private void handleLocationPermissionResult(PluginCall call) {
    // The permission is checked again after the prompt; a coarse-only grant is enough to continue.
    if (!hasAnyLocationPermission()) {
      call.reject("Location permission was denied", "PERMISSION_DENIED");
      return;
    }
    fetchAndroidLocation(call);
  }

  @PluginMethod
  public void openLocationSettings(PluginCall call) {
    try {
      Context context = getContext();
      // Each object needed to start the activity is checked for null before use.
      if (context == null || getBridge() == null || getBridge().getActivity() == null) {
        call.reject("System location settings are unavailable", "UNAVAILABLE");
        return;
      }
      // Opens this app's details settings page, where its permissions can be changed.
      Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      settings.setData(Uri.fromParts("package", context.getPackageName(), null));
      getBridge().getActivity().startActivity(settings);
      call.resolve();
    } catch (ActivityNotFoundException error) {
      call.reject("System location settings are unavailable", "UNAVAILABLE", error);
    }
  }

  private boolean hasFineLocationPermission() {
    Context context = getContext();
    return context != null
        && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasCoarseLocationPermission() {
    Context context = getContext();
    return context != null
        && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasAnyLocationPermission() {
    return hasFineLocationPermission() || hasCoarseLocationPermission();
  }

  // First returns a recent cached fix if one is good enough; otherwise it requests fresh fixes
  // from every candidate provider in parallel and resolves with whichever arrives first, or with
  // an older cached fix when the timeout fires.
  private void fetchAndroidLocation(PluginCall call) {
    Context context = getContext();
    if (context == null) {
      call.reject("Location service is unavailable", "UNAVAILABLE");
      return;
    }
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) {
      call.reject("Location service is unavailable", "UNAVAILABLE");
      return;
    }

    boolean precise = call.getBoolean("precise", false);
    // The timeout is clamped to 3000 through 30000 ms; for example, 500 becomes 3000 and 60000
    // becomes 30000.
    int timeoutMs = Math.max(3000, Math.min(30000, call.getInt("timeoutMs", 15000)));
    // Precise requests accept cached fixes up to 30 s old within 100 m; others accept up to 2
    // minutes old within 1500 m.
    long cachedMaxAgeMs = precise ? 30_000L : 120_000L;
    float cachedMaxAccuracyMeters = precise ? 100.0f : 1_500.0f;
    Location cached = bestLastKnownLocation(locationManager, cachedMaxAgeMs, cachedMaxAccuracyMeters);
    if (cached != null) {
      call.resolve(formatAndroidLocation(cached));
      return;
    }

    List<String> providers = resolveCandidateLocationProviders(locationManager, precise);
    if (providers.isEmpty()) {
      // With no enabled provider, any fix up to 15 minutes old is accepted, at any accuracy.
      Location fallback = bestLastKnownLocation(locationManager, 15L * 60L * 1000L, Float.MAX_VALUE);
      if (fallback != null) {
        call.resolve(formatAndroidLocation(fallback));
      } else {
        call.reject("No enabled location provider is available", "UNAVAILABLE");
      }
      return;
    }

    Handler handler = new Handler(Looper.getMainLooper());
    // The timeout and every provider callback race through compareAndSet, so the call is settled
    // exactly once and later callbacks return early.
    AtomicBoolean settled = new AtomicBoolean(false);
    List<CancellationSignal> cancellationSignals = new ArrayList<>();
    List<LocationListener> listeners = new ArrayList<>();
    // Cancels every outstanding request or listener; it is run by whichever path settles the call.
    Runnable cleanup = () -> {
      for (CancellationSignal signal : cancellationSignals) {
        try {
          signal.cancel();
        } catch (Exception ignored) {}
      }
      for (LocationListener listener : listeners) {
        try {
          locationManager.removeUpdates(listener);
        } catch (Exception ignored) {}
      }
    };
    // On timeout, falls back to the newest fix up to 15 minutes old before rejecting.
    Runnable timeout = () -> {
      if (!settled.compareAndSet(false, true)) return;
      cleanup.run();
      Location latest = bestLastKnownLocation(locationManager, 15L * 60L * 1000L, Float.MAX_VALUE);
      if (latest != null) {
        call.resolve(formatAndroidLocation(latest));
      } else {
        call.reject("Timed out waiting for device location", "UNAVAILABLE");
      }
    };
    // The timeout is posted before any request starts, so the call still settles even if every
    // request throws.
    handler.postDelayed(timeout, timeoutMs);

    // API 30 and above use getCurrentLocation with cancellation signals, while older versions use
    // requestSingleUpdate listeners; a null location is ignored, leaving other providers or the
    // timeout to settle the call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      for (String provider : providers) {
        CancellationSignal signal = new CancellationSignal();
        cancellationSignals.add(signal);
        try {
          locationManager.getCurrentLocation(provider, signal, ContextCompat.getMainExecutor(context), location -> {
            if (location == null || !settled.compareAndSet(false, true)) return;
            handler.removeCallbacks(timeout);
            cleanup.run();
            call.resolve(formatAndroidLocation(location));
          });
        } catch (Exception ignored) {}
      }
    } else {
      for (String provider : providers) {
        LocationListener listener = new LocationListener() {
          @Override
          public void onLocationChanged(Location location) {
            if (location == null || !settled.compareAndSet(false, true)) return;
            handler.removeCallbacks(timeout);
            cleanup.run();
            call.resolve(formatAndroidLocation(location));
          }

          @Override
          public void onProviderEnabled(String provider) {}

          @Override
          public void onProviderDisabled(String provider) {}

          @Override
          public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        listeners.add(listener);
        try {
          locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (Exception ignored) {}
      }
    }
  }

  // Lists the fused provider first on API 31 and above, then network and GPS, with GPS first for
  // precise requests; GPS is added only when fine permission is held. Requests run in parallel, so
  // the order only sets which request starts first.
  private List<String> resolveCandidateLocationProviders(LocationManager locationManager, boolean precise) {
    List<String> providers = new ArrayList<>();
    boolean fineAllowed = hasFineLocationPermission();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        if (locationManager.hasProvider(LocationManager.FUSED_PROVIDER)
            && locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
          providers.add(LocationManager.FUSED_PROVIDER);
        }
      } catch (Exception ignored) {}
    }
    if (!precise) {
      addEnabledProvider(locationManager, LocationManager.NETWORK_PROVIDER, providers);
      if (fineAllowed) addEnabledProvider(locationManager, LocationManager.GPS_PROVIDER, providers);
    } else {
      if (fineAllowed) addEnabledProvider(locationManager, LocationManager.GPS_PROVIDER, providers);
      addEnabledProvider(locationManager, LocationManager.NETWORK_PROVIDER, providers);
    }
    return providers;
  }

  private void addEnabledProvider(LocationManager locationManager, String provider, List<String> providers) {
    try {
      // The contains check prevents duplicates, and a provider whose query throws is skipped.
      if (!providers.contains(provider) && locationManager.isProviderEnabled(provider)) {
        providers.add(provider);
      }
    } catch (Exception ignored) {}
  }

  // Picks the newest fix among the fused, GPS and network providers that meets both the age limit
  // and the accuracy limit; fixes with no accuracy value pass the accuracy test, and future
  // timestamps count as age 0.
  private Location bestLastKnownLocation(LocationManager locationManager, long maxAgeMs, float maxAccuracyMeters) {
    long now = System.currentTimeMillis();
    Location best = null;
    List<String> providers = new ArrayList<>();
    // FUSED_PROVIDER is used only on API 31 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) providers.add(LocationManager.FUSED_PROVIDER);
    if (hasFineLocationPermission()) providers.add(LocationManager.GPS_PROVIDER);
    providers.add(LocationManager.NETWORK_PROVIDER);
    for (String provider : providers) {
      try {
        Location candidate = locationManager.getLastKnownLocation(provider);
        if (candidate == null) continue;
        long age = Math.max(0, now - candidate.getTime());
        if (age > maxAgeMs) continue;
        if (candidate.hasAccuracy() && candidate.getAccuracy() > maxAccuracyMeters) continue;
        if (best == null || candidate.getTime() > best.getTime()) best = candidate;
      } catch (Exception ignored) {}
    }
    return best;
  }

  private JSObject formatAndroidLocation(Location location) {
    JSObject payload = new JSObject();
    payload.put("latitude", location.getLatitude());
    payload.put("longitude", location.getLongitude());
    if (location.hasAccuracy()) payload.put("accuracyMeters", location.getAccuracy());
    // A non-positive fix time falls back to the current clock.
    payload.put("capturedAt", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
    return payload;
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    try {
      Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      settings.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      getBridge().getActivity().startActivity(settings);
      call.resolve();
    } catch (ActivityNotFoundException error) {
      call.reject("System notification settings are unavailable", "UNAVAILABLE", error);
    }
  }

  @PluginMethod
  public void haptic(PluginCall call) {
    // "prepare" does nothing; "ready" and "heavy" give 38 ms at amplitude 225, "light" gives 12 ms
    // at 110, and any other style gives 22 ms at the default amplitude. Custom amplitudes are used
    // only when the vibrator supports amplitude control.
    String style = call.getString("style", "medium");
    if (style == null) style = "medium";
    if ("prepare".equals(style)) {
      call.resolve();
      return;
    }

    boolean nativeVibrationStarted = false;
    try {
      Vibrator vibrator = resolveVibrator();
      if (vibrator != null && vibrator.hasVibrator()) {
        boolean amplitudeControl = vibrator.hasAmplitudeControl();
        VibrationEffect effect;
        if ("ready".equals(style) || "heavy".equals(style)) {
          effect = VibrationEffect.createOneShot(38, amplitudeControl ? 225 : VibrationEffect.DEFAULT_AMPLITUDE);
        } else if ("light".equals(style)) {
          effect = VibrationEffect.createOneShot(12, amplitudeControl ? 110 : VibrationEffect.DEFAULT_AMPLITUDE);
        } else {
          effect = VibrationEffect.createOneShot(22, VibrationEffect.DEFAULT_AMPLITUDE);
        }
        vibrator.vibrate(effect);
        nativeVibrationStarted = true;
      }
    } catch (Exception ignored) {
    }

    // Falls back to view haptic feedback when there is no vibrator or vibrating threw: CLOCK_TICK
    // for "light" and LONG_PRESS otherwise.
    if (!nativeVibrationStarted && getBridge() != null && getBridge().getActivity() != null) {
      int feedback = "light".equals(style)
          ? HapticFeedbackConstants.CLOCK_TICK
          : HapticFeedbackConstants.LONG_PRESS;
      getBridge().getActivity().runOnUiThread(() -> {
        View view = getBridge().getWebView();
        if (view != null) view.performHapticFeedback(feedback);
      });
    }
    // The call resolves immediately, without waiting for the posted haptic to run.
    call.resolve();
  }

  // API 31 and above get the default vibrator through VibratorManager; older versions use the
  // vibrator service directly.
  private Vibrator resolveVibrator() {
    Context context = getContext();
    if (context == null) return null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      return manager == null ? null : manager.getDefaultVibrator();
    }
    return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  // Builds the descriptor returned by the pickers; its "uri" string is the key readFile and
  // temporaryCameraFiles expect, and its size may be -1.
  private JSObject describe(Uri uri, boolean temporary) throws Exception {
    JSObject value = new JSObject();
    value.put("uri", uri.toString());
    value.put("name", nameOf(uri));
    value.put("mime", mimeOf(uri));
    value.put("size", sizeOf(uri));
    value.put("temporary", temporary);
    return value;
  }

  // File URIs use the file name; content URIs use the DISPLAY_NAME column, falling back to the
  // last path segment and then to "file" when the query fails or has no name.
  private String nameOf(Uri uri) {
    if ("file".equals(uri.getScheme())) {
      return new File(uri.getPath()).getName();
    }

    try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0) {
          String value = cursor.getString(index);
          if (value != null && !value.isEmpty()) {
            return value;
          }
        }
      }
    } catch (Exception ignored) {
    }

    return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
  }

  private String mimeOf(Uri uri) {
    // A null type from the resolver becomes the generic "application/octet-stream".
    String value = getContext().getContentResolver().getType(uri);
    return value == null ? "application/octet-stream" : value;
  }

  // Returns -1 when the size is unknown, and callers treat -1 as passing their size checks.
  private long sizeOf(Uri uri) {
    if ("file".equals(uri.getScheme())) {
      return new File(uri.getPath()).length();
    }

    try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (index >= 0 && !cursor.isNull(index)) {
          return cursor.getLong(index);
        }
      }
    } catch (Exception ignored) {
    }
    return -1;
  }

  // File URIs open directly and content URIs go through the resolver; a null stream is turned into
  // an exception so callers never receive null.
  private InputStream openStream(Uri uri) throws Exception {
    InputStream input = "file".equals(uri.getScheme())
        ? new FileInputStream(new File(uri.getPath()))
        : getContext().getContentResolver().openInputStream(uri);
    if (input == null) {
      throw new IllegalStateException("Unable to open the selected file");
    }
    return input;
  }

  // Buffers the whole file in memory, throwing OversizeException as soon as the byte count passes
  // 25 MiB.
  private byte[] readBytes(Uri uri) throws Exception {
    try (InputStream input = openStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      while (true) {
        int count = input.read(buffer);
        if (count == -1) break;
        total += count;
        if (total > MAX_FILE_BYTES) {
          throw new OversizeException();
        }
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  // The trailing separator on the prefix keeps sibling directories such as "cache2" from matching
  // the cache directory itself.
  private boolean isOwnedCameraFile(File file) throws Exception {
    String directory = getContext().getCacheDir().getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(directory) && file.getName().startsWith("camera-");
  }

  // The map entry is removed first, so it is cleared even when no file is deleted; only files
  // registered in the map, and still passing the ownership check, are removed.
  private void deleteTemporaryCameraFile(String uri) {
    File file = temporaryCameraFiles.remove(uri);
    try {
      if (file != null && isOwnedCameraFile(file) && file.exists()) {
        file.delete();
      }
    } catch (Exception ignored) {
    }
  }

  // A checked marker that each catch site maps to the TOO_LARGE rejection code.
  private static final class OversizeException extends Exception {}
}
