/*
 * Maps a video orientation string to an Activity orientation constant and tests whether a
 * timestamped hint is still within its five-second lifetime.
 */
package com.garvebex.world;

import android.content.pm.ActivityInfo;

final class VideoFullscreenPolicy {
  static final long HINT_TTL_MS = 5_000L;
  static final int KEEP_ORIENTATION = -2;

  private VideoFullscreenPolicy() {
  }

  static String normalizeOrientation(String value) {
    return "landscape".equals(value) || "portrait".equals(value) ? value : "auto";
  }

  static int requestedOrientation(String value) {
    if ("landscape".equals(value)) {
      return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }
    if ("portrait".equals(value)) {
      return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    // Any other value, including null or auto, leaves the orientation unchanged.
    return KEEP_ORIENTATION;
  }

  static boolean hintIsFresh(long generatedAt, long now) {
    // For a hint generated at 1000, now 6000 is fresh and 6001 is stale.
    return generatedAt > 0 && now >= generatedAt && now - generatedAt <= HINT_TTL_MS;
  }
}
