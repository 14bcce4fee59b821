/*
 * Shows the app menu as a white rounded card in a dimmed dialog pinned to the top-end corner. The
 * constructor builds the header with logo, version and close button, plus an empty scrolling list.
 * Callers fill the list with addUpdate, addItem, addToggle and addDivider, then call show. Item
 * rows close the menu with a short fade and scale animation and run their action only after it
 * ends. The shared closing flag stops a second close and ignores row taps while the card is
 * hiding. The onDismissed callback runs whenever the dialog goes away, including through destroy.
 */
package ru.soldafen.tsd;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** Компактное всплывающее меню приложения в отдельном диалоге. */
final class AppMenu {
    /**
     * Receives the switch state after the row has flipped it.
     */
    interface Toggle { void onChanged(boolean enabled); }

    /**
     * Show and hide animation lengths in milliseconds; the close button spins 60 ms longer than
     * the card grows.
     */
    private static final int SHOW_DURATION = 170;
    private static final int HIDE_DURATION = 110;
    /**
     * Close button size in dp, also used to place the show animation pivot at the button's centre.
     */
    private static final int BUTTON = 44;
    private static final int TEXT_COLOR = 0xff212121;
    private static final int MUTED_COLOR = 0xff757575;
    private static final int DIVIDER_COLOR = 0xffeeeeee;

    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout card;
    private final LinearLayout list;
    private final ImageView closeButton;
    private final int updateColor;

    /**
     * These stay null until addUpdate runs, and setUpdate does nothing while updateTitle is null.
     */
    private View updateDot;
    private TextView updateTitle;
    /**
     * Set by dismiss and destroy and cleared by show; while true, dismiss returns at once and row
     * clicks are ignored.
     */
    private boolean closing;

