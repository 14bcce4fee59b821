/*
 * Shared helpers for the Robolectric tests. app starts MainActivity from the launcher intent and
 * gives it window focus. root, webView and menuButton find the activity's views by their child
 * order. settle and await drive the main looper and poll for background work. touch, tap and
 * chooseMenuItem act as the user. find searches a dialog's views for text by prefix, focus hands a
 * dialog window focus, and asset reads a bundled text file.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app from its launcher intent, as Android would, and acts as its user. */
final class Launch {
    private Launch() {}

    static ActivityController<MainActivity> app() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must resolve to MainActivity before the activity is built.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // setup runs create, start and resume. The focus change lets
        // MainActivity.onWindowFocusChanged refresh its fullscreen state.
        controller.windowFocusChanged(true);
        settle();
        return controller;
    }

    static FrameLayout root(Activity activity) {
        // The content frame's first child is the root that MainActivity passes to setContentView.
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static ImageView menuButton(Activity activity) {
        return (ImageView) root(activity).getChildAt(1);
    }

    /** Runs the main looper's work for the next half second, animations included. */
    static void settle() {
        // idleFor advances the looper's clock by 500 ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for background work that reports back on the main thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of settling plus a 50 ms real sleep, which is about 15 s of real
        // waiting, before the test fails with "Timed out".
        for (int i = 0; i < 300; i++) {
            settle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("Timed out");
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are local to the view, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view) {
        // Down and up at the same point never pass the touch slop, so MainActivity's drag listener
        // treats the pair as a click.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        settle();
    }

    /** Taps the menu button and then the menu row with the given title. */
    static void chooseMenuItem(Activity activity, String title) {
        tap(menuButton(activity));
        // The menu is taken to be the latest dialog. The click goes to the label's parent, the
        // row, not to the label itself.
        View label = find(ShadowDialog.getLatestDialog(), title);
        ((View) label.getParent()).performClick();
        settle();
    }

    /** The dialog's view whose text starts so, or null. */
    static TextView find(Dialog dialog, String textStart) {
        return find(dialog.getWindow().getDecorView(), textStart);
    }

    /**
     * Depth-first search in child order; it returns the first TextView whose text starts with the
     * prefix.
     */
    private static TextView find(View view, String textStart) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(textStart)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), textStart);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Gives a shown dialog's window the focus that Android gives it. */
    static void focus(Dialog dialog) {
        // Delivers the window focus change to the dialog's view root directly, then settles.
        dialog.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        settle();
    }

    static String asset(String name) throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The asset is decoded as UTF-8 text.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
