/*
 * Keeps the soft keyboard hidden while both the hiding option and the work-page flag are on, using
 * three mechanisms together: the window soft input mode, a script run inside the WebView, and
 * native hide calls. setHidden and setWorkPage feed update, which recomputes the hidden state,
 * resets the window mode and, once preparePage has marked the page ready, runs the script. Layout,
 * focus, insets and attach callbacks all lead to requestHide, which posts hideIfApplicable on the
 * root view's queue. destroy detaches the listeners, and after it every public entry point does
 * nothing.
 */
package ru.soldafen.tsd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps software keyboard hidden on work pages while the hiding option is enabled.
 * WebView-triggered requests are handled by this class; the window soft input mode
 * is switched as well.
 */
public final class KeyboardVisibilityController {
    private final Activity activity;
    private final View root;
    private final WebView webView;
    private final InputMethodManager inputMethod;
    private final String suppressScript;
    private final Rect visibleFrame = new Rect();
    /**
     * One shared Runnable instance, so a single removeCallbacks call cancels every pending post of
     * it.
     */
    private final Runnable hideRequest = this::hideIfApplicable;
    /**
     * Listeners are kept in fields so destroy can remove the same objects that the constructor
     * registered.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::checkVisibility;
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = this::onNativeFocusChanged;
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // Re-attaching to a window can bring the keyboard back, so a hide burst is requested;
            // requestHide ignores it unless hidden.
            requestHide();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Pending hides are dropped and the edge state is reset, so the next attach starts
            // from "keyboard not seen".
            root.removeCallbacks(hideRequest);
            imeWasVisible = false;
        }
    };
    /**
     * hidden is always optionEnabled && workPage, recomputed in update; imeWasVisible is the last
     * observed keyboard state, used for edge detection.
     */
    private boolean optionEnabled;
    private boolean workPage;
    private boolean pageReady;
    private boolean hidden;
    private boolean imeWasVisible;
    private boolean destroyed;

    public KeyboardVisibilityController(Activity activity, View root, WebView webView) {
        this.activity = activity;
        this.root = root;
        this.webView = webView;
        // May be null if the asset cannot be read; applyToPage then does nothing.
        this.suppressScript = readAsset(activity);
        // May be null; hideIfApplicable checks for that before every hide call.
        this.inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        root.addOnAttachStateChangeListener(attachListener);
    }

    /**
     * There is no equality guard, so a repeated call with the same value still runs update, which
     * re-applies the script while hidden.
     */
    public void setHidden(boolean enabled) {
        if (destroyed) {
            return;
        }
        optionEnabled = enabled;
        update();
    }

    public void setWorkPage(boolean enabled) {
        if (destroyed || workPage == enabled) {
            return;
        }
        workPage = enabled;
        update();
    }

    private void update() {
        boolean nextHidden = optionEnabled && workPage;
        boolean changed = nextHidden != hidden;
        hidden = nextHidden;
        // Resetting imeWasVisible makes a keyboard that is already on screen count as newly
        // visible at the next check, which triggers another hide.
        root.removeCallbacks(hideRequest);
        imeWasVisible = false;

        applyWindowMode();

        // While hidden, the page script is re-applied even if the state did not change.
        if (pageReady && (changed || hidden)) {
            applyToPage();
        }
        if (hidden) {
            requestHide();
        }
    }

    /**
     * While not hidden, the script is not run at all, so a fresh page receives no false call.
     */
    public void preparePage() {
        pageReady = true;
        if (hidden) {
            applyToPage();
        }
    }

    /**
     * ADJUST_RESIZE is always kept; only the state part switches between UNSPECIFIED and
     * ALWAYS_HIDDEN.
     */
    private void applyWindowMode() {
        int softInputState = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        int softInputAdjust = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (hidden) {
            softInputState = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        }
        activity.getWindow().setSoftInputMode(softInputState | softInputAdjust);
    }

    private void applyToPage() {
        if (destroyed || suppressScript == null) {
            return;
        }
        // The asset text must be a function expression, because it is wrapped as "(" + source +
        // ")(true)" and invoked with a boolean literal; the result callback is null.
        webView.evaluateJavascript("(" + suppressScript + ")(" + (hidden ? "true" : "false") + ")", null);
    }

    public void requestHide() {
        if (!hidden || destroyed) {
            return;
        }
        // Earlier posts are cancelled, then three attempts are queued: immediately, after 120 ms
        // and after 300 ms. A keyboard shown shortly after the trigger is still hidden, and
        // repeated calls restart the burst instead of stacking it.
        root.removeCallbacks(hideRequest);
        root.post(hideRequest);
        root.postDelayed(hideRequest, 120L);
        root.postDelayed(hideRequest, 300L);
    }

    public void onWindowInsets(WindowInsets insets) {
        if (destroyed || !hidden || insets == null) {
            return;
        }
        // Below API 30 this method does nothing; checkVisibility falls back to the frame-height
        // heuristic instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            recordVisibility(insets.isVisible(WindowInsets.Type.ime()));
        }
    }

    private void onNativeFocusChanged(View oldFocus, View newFocus) {
        // Fires for any focus change in the tree, but hasFocus is also true when a descendant of
        // webView holds focus.
        if (webView.hasFocus()) {
            requestHide();
        }
    }

    private void checkVisibility() {
        if (!hidden || destroyed) {
            return;
        }
        // On API 30 and later the insets decide, and the heuristic below is skipped even when
        // insets are null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) {
                onWindowInsets(insets);
            }
            return;
        }

        root.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = root.getRootView().getHeight();
        if (screenHeight <= 0 || visibleFrame.isEmpty()) {
            return;
        }
        // Example: density 2.0 and root height 1280 px give a minimum of 200 and 1280/5 = 256, so
        // the threshold is 256; a visible frame 900 px tall leaves 380 > 256, which counts as
        // visible.
        int minimumKeyboard = Math.round(100f * root.getResources().getDisplayMetrics().density);
        int threshold = Math.max(minimumKeyboard, screenHeight / 5);
        boolean visible = screenHeight - visibleFrame.height() > threshold;
        recordVisibility(visible);
    }

    private void recordVisibility(boolean visible) {
        // Only a false-to-true transition calls requestHide, so repeated layout passes with the
        // keyboard up do not keep reposting.
        boolean becameVisible = visible && !imeWasVisible;
        imeWasVisible = visible;
        if (becameVisible) {
            requestHide();
        }
    }

    private void hideIfApplicable() {
        // Each post is re-checked when it runs, because state can change after it was queued; it
        // hides only for a focused, shown WebView in a focused, live activity window.
        if (!hidden || destroyed || inputMethod == null || activity.isFinishing() || activity.isDestroyed()
                || !activity.hasWindowFocus() || !root.hasWindowFocus() || !webView.hasFocus()
                || !webView.isShown() || webView.getWindowToken() == null) {
            return;
        }
        inputMethod.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    /**
     * Idempotent. Listeners are removed from the observer only while it is alive.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        root.removeCallbacks(hideRequest);
        root.removeOnAttachStateChangeListener(attachListener);
        ViewTreeObserver observer = root.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layoutListener);
            observer.removeOnGlobalFocusChangeListener(focusListener);
        }
    }

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8; any IOException yields null.
     */
    private static String readAsset(Activity activity) {
        try (InputStream input = activity.getAssets().open("keyboard-suppress.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            // Native hiding remains available if the asset cannot be read.
            return null;
        }
    }
}