    AppMenu(Activity activity, String versionName, Runnable onDismissed) {
        this.activity = activity;
        updateColor = activity.getColor(R.color.update_blue);
        // Back and any touch that no view consumes, such as on the padding around the card, start
        // the animated close instead of closing the dialog at once.
        dialog = new Dialog(activity) {
            @Override public void onBackPressed() { AppMenu.this.dismiss(null); }

            @Override public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) AppMenu.this.dismiss(null);
                // Every touch is consumed here, so the dialog's own touch handling never runs.
                return true;
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Also runs when destroy closes the dialog without animation.
        dialog.setOnDismissListener(ignored -> onDismissed.run());

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(18));
        card.setBackground(background);
        // Clipping to the rounded outline keeps row ripples and the header inside the 18 dp
        // corners.
        card.setClipToOutline(true);
        card.setElevation(dp(10));
        // A clickable card consumes touches inside it, so tapping empty card space does not reach
        // the dialog's onTouchEvent and close the menu.
        card.setClickable(true);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setPadding(dp(16), dp(14), dp(16), dp(10));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.soldafen_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(activity.getString(R.string.app_name));
        header.addView(logo, new LinearLayout.LayoutParams(dp(150), dp(70)));
        TextView version = new TextView(activity);
        version.setText(activity.getString(R.string.menu_version, versionName));
        version.setTextSize(12);
        version.setTextColor(MUTED_COLOR);
        version.setGravity(Gravity.CENTER);
        header.addView(version, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        closeButton = new ImageView(activity);
        closeButton.setImageResource(R.drawable.ic_menu_close);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setContentDescription("Закрыть меню");
        closeButton.setClickable(true);
        TypedValue ripple = new TypedValue();
        if (activity.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
            closeButton.setBackgroundResource(ripple.resourceId);
        }
        // The close button runs no follow-up action.
        closeButton.setOnClickListener(ignored -> dismiss(null));
        FrameLayout headerWithClose = new FrameLayout(activity);
        headerWithClose.addView(header, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerWithClose.addView(closeButton, new FrameLayout.LayoutParams(
                dp(BUTTON), dp(BUTTON), Gravity.END | Gravity.TOP));
        card.addView(headerWithClose, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(line(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(4), 0, dp(6));
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout anchor = new FrameLayout(activity);
        int shadow = dp(12);
        int rightMargin = dp(2);
        // Left and bottom padding leave room for the elevation shadow; the small top and right
        // padding keeps the card near the corner.
        anchor.setPadding(shadow, rightMargin, rightMargin, dp(18));
        anchor.setClipToPadding(false);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The width is 296 dp, reduced on narrow screens to fit the screen with an 8 dp margin
        // plus the padding. At density 2 on a 600 px screen: min(592, 600 - 16 - 24 - 4) = 556 px.
        int cardWidth = Math.min(dp(296), screenWidth - dp(8) - shadow - rightMargin);
        anchor.addView(card, new FrameLayout.LayoutParams(cardWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(anchor);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.TOP | Gravity.END);
            // The window width is the card width plus the horizontal anchor padding, so the anchor
            // fits exactly.
            window.setLayout(cardWidth + shadow + rightMargin,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(0.32f);
            // System window animations are turned off because show and dismiss animate the card
            // themselves.
            window.setWindowAnimations(0);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Builds a row with a dot and a title and stores both for setUpdate, then starts in the
     * no-update state. Tapping it closes the menu and then runs the action.
     */
    void addUpdate(Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        updateDot = new View(activity);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(updateColor);
        updateDot.setBackground(dot);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(10), dp(10));
        dotParams.rightMargin = dp(10);
        row.addView(updateDot, dotParams);
        updateTitle = label("");
        row.addView(updateTitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addRow(row, () -> dismiss(action));
        setUpdate(null);
    }

    void setUpdate(String latestVersion) {
        if (updateTitle == null) return;
        // Both null and an empty string mean no update is available.
        boolean available = latestVersion != null && !latestVersion.isEmpty();
        updateDot.setVisibility(available ? View.VISIBLE : View.GONE);
        // With a version the dot shows and the title is bold in the update colour; without one it
        // reads as the check button in normal text.
        updateTitle.setText(available
                ? activity.getString(R.string.update_new, latestVersion)
                : activity.getString(R.string.update_check_button));
        updateTitle.setTextColor(available ? updateColor : TEXT_COLOR);
        updateTitle.setTypeface(Typeface.DEFAULT, available ? Typeface.BOLD : Typeface.NORMAL);
    }

    void addItem(String title, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label(title), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The action is handed to dismiss, so it runs only after the hide animation and only while
        // the activity is alive.
        addRow(row, () -> dismiss(action));
    }

    void addToggle(String title, boolean checked, Toggle action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label(title), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(activity);
        toggle.setChecked(checked);
        // The switch takes no clicks or focus of its own, so a tap on the row is the only way to
        // flip it.
        toggle.setClickable(false);
        toggle.setFocusable(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(8);
        row.addView(toggle, params);
        // Toggle rows flip in place and report the new state without closing the menu.
        addRow(row, () -> {
            toggle.setChecked(!toggle.isChecked());
            action.onChanged(toggle.isChecked());
        });
    }

    void addDivider() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(4);
        params.bottomMargin = dp(4);
        list.addView(line(), params);
    }

    void show() {
        // Returns without showing while the menu is already visible or the activity is finishing
        // or destroyed.
        if (dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
        closing = false;
        // The card is made invisible and shrunk before show, so its first frame is not at full
        // size.
        card.setAlpha(0f);
        card.setScaleX(0.86f);
        card.setScaleY(0.86f);
        dialog.show();
        closeButton.setRotation(-90f);
        // Posting waits for layout, so getWidth returns the real card width. The pivot is the
        // centre of the close button in the top-end corner: at density 2 with a 556 px card it is
        // x = 556 - 44 = 512, y = 44.
        card.post(() -> {
            card.setPivotX(card.getWidth() - dp(BUTTON) / 2f);
            card.setPivotY(dp(BUTTON) / 2f);
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(SHOW_DURATION)
                    .setInterpolator(new DecelerateInterpolator()).start();
            closeButton.animate().rotation(0f)
                    .setDuration(SHOW_DURATION + 60)
                    .setInterpolator(new DecelerateInterpolator()).start();
        });
    }

    boolean isShowing() { return dialog.isShowing(); }

    /**
     * Only the first call during a hide animation starts one. When the animation ends, the dialog
     * is closed and afterClose runs unless it is null or the activity is finishing or destroyed.
     */
    void dismiss(Runnable afterClose) {
        if (closing || !dialog.isShowing()) return;
        closing = true;
        card.animate().alpha(0f).scaleX(0.92f).scaleY(0.92f)
                .setDuration(HIDE_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    close();
                    if (afterClose != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        afterClose.run();
                    }
                }).start();
    }

    /**
     * Cancelling the card animation drops any withEndAction still waiting, so a pending afterClose
     * never runs. The dialog then closes at once, and closing stays true until the next show.
     */
    void destroy() {
        closing = true;
        card.animate().cancel();
        closeButton.animate().cancel();
        close();
    }

    private void close() {
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Gives every row the same minimum height, padding and ripple background. While closing is
     * set, taps are ignored, so a second tap during the hide animation cannot start a second
     * action or flip a toggle.
     */
    private void addRow(LinearLayout row, Runnable action) {
        row.setMinimumHeight(dp(46));
        row.setPadding(dp(18), dp(6), dp(14), dp(6));
        TypedValue ripple = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                ripple, true)) {
            row.setBackgroundResource(ripple.resourceId);
        }
        row.setOnClickListener(ignored -> {
            if (!closing) action.run();
        });
        list.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView label(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(15);
        label.setTextColor(TEXT_COLOR);
        return label;
    }

    private View line() {
        View view = new View(activity);
        view.setBackgroundColor(DIVIDER_COLOR);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(18) = 49.5, which rounds to 50.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
