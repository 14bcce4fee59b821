/*
 * Tracks app updates for one activity. It reads the installed version, fetches an update manifest
 * on a single background thread, downloads and verifies the APK, and then hands it to the system
 * installer. Background results return through runOnUiThread, so every field is read and written
 * on the main thread, and the busy flag keeps checks and downloads from overlapping. The host must
 * forward onResume, onPause, onActivityResult and destroy. It is told through stateChanged
 * whenever the update state changes. The last manifest and success time persist in
 * SharedPreferences and are restored when the controller is constructed.
 */
package ru.soldafen.tsd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UpdateController {

    /**
     * Minimum gap between automatic check attempts: 30 minutes, measured on elapsedRealtime so
     * wall-clock changes do not shift it.
     */
    private static final long INTERVAL_MS = 30L * 60 * 1000;
    /**
     * Request codes claimed by onActivityResult; any other code is returned to the host as
     * unhandled.
     */
    private static final int SOURCES_REQUEST = 301;
    private static final int INSTALL_REQUEST = 302;

    private final Activity activity;
    private final Runnable stateChanged;
    private final UpdateRepository repository;
    private final SharedPreferences preferences;
    /**
     * A single thread means a check and a download never run at the same time. After destroy shuts
     * it down, check and downloadAndVerify return early on destroyed, so no task is submitted to
     * it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the callback that was
     * posted.
     */
    private final Runnable periodicCheck = this::runPeriodicCheck;

    private String installedName = "?";
    private long installedCode;
    /**
     * Most recent manifest, possibly restored from preferences; it may describe a version not
     * newer than the installed one, which hasUpdate filters out.
     */
    private UpdateManifest latest;
    /**
     * The verified APK and the manifest it matched; both are set together and cleared together.
     */
    private File readyFile;
    private UpdateManifest readyManifest;
    private boolean busy;
    private boolean downloading;
    private boolean checkFailed;
    private boolean destroyed;
    private boolean foreground;
    /**
     * elapsedRealtime at which the last check started; -1 means no attempt yet in this process.
     */
    private long lastAttemptElapsed = -1;
    /**
     * Wall-clock milliseconds of the last successful check, used only for display; 0 means none.
     */
    private long lastSuccess;

    private AlertDialog dialog;
    private TextView currentText;
    private TextView statusText;
    private TextView detailsText;
    private Button checkButton;
    private Button installButton;

    UpdateController(Activity activity, Runnable stateChanged) {
        this.activity = activity;
        this.stateChanged = stateChanged;
        repository = new UpdateRepository(activity);
        preferences = activity.getSharedPreferences("soldafen_updates", Activity.MODE_PRIVATE);
        readInstalledVersion();
        // A cached manifest that fails to parse resets both values, so a corrupt preference entry
        // cannot break construction.
        try {
            String cached = preferences.getString("manifest", null);
            if (cached != null) {
                latest = UpdateManifest.parse(cached);
            }
            lastSuccess = preferences.getLong("last_success", 0);
        } catch (Exception e) {
            latest = null;
            lastSuccess = 0;
        }
    }

    private void readInstalledVersion() {
        try {
            PackageInfo information = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            installedName = information.versionName == null ? "?" : information.versionName;
            // Uses getLongVersionCode on API 28 and later, and the int versionCode below that.
            installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? information.getLongVersionCode() : information.versionCode;
        } catch (Exception ignored) {
            installedName = "?";
            // Long.MAX_VALUE makes hasUpdate false whenever the installed version cannot be read,
            // so no install is offered.
            installedCode = Long.MAX_VALUE;
        }
    }

    String installedVersion() {
        return installedName;
    }

    boolean hasUpdate() {
        // Strictly greater, so a manifest with the same or a lower code never counts as an update.
        return latest != null && latest.versionCode > installedCode;
    }

    String availableVersion() {
        return hasUpdate() ? latest.versionName : "";
    }

    void onResume() {
        if (destroyed) return;
        foreground = true;
        // Re-read because the installed version may have changed while the activity was away, for
        // example after the installer ran.
        readInstalledVersion();
        publishState();
        // Checks only if the interval has elapsed, and reschedules itself either way.
        runPeriodicCheck();
    }

    void onPause() {
        foreground = false;
        handler.removeCallbacks(periodicCheck);
    }

    private void runPeriodicCheck() {
        // Drops any pending post first, so calls from onResume and from the handler never leave
        // two chains running.
        handler.removeCallbacks(periodicCheck);
        if (!foreground || destroyed) return;
        long now = SystemClock.elapsedRealtime();
        // Example: the last attempt was 20 minutes ago, so no check runs and the delay becomes 30
        // − 20 = 10 minutes. When a check does start here, lastAttemptElapsed becomes now and the
        // delay is about 30 minutes. The delay is floored at 1 s, and at 5 s while busy.
        if (lastAttemptElapsed < 0 || now - lastAttemptElapsed >= INTERVAL_MS) {
            check();
        }
        long delay = lastAttemptElapsed < 0 ? INTERVAL_MS
                : Math.max(1_000, INTERVAL_MS - (SystemClock.elapsedRealtime() - lastAttemptElapsed));
        handler.postDelayed(periodicCheck, busy ? Math.max(5_000, delay) : delay);
    }

    void show() {
        if (destroyed) return;
        // An already visible dialog is kept; otherwise the view fields are replaced so render
        // targets the new dialog.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(12));
        currentText = text(content, 16);
        statusText = text(content, 15);
        detailsText = text(content, 12);
        checkButton = button(content, activity.getString(R.string.update_check_button), this::check);
        installButton = button(content, activity.getString(R.string.update_install_button), this::confirmDownload);
        TextView provenance = text(content, 12);
        provenance.setText(R.string.update_source);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .create();
        dialog.show();
        render();
        // Checks automatically only when no update is already known.
        if (!hasUpdate()) check();
    }

    private void check() {
        // Periodic calls can arrive while a check or download runs, so they are ignored here as
        // well as through the disabled button.
        if (busy || destroyed) return;
        busy = true;
        // Cleared so render shows the checking text instead of the downloading text.
        downloading = false;
        // Recorded before the result is known, so a failed attempt also waits the full interval
        // before the next automatic try.
        lastAttemptElapsed = SystemClock.elapsedRealtime();
        render();
        worker.execute(() -> {
            UpdateManifest result = null;
            String cache = null;
            try {
                result = repository.check();
                // Serialized on the worker; if toJson throws, the result is discarded and treated
                // as a failed check.
                cache = result.toJson();
            } catch (Exception ignored) {
                result = null;
            }
            UpdateManifest checked = result;
            String checkedCache = cache;
            activity.runOnUiThread(() -> {
                // The result is dropped if the activity is gone; busy is left set, which no longer
                // matters by then.
                if (!alive()) return;
                busy = false;
                // A failure keeps the previous latest, so a known update stays visible with an
                // error note.
                checkFailed = checked == null;
                if (checked != null) {
                    latest = checked;
                    lastSuccess = System.currentTimeMillis();
                    preferences.edit()
                            .putString("manifest", checkedCache)
                            .putLong("last_success", lastSuccess)
                            .apply();
                    // A verified file belongs to one SHA-256; a new digest invalidates it, so the
                    // button reverts to downloading again.
                    if (readyManifest != null && !readyManifest.sha256.equals(checked.sha256)) {
                        readyFile = null;
                        readyManifest = null;
                    }
                }
                publishState();
            });
        });
    }

    private void confirmDownload() {
        // Same conditions that enable the install button, repeated in case the click arrives after
        // the state changed.
        if (busy || !hasUpdate() || latest.minSdk > Build.VERSION.SDK_INT) return;
        // Captured so a check that finishes while the confirmation is open does not change which
        // build is downloaded.
        UpdateManifest target = latest;
        new AlertDialog.Builder(activity)
                .setTitle("Установить SoldaFen " + target.versionName + "?")
                .setMessage("Завершите текущую складскую операцию. Установка закроет приложение, "
                        + "незавершённый ввод может быть потерян. Проверим размер, SHA-256, пакет, "
                        + "версию и подпись APK, затем Android запросит подтверждение.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Продолжить", (ignored, which) -> downloadAndVerify(target))
                .show();
    }

    /**
     * busy is checked again because the confirmation can be accepted after a check has started.
     */
    private void downloadAndVerify(UpdateManifest target) {
        if (busy || destroyed) return;
        busy = true;
        downloading = true;
        render();
        worker.execute(() -> {
            File file = null;
            try {
                file = repository.download(target);
                // A verification exception is handled exactly like a download failure: no file is
                // kept.
                ApkUpdateVerifier.verify(activity, file, target);
            } catch (Exception ignored) {
                file = null;
            }
            File verified = file;
            activity.runOnUiThread(() -> {
                if (!alive()) return;
                busy = false;
                downloading = false;
                // Overwritten even on failure, so a failed retry also clears an earlier ready
                // file.
                readyFile = verified;
                readyManifest = verified == null ? null : target;
                render();
                // While backgrounded, neither the error message nor the installer is shown; the
                // outcome only updates the state.
                if (verified == null) {
                    if (foreground) message(activity.getString(R.string.update_download_error));
                } else if (foreground) {
                    launchInstaller(verified);
                }
            });
        });
    }

    private void launchInstaller(File file) {
        if (!foreground || !alive()) return;
        // Without permission to install packages, the user is sent to the settings screen, and
        // installation must then be started again by hand.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешить обновление из SoldaFen")
                    .setMessage("Android требует разрешить установку из этого источника. Включите "
                            + "разрешение только для SoldaFen, вернитесь и снова нажмите установку. "
                            + "Политика организации может запрещать её.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Настройки", (ignored, which) -> {
                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), SOURCES_REQUEST);
                        } catch (ActivityNotFoundException | SecurityException noSettings) {
                            message(activity.getString(R.string.update_install_unavailable));
                        }
                    })
                    .show();
            return;
        }
        // The APK is passed to the installer as a content URI with a read grant, not as a file
        // path.
        Uri uri = UpdatesProvider.uriFor(activity, file);
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // The URI is also placed in ClipData, so the read grant applies through the clip as well
        // as through the data.
        install.setClipData(ClipData.newRawUri("SoldaFen APK", uri));
        try {
            activity.startActivityForResult(install, INSTALL_REQUEST);
        } catch (ActivityNotFoundException | SecurityException noInstaller) {
            message(activity.getString(R.string.update_install_unavailable));
        }
    }

    /**
     * The result code is not inspected; the version is simply re-read, since a successful install
     * changes it.
     */
    boolean onActivityResult(int requestCode) {
        if (requestCode != SOURCES_REQUEST && requestCode != INSTALL_REQUEST) return false;
        readInstalledVersion();
        publishState();
        return true;
    }

    /**
     * render refreshes the dialog if it exists, and stateChanged lets the host refresh its own
     * display.
     */
    private void publishState() {
        render();
        stateChanged.run();
    }

    private void render() {
        // The view fields are null until show builds them, so before that only the state fields
        // change.
        if (currentText == null) return;
        currentText.setText(activity.getString(R.string.update_current, installedName));
        String state;
        // Precedence: a running task, then a known update, then a failure, then latest or unknown.
        if (busy) {
            state = activity.getString(downloading ? R.string.update_downloading : R.string.update_checking);
        } else if (hasUpdate()) {
            state = activity.getString(R.string.update_new, latest.versionName);
        } else if (checkFailed) {
            state = activity.getString(R.string.update_error);
        } else {
            state = activity.getString(latest == null ? R.string.update_unknown : R.string.update_latest);
        }
        // The error line is appended here because the hasUpdate branch above hides checkFailed.
        if (!busy && checkFailed && hasUpdate()) {
            state += "\n\n" + activity.getString(R.string.update_error);
        }
        if (!busy && readyFile != null && readyManifest != null && hasUpdate()) {
            state += "\n\n" + activity.getString(R.string.update_ready);
        }
        if (hasUpdate() && latest.minSdk > Build.VERSION.SDK_INT) {
            state += "\n\n" + activity.getString(R.string.update_incompatible);
        }
        statusText.setText(state);
        String details = latest == null ? "" : activity.getString(R.string.update_size,
                String.format(Locale.ROOT, "%.2f", latest.sizeBytes / 1_048_576.0), latest.minSdk);
        if (lastSuccess > 0) {
            details += "\n" + activity.getString(R.string.update_last_check,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(new Date(lastSuccess)));
        }
        detailsText.setText(details);
        checkButton.setEnabled(!busy);
        // Also stays disabled when the device's SDK is below the manifest's minSdk.
        installButton.setEnabled(!busy && hasUpdate() && latest.minSdk <= Build.VERSION.SDK_INT);
        // The label switches once a verified file is ready.
        installButton.setText(readyFile == null
                ? R.string.update_install_button : R.string.update_ready_button);
    }

    void destroy() {
        destroyed = true;
        foreground = false;
        handler.removeCallbacks(periodicCheck);
        // shutdownNow interrupts a running task; its UI callback is discarded by the alive()
        // check.
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }

    private boolean alive() {
        // Also false while the activity is finishing, so no dialog is shown on an activity that is
        // going away.
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void message(String text) {
        if (alive()) new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(text)
                .setPositiveButton("Понятно", null)
                .show();
    }

    private TextView text(LinearLayout parent, int size) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setPadding(0, 0, 0, dp(12));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    private Button button(LinearLayout parent, String title, Runnable action) {
        Button view = new Button(activity);
        view.setText(title);
        view.setAllCaps(false);
        view.setOnClickListener(event -> action.run());
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; for example, 16 at density 2.0 gives 32 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
