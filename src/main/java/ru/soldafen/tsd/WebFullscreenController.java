/*
 * Shows a web page's fullscreen custom view in a black overlay laid over the window's decor view,
 * hiding the normal content root and the system bars. show records the root's visibility, the
 * system UI flags and the FLAG_FULLSCREEN bit, and on API 30 and later also bar visibility and
 * bars behaviour. hide puts all of these back and tells the web callback that the view is gone.
 * The overlay field doubles as the showing flag, and destroyed blocks any later show.
 */
package ru.soldafen.tsd;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

final class WebFullscreenController {
    private final Activity activity;
    private final View normalRoot;
    /**
     * Non-null exactly while a custom view is attached.
     */
    private FrameLayout overlay;
    private WebChromeClient.CustomViewCallback callback;
    private int previousRootVisibility;
    private int previousSystemUi;
    private int previousFullscreenFlag;
    private int previousBarsBehavior;
    private boolean previousStatusVisible;
    private boolean previousNavigationVisible;
    private boolean destroyed;

    WebFullscreenController(Activity activity, View normalRoot) {
        this.activity = activity;
        this.normalRoot = normalRoot;
    }

    boolean isShowing() {
        return overlay != null;
    }

    /**
     * Returns true only when the view was attached; every refusal or failure still ends with the
     * callback notified, so the page is never left expecting a visible view.
     */
    boolean show(View view,
            WebChromeClient.CustomViewCallback customViewCallback) {
        View decor = activity.getWindow().getDecorView();
        // A second show while one is active is refused and its callback notified at once, leaving
        // the current view up; a view that already has a parent is refused because it cannot be
        // added to the overlay.
        if (destroyed || isShowing() || activity.isFinishing()
                || activity.isDestroyed() || view == null
                || customViewCallback == null
                || view.getParent() != null
                || !(decor instanceof ViewGroup)) {
            notifyHidden(customViewCallback);
            return false;
        }

        Window window = activity.getWindow();
        previousRootVisibility = normalRoot.getVisibility();
        previousSystemUi = decor.getSystemUiVisibility();
        previousFullscreenFlag = window.getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = decor.getRootWindowInsets();
            // Missing insets count as visible bars, so hide will show them again.
            previousStatusVisible = insets == null
                    || insets.isVisible(WindowInsets.Type.statusBars());
            previousNavigationVisible = insets == null
                    || insets.isVisible(WindowInsets.Type.navigationBars());
            WindowInsetsController controller =
                    window.getInsetsController();
            // 0 is recorded when there is no controller, and hide reapplies the behaviour only
            // when a controller exists.
            previousBarsBehavior = controller == null ? 0 :
                    controller.getSystemBarsBehavior();
        }

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setFitsSystemWindows(false);
        // The callback is stored before attaching, so the catch path's hide can restore state and
        // notify it.
        callback = customViewCallback;
        try {
            overlay.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) decor).addView(overlay,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            normalRoot.setVisibility(View.GONE);
            refresh();
            view.requestFocus();
            return true;
        } catch (RuntimeException error) {
            hide();
            return false;
        }
    }

    /**
     * Reapplies fullscreen while showing: the saved system UI bits are kept and the hiding flags
     * are added on top; it does nothing once hidden or destroyed.
     */
    void refresh() {
        if (!isShowing() || destroyed) return;
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(previousSystemUi
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
        overlay.requestApplyInsets();
    }

    boolean hide() {
        if (!isShowing()) return false;
        FrameLayout previousOverlay = overlay;
        WebChromeClient.CustomViewCallback previousCallback = callback;
        // Fields are cleared before any view or callback work, so a hide re-entered from the
        // callback or from view removal sees nothing showing and returns false.
        overlay = null;
        callback = null;

        previousOverlay.removeAllViews();
        if (previousOverlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) previousOverlay.getParent()).removeView(previousOverlay);
        }
        normalRoot.setVisibility(previousRootVisibility);

        Window window = activity.getWindow();
        // Only the FLAG_FULLSCREEN bit is restored to its recorded value; other window flags are
        // left as they are.
        window.setFlags(previousFullscreenFlag,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(previousSystemUi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(previousBarsBehavior);
                if (previousStatusVisible) {
                    controller.show(WindowInsets.Type.statusBars());
                } else {
                    controller.hide(WindowInsets.Type.statusBars());
                }
                if (previousNavigationVisible) {
                    controller.show(WindowInsets.Type.navigationBars());
                } else {
                    controller.hide(WindowInsets.Type.navigationBars());
                }
            }
        }
        window.getDecorView().requestApplyInsets();
        normalRoot.requestApplyInsets();
        notifyHidden(previousCallback);
        return true;
    }

    void destroy() {
        // The controller is marked dead before hiding, so no later show or refresh can reattach
        // the overlay.
        destroyed = true;
        hide();
    }

    static void notifyHidden(
            WebChromeClient.CustomViewCallback customViewCallback) {
        if (customViewCallback == null) return;
        try {
            customViewCallback.onCustomViewHidden();
        } catch (RuntimeException ignored) {
            // Failures from the callback are ignored.
        }
    }
}
