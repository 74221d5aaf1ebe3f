/*
 * Shows the WebView's fullscreen custom view inside a black FrameLayout laid over the window's
 * decor view, and restores the window afterwards. show adds the holder and defers immersive mode
 * until after the next draw. Immersive mode then hides the system bars, extends layout into the
 * cutout and applies an orientation hint set earlier by prepare. hide removes the holder and
 * defers restoring the saved state, and exit does the same from the back button while also telling
 * the WebView. The holder being non-null marks fullscreen as active, and environmentChanged
 * records that saved window state is waiting to be restored.
 */
package com.garvebex.world;

import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class NativeFullscreenHost {
    private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int SYSTEM_BARS_OR_CUTOUT =
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();

    private final ComponentActivity activity;
    private final OnBackPressedCallback backCallback;
    /**
     * Non-null only while a custom view is shown; exit uses it to tell the WebView that fullscreen
     * ended.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout holder;
    /**
     * True once enterImmersiveMode has saved the orientation and cutout mode and hidden the bars,
     * until leaveImmersiveMode restores them.
     */
    private boolean environmentChanged;
    /**
     * Set while decorClipToPadding holds the decor's original clip-to-padding value.
     */
    private boolean decorClipChanged;
    private boolean decorClipToPadding;
    private int previousOrientation;
    private int previousCutoutMode;
    /**
     * Written by prepare and read once by consumeOrientationHint; volatile makes a write from
     * another thread visible there.
     */
    private volatile String pendingOrientation;
    private volatile long pendingOrientationAtMs;

    NativeFullscreenHost(ComponentActivity activity) {
        this.activity = activity;
        // Starts disabled. show enables it so back leaves fullscreen, and hide disables it so back
        // reaches other handlers again.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                NativeFullscreenHost.this.exit();
            }
        };
    }

    void install() {
        // The callback is bound to the activity's lifecycle, so it is removed when the activity is
        // destroyed.
        activity.getOnBackPressedDispatcher().addCallback(activity, backCallback);
    }

    /**
     * The hint is stored with a timestamp and used only while VideoFullscreenPolicy.hintIsFresh
     * accepts it, so prepare must run before the WebView enters fullscreen.
     */
    void prepare(String orientation) {
        pendingOrientation = VideoFullscreenPolicy.normalizeOrientation(orientation);
        pendingOrientationAtMs = SystemClock.elapsedRealtime();
    }

    void show(View view, WebChromeClient.CustomViewCallback callback) {
        Window window = activity.getWindow();
        ViewGroup decor = window == null ? null : (ViewGroup) window.getDecorView();
        // A second view while one is already shown, or a window with no decor view, is refused at
        // once by reporting the view as hidden to the WebView.
        if (holder != null || decor == null) {
            callback.onCustomViewHidden();
            return;
        }

        // The original clip value is saved only once, so a repeated show cannot record the
        // already-changed false as the value to restore.
        if (!decorClipChanged) {
            decorClipToPadding = decor.getClipToPadding();
            decorClipChanged = true;
        }
        // Turning off padding clipping lets the holder, which has negative margins, draw over the
        // decor's padding area.
        decor.setClipToPadding(false);
        customViewCallback = callback;
        holder = new FrameLayout(decor.getContext());
        holder.setBackgroundColor(Color.BLACK);
        holder.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        holder.setOnApplyWindowInsetsListener(this::fullscreenInsets);
        // Margins come from the current root insets before the first layout; the insets listener
        // keeps them updated afterwards.
        applySafeAreaMargin(ViewCompat.getRootWindowInsets(decor));

        decor.addView(holder, layoutSpanningPadding(decor));
        backCallback.setEnabled(true);
        // The bars are hidden and the orientation changed only after the holder has been drawn
        // once.
        afterNextDraw(this::enterImmersiveMode);
    }

    void hide() {
        FrameLayout removedHolder = holder;
        if (removedHolder == null) return;

        ViewGroup parent = removedHolder.getParent() instanceof ViewGroup
            ? (ViewGroup) removedHolder.getParent()
            : null;
        // holder is cleared here because the deferred leaveImmersiveMode restores nothing while
        // holder is still set.
        holder = null;
        customViewCallback = null;
        backCallback.setEnabled(false);
        if (parent != null) {
            parent.removeView(removedHolder);
            if (decorClipChanged) {
                parent.setClipToPadding(decorClipToPadding);
                decorClipChanged = false;
            }
        }
        // Detaching the video view leaves it without a parent, so it can be added to another view.
        removedHolder.removeAllViews();
        // Restoring waits for the next draw. If show runs again first, leaveImmersiveMode sees
        // holder set and keeps the immersive state.
        if (environmentChanged) afterNextDraw(this::leaveImmersiveMode);
    }

    void exit() {
        // The callback is read before hide clears it and is invoked only after the holder has been
        // removed.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        hide();
        if (callback != null) callback.onCustomViewHidden();
    }

    private WindowInsets fullscreenInsets(View view, WindowInsets insets) {
        spanDecorPadding(view);
        applySafeAreaMargin(ViewCompat.getRootWindowInsets(view));
        // System-bar and cutout insets are zeroed in what the children receive, because the video
        // already carries them as margins; for example, a 24 px status bar becomes a 24 px top
        // margin and the children see 0.
        WindowInsets immersive = new WindowInsetsCompat.Builder(WindowInsetsCompat.toWindowInsetsCompat(insets))
            .setInsets(SYSTEM_BARS_OR_CUTOUT, Insets.NONE)
            .build()
            .toWindowInsets();
        return immersive == null ? insets : immersive;
    }

    private void enterImmersiveMode() {
        if (holder == null) return;
        Window window = activity.getWindow();
        // The previous orientation and cutout mode are saved only on the first entry, so
        // re-entering before a restore keeps the originals. The orientation hint is applied on
        // every entry.
        if (!environmentChanged) {
            environmentChanged = true;
            previousOrientation = activity.getRequestedOrientation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                previousCutoutMode = window.getAttributes().layoutInDisplayCutoutMode;
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                window.setAttributes(attributes);
            }
            WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
            // The bars stay hidden but a swipe reveals them briefly.
            insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insets.hide(WindowInsetsCompat.Type.systemBars());
        }
        int requested = VideoFullscreenPolicy.requestedOrientation(consumeOrientationHint());
        if (requested != VideoFullscreenPolicy.KEEP_ORIENTATION) activity.setRequestedOrientation(requested);
    }

    private void leaveImmersiveMode() {
        // Skips when fullscreen was shown again before this ran, or when there is nothing to
        // restore.
        if (holder != null || !environmentChanged) return;
        environmentChanged = false;
        Window window = activity.getWindow();
        activity.setRequestedOrientation(previousOrientation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = previousCutoutMode;
            window.setAttributes(attributes);
        }
        WindowCompat.getInsetsController(window, window.getDecorView()).show(WindowInsetsCompat.Type.systemBars());
    }

    private static FrameLayout.LayoutParams layoutSpanningPadding(ViewGroup decor) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // Negative margins equal to the decor's padding stretch the holder to the decor's edges;
        // for example, a top padding of 80 px gives a top margin of -80.
        params.setMargins(
            -decor.getPaddingLeft(),
            -decor.getPaddingTop(),
            -decor.getPaddingRight(),
            -decor.getPaddingBottom()
        );
        return params;
    }

    private static void spanDecorPadding(View view) {
        if (!(view.getParent() instanceof ViewGroup)) return;
        ViewGroup decor = (ViewGroup) view.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        int left = -decor.getPaddingLeft();
        int top = -decor.getPaddingTop();
        int right = -decor.getPaddingRight();
        int bottom = -decor.getPaddingBottom();
        // Returns early when the margins are unchanged, which avoids a setLayoutParams call and
        // the layout request it triggers.
        if (params.leftMargin == left
            && params.topMargin == top
            && params.rightMargin == right
            && params.bottomMargin == bottom) return;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    private void applySafeAreaMargin(@Nullable WindowInsetsCompat insets) {
        // The video is inset by the bar and cutout sizes while the black holder fills the rest;
        // for example, a 90 px left cutout gives the video a 90 px left margin. Null insets count
        // as zero.
        Insets safe = insets == null ? Insets.NONE : insets.getInsets(SYSTEM_BARS_OR_CUTOUT);
        if (holder == null || holder.getChildCount() == 0) return;
        View video = holder.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        if (params.leftMargin == safe.left
            && params.topMargin == safe.top
            && params.rightMargin == safe.right
            && params.bottomMargin == safe.bottom) return;
        params.setMargins(safe.left, safe.top, safe.right, safe.bottom);
        video.setLayoutParams(params);
    }

    private void afterNextDraw(Runnable runnable) {
        View decor = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decor.getViewTreeObserver();
        // One-shot: the listener removes itself on the first pre-draw, returns true so that draw
        // proceeds, and posts the task to run after it.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                decor.post(runnable);
                return true;
            }
        });
    }

    private String consumeOrientationHint() {
        // The hint is cleared so it is used only once, and a stale hint is replaced by auto.
        String orientation = pendingOrientation;
        pendingOrientation = null;
        return VideoFullscreenPolicy.hintIsFresh(pendingOrientationAtMs, SystemClock.elapsedRealtime())
            ? orientation
            : "auto";
    }
}
