/*
 * Shows a dialog that reports whether the certificate embedded as a raw resource is installed on
 * the device, and offers actions to install it, remove it, export it and open the security
 * settings. Loading the certificate, inspecting the store, changing the store and writing files
 * all run on one background thread. Their results return through runOnUiThread and are dropped
 * once alive() is false. The certificate, the snapshot and the busy flag drive render() and
 * updateButtons(), and busy blocks overlapping actions. The host activity must forward
 * onActivityResult, onResume and destroy to this controller.
 */
package ru.soldafen.tsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.KeyChain;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small support flow for installing the SoldaFen CA.
 *
 * <p>Only the public X.509 certificate embedded in the APK is handled here.
 */
final class CaCertificateController {
    /**
     * The three request codes must stay distinct, because onActivityResult routes results by code
     * alone and returns false for any other code.
     */
    private static final int INSTALL_REQUEST = 201;
    private static final int EXPORT_REQUEST = 202;
    private static final int EXPORT_FOR_INSTALL_REQUEST = 203;
    private static final String FILE_NAME = "SoldaFenCA.crt";
    private static final String CERTIFICATE_MIME = "application/x-x509-ca-cert";

    private final Activity activity;
    /**
     * A single thread runs store inspection, store changes and file writes one after another, so
     * two of them never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final CaCertificateStore store;

    private AlertDialog dialog;
    private TextView status;
    private TextView steps;
    private TextView secondary;
    private TextView details;
    private Button installButton;
    private Button removeButton;
    private Button exportButton;
    private Button refreshButton;
    private Button settingsButton;

    /**
     * The certificate and snapshot are written only on the UI thread after a background refresh.
     * Either can be null when loading or inspection failed.
     */
    private X509Certificate certificate;
    private CaCertificateStore.Snapshot snapshot;
    /**
     * Set while background work or a pending state change runs. refresh, the action methods and
     * updateButtons all check it.
     */
    private boolean busy;
    /**
     * Once set by destroy(), show() and the background entry points do nothing, and pending UI
     * callbacks are discarded through alive().
     */
    private boolean destroyed;

    CaCertificateController(Activity activity) {
        this.activity = activity;
        store = new CaCertificateStore(activity);
    }

    /**
     * Builds a fresh view tree on each call and replaces every view field, so older views are no
     * longer updated. A dialog that is still showing is kept as it is.
     */
    void show() {
        if (destroyed) return;
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        layout.setPadding(pad, pad, pad, pad);

        // The status, secondary and details views are filled later by render(). The steps text
        // starts hidden, and updateButtons decides whether it is visible.
        status = text(layout, 15);
        steps = text(layout, 13);
        steps.setText(R.string.ca_steps);
        steps.setVisibility(View.GONE);

        installButton = button(layout, "Установить CA…", this::startInstall);

        secondary = text(layout, 12);
        secondary.setPadding(0, dp(12), 0, dp(12));
        details = text(layout, 12);
        details.setTypeface(Typeface.MONOSPACE);
        details.setTextIsSelectable(true);

        removeButton = button(
                layout,
                "Удалить / отключить CA…",
                this::confirmRemoval);
        exportButton = button(layout, "Сохранить SoldaFenCA.crt…", () -> exportCertificate(false));
        refreshButton = button(layout, "Обновить статус", this::refresh);
        settingsButton = button(
                layout,
                "Хранилище сертификатов Android",
                this::openSecuritySettings);

        TextView help = text(layout, 12);
        help.setText(R.string.ca_help);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);

        dialog = new AlertDialog.Builder(activity)
                .setTitle("Сертификат SoldaFen_CA")
                .setView(scrollView)
                .setNegativeButton("Закрыть", null)
                .create();
        dialog.show();

        // updateButtons runs before refresh so every action starts disabled, because certificate
        // and snapshot are still null or stale from an earlier dialog.
        status.setText(R.string.ca_checking);
        updateButtons();
        refresh();
    }

    /**
     * Re-reads both the embedded certificate and the store state in the background. While one
     * refresh is in progress, a second call returns without doing anything.
     */
    private void refresh() {
        if (destroyed || busy) return;
        setBusy(true);
        if (status != null) status.setText(R.string.ca_checking);

        worker.execute(() -> {
            X509Certificate loaded = null;
            CaCertificateStore.Snapshot currentSnapshot = null;
            // Both calls share one try block. If the certificate loads but store.inspect() throws,
            // the certificate is kept and the snapshot stays null, so render reports an unknown
            // install state.
            try {
                loaded = loadCertificate();
                currentSnapshot = store.inspect();
            } catch (Exception ignored) {
            }

            X509Certificate finalCertificate = loaded;
            CaCertificateStore.Snapshot finalSnapshot = currentSnapshot;
            activity.runOnUiThread(() -> {
                // The activity may have finished while the worker ran. In that case the result is
                // dropped and busy stays set, with no further UI work.
                if (!alive()) return;
                certificate = finalCertificate;
                snapshot = finalSnapshot;
                setBusy(false);
                render();
            });
        });
    }

    /**
     * Every call opens a new stream on the raw resource, and try-with-resources closes it. The
     * export paths therefore write freshly loaded bytes rather than the cached field.
     */
    private X509Certificate loadCertificate() throws Exception {
        try (InputStream input = activity.getResources().openRawResource(R.raw.soldafen_ca)) {
            return CertificateIdentity.load(input);
        }
    }

    /**
     * A null certificate shows only the resource error text. Otherwise the install state has three
     * cases: unknown when the snapshot is null, installed or absent.
     */
    private void render() {
        if (status == null) return;
        if (certificate == null) {
            status.setText(R.string.ca_resource_error);
            secondary.setText("");
            details.setText(R.string.ca_resource_help);
        } else {
            // A snapshot without the automatic flag, or a missing snapshot, is reported as the
            // manual method.
            String installed = activity.getString(
                    snapshot == null ? R.string.ca_unknown :
                            snapshot.installed ? R.string.ca_installed : R.string.ca_absent);
            String method = activity.getString(
                    snapshot != null && snapshot.automatic ?
                            R.string.ca_automatic : R.string.ca_manual);
            // Validity is checked against the current clock each time render runs. An expired
            // certificate adds the invalid notice, and the valid line is left out of the secondary
            // text.
            boolean validNow = isValid(certificate);
            String text = activity.getString(R.string.ca_status, installed);
            if (!validNow) text += "\n\n" + activity.getString(R.string.ca_invalid);
            status.setText(text);

            secondary.setText(validNow
                    ? activity.getString(R.string.ca_valid) + "\n\n" + method
                    : method);

            // The formatter uses Locale.ROOT and the zone offset, so dates look the same whatever
            // the device locale is. The serial is shown in uppercase hex: serial 255 becomes "FF".
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm Z", Locale.ROOT);
            try {
                details.setText(activity.getString(R.string.ca_details,
                        certificate.getSubjectX500Principal().getName(),
                        certificate.getIssuerX500Principal().getName(),
                        format.format(certificate.getNotBefore()),
                        format.format(certificate.getNotAfter()),
                        certificate.getSerialNumber().toString(16).toUpperCase(Locale.ROOT),
                        CertificateIdentity.sha256(certificate)));
            } catch (Exception e) {
                // If building the details or the SHA-256 value throws, the whole block is replaced
                // by a single error text and the status above is kept.
                details.setText(R.string.ca_fingerprint_error);
            }
        }
        updateButtons();
    }

    /**
     * Picks the install path from the snapshot. The automatic flag leads to a confirmation and a
     * store change. Android R and later save the file to Downloads and send the user to settings.
     * Older versions use the KeyChain installer.
     */
    private void startInstall() {
        if (busy || certificate == null || snapshot == null || snapshot.installed) return;
        if (snapshot.automatic) {
            confirmManagedInstall();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            saveForSettingsInstall();
        } else {
            startSystemInstaller();
        }
    }

    private void confirmManagedInstall() {
        new AlertDialog.Builder(activity)
                .setTitle("Установить SoldaFen_CA?")
                .setMessage("Для печати из SoldaFen установка не требуется. Она нужна "
                        + "только браузеру и другим приложениям терминала: Android сможет "
                        + "доверять сертификатам, подписанным этим CA. Устанавливается "
                        + "только SoldaFen_CA с указанным SHA-256.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Установить", (dialog, which) -> managedChange(true))
                .show();
    }

    /**
     * Tries Downloads first. On failure, busy is cleared before exportCertificate(true) runs,
     * because exportCertificate returns early while busy is set.
     */
    private void saveForSettingsInstall() {
        if (busy || destroyed) return;
        setBusy(true);
        worker.execute(() -> {
            boolean saved = false;
            try {
                saveToDownloads();
                saved = true;
            } catch (Exception ignored) {
            }
            boolean finalSaved = saved;
            activity.runOnUiThread(() -> {
                if (!alive()) return;
                setBusy(false);
                if (finalSaved) {
                    continueInSettings();
                } else {
                    toast("Не удалось сохранить в «Загрузки». Выберите место для SoldaFenCA.crt.");
                    exportCertificate(true);
                }
            });
        });
    }

    /**
     * Runs only on the Android R and later branch, where MediaStore.Downloads and RELATIVE_PATH
     * exist. An entry found under the same display name is overwritten in place before a new one
     * is created.
     */
    private void saveToDownloads() throws Exception {
        byte[] der = loadCertificate().getEncoded();
        ContentResolver resolver = activity.getContentResolver();
        Uri collection = MediaStore.Downloads.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY);

        Uri existing = findOwnDownload(resolver, collection);
        if (existing != null) {
            try {
                write(resolver, existing, der);
                return;
            } catch (Exception ignored) {
                // Fall back to inserting a new Downloads entry.
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME);
        values.put(MediaStore.MediaColumns.MIME_TYPE, CERTIFICATE_MIME);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING 1 keeps the new entry hidden until the bytes are written. After a successful
        // write it is cleared to 0. If the write fails, the entry is deleted and the exception is
        // passed on.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri item = resolver.insert(collection, values);
        if (item == null) throw new IOException("Downloads collection rejected the file");
        try {
            write(resolver, item, der);
            ContentValues publish = new ContentValues();
            publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(item, publish, null, null);
        } catch (Exception e) {
            resolver.delete(item, null, null);
            throw e;
        }
    }

    /**
     * Returns the first Downloads row whose display name matches FILE_NAME, or null. A query that
     * returns no cursor or throws a RuntimeException also gives null.
     */
    private static Uri findOwnDownload(
            ContentResolver resolver, Uri collection) {
        String[] projection = new String[]{MediaStore.MediaColumns._ID};
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
        String[] arguments = new String[]{FILE_NAME};
        try (Cursor cursor = resolver.query(
                collection, projection, selection, arguments, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private static void write(ContentResolver resolver, Uri target, byte[] der) throws IOException {
        // Mode "wt" truncates the target, so a shorter certificate never leaves old trailing
        // bytes. A null stream is reported as an IOException so callers treat it as a failure.
        try (OutputStream output = resolver.openOutputStream(target, "wt")) {
            if (output == null) throw new IOException("No document output");
            output.write(der);
            output.flush();
        }
    }

    private void continueInSettings() {
        toast(activity.getString(R.string.ca_settings_hint));
        openSecuritySettings();
    }

    /**
     * checkValidity throws for a certificate that is expired or not yet valid. That case, and any
     * failure to start the KeyChain installer, shows the same message. The result comes back as
     * INSTALL_REQUEST.
     */
    private void startSystemInstaller() {
        try {
            certificate.checkValidity();
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificate.getEncoded());
            intent.putExtra(KeyChain.EXTRA_NAME, "SoldaFen_CA");
            activity.startActivityForResult(intent, INSTALL_REQUEST);
        } catch (Exception e) {
            message("Установщик недоступен",
                    "Android или политика организации не разрешили установку. "
                            + "Можно сохранить SoldaFenCA.crt и установить через настройки "
                            + "безопасности. Не отключайте проверку HTTPS.");
        }
    }

    private void confirmRemoval() {
        if (busy || certificate == null || snapshot == null || !snapshot.installed) return;
        // A removal through the store is offered only when the snapshot is automatic and the entry
        // is not a system one. In every other case the dialog explains the manual steps and opens
        // the security settings.
        boolean removeThroughStore = snapshot.automatic && !snapshot.system;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Удалить / отключить SoldaFen_CA?")
                .setMessage("Браузер и другие приложения могут перестать подключаться по "
                        + "HTTPS к серверам с сертификатом SoldaFen_CA. Печать из SoldaFen "
                        + "продолжит работать: приложение доверяет встроенному CA. "
                        + (removeThroughStore
                        ? "Будет удалён только пользовательский SoldaFen_CA с указанным отпечатком."
                        : "В настройках откройте «Шифрование и учётные данные → "
                        + "Доверенные сертификаты → Пользовательские». Выберите SoldaFen_CA, "
                        + "сверьте SHA-256 и нажмите «Удалить». Для CA из прошивки "
                        + "используйте системную вкладку и «Отключить», если это разрешено. "
                        + "Не выбирайте «Очистить все учётные данные»."))
                .setNegativeButton("Отмена", null);
        builder.setPositiveButton(removeThroughStore ? "Удалить этот CA" : "Открыть настройки",
                (dialog, which) -> {
            if (removeThroughStore) managedChange(false);
            else openSecuritySettings();
        }).show();
    }

    /**
     * Installs or removes through the store in the background. busy is cleared before refresh() is
     * called, since refresh returns early while busy is set. The state is re-read even after a
     * failure.
     */
    private void managedChange(boolean install) {
        if (busy || destroyed) return;
        setBusy(true);
        worker.execute(() -> {
            boolean success = false;
            try {
                if (install) store.installAutomatically();
                else store.removeAutomatically();
                success = true;
            } catch (Exception ignored) {
            }
            boolean finalSuccess = success;
            activity.runOnUiThread(() -> {
                if (!alive()) return;
                setBusy(false);
                if (!finalSuccess) {
                    message("Действие не выполнено",
                            "Проверьте полномочия MDM и ограничения Android. Статус будет "
                                    + "перечитан. Другие CA не удалялись.");
                }
                refresh();
            });
        });
    }

    /**
     * The andInstall flag only chooses the request code. onActivityResult uses
     * EXPORT_FOR_INSTALL_REQUEST to continue into settings after a successful save.
     */
    private void exportCertificate(boolean andInstall) {
        if (busy || certificate == null) return;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(CERTIFICATE_MIME)
                .putExtra(Intent.EXTRA_TITLE, FILE_NAME);
        try {
            activity.startActivityForResult(intent,
                    andInstall ? EXPORT_FOR_INSTALL_REQUEST : EXPORT_REQUEST);
        } catch (ActivityNotFoundException | SecurityException e) {
            message("Сохранение недоступно",
                    "На ТСД отсутствует системный выбор файла или доступ запрещён "
                            + "политикой. Передайте SoldaFenCA.crt от администратора и откройте "
                            + "настройки безопасности.");
        }
    }

    /**
     * Returns true for this controller's request codes, including cancelled or empty results, and
     * false otherwise so the host can handle other requests.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INSTALL_REQUEST) {
            // Re-read the actual status whatever the installer returned.
            if (resultCode != Activity.RESULT_OK) toast("Установка не подтверждена. Проверяем фактический статус.");
            refresh();
            return true;
        }

        // afterExport is read before the early returns so the background callback can still tell
        // the two export codes apart.
        boolean afterExport = requestCode == EXPORT_FOR_INSTALL_REQUEST;
        if (requestCode != EXPORT_REQUEST && requestCode != EXPORT_FOR_INSTALL_REQUEST) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }

        Uri target = data.getData();
        // The chosen URI is written only when it uses the content scheme, does not belong to this
        // app's own ".documents" authority, and this process holds write permission for it.
        if (!"content".equals(target.getScheme())
                || (activity.getPackageName() + ".documents").equals(target.getAuthority())
                || activity.checkUriPermission(
                        target,
                        android.os.Process.myPid(),
                        android.os.Process.myUid(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            message("Файл не сохранён",
                    "Выберите место через системное приложение «Файлы» с правом записи.");
            return true;
        }

        // busy is set before the write, and both outcomes call refresh() after setBusy(false). The
        // status is therefore re-read with buttons enabled again.
        setBusy(true);
        worker.execute(() -> {
            boolean saved = false;
            try {
                write(activity.getContentResolver(), target, loadCertificate().getEncoded());
                saved = true;
            } catch (Exception ignored) {
            }
            boolean finalSaved = saved;
            activity.runOnUiThread(() -> {
                if (!alive()) return;
                setBusy(false);
                if (!finalSaved) {
                    message("Файл не сохранён",
                            "Проверьте свободное место и права выбранной папки. "
                                    + "Повторите сохранение.");
                } else if (afterExport) {
                    continueInSettings();
                } else {
                    toast("SoldaFenCA.crt сохранён. Это публичный сертификат, не закрытый ключ.");
                }
                refresh();
            });
        });
        return true;
    }

    /**
     * Falls back from the security settings screen to the general settings screen. A message is
     * shown only when neither can be started.
     */
    private void openSecuritySettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                message("Настройки недоступны",
                        "Откройте настройки безопасности вручную или обратитесь к администратору ТСД.");
            }
        }
    }

    /**
     * Called by the host on resume so the status is re-read after the user returns from the
     * installer or settings, but only while the dialog is showing.
     */
    void onResume() {
        if (dialog != null && dialog.isShowing()) {
            refresh();
        }
    }

    /**
     * shutdownNow interrupts a running task and discards queued tasks. Callbacks that still reach
     * the UI thread stop at alive() because destroyed is set first.
     */
    void destroy() {
        destroyed = true;
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }

    private boolean alive() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void setBusy(boolean value) {
        busy = value;
        updateButtons();
    }

    /**
     * Does nothing until show() has created the views. Install needs a loaded certificate, a
     * snapshot, no existing install and current validity. Remove needs an installed snapshot.
     * Export needs only the certificate.
     */
    private void updateButtons() {
        if (installButton == null) return;
        boolean ready = !busy && certificate != null && snapshot != null;
        boolean installed = ready && snapshot.installed;
        installButton.setEnabled(ready && !snapshot.installed && isValid(certificate));
        removeButton.setEnabled(installed);
        exportButton.setEnabled(!busy && certificate != null);
        refreshButton.setEnabled(!busy);
        settingsButton.setEnabled(!busy);
        // The manual steps are shown under the same conditions that lead startInstall to the
        // Downloads-and-settings path on Android R and later.
        steps.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && certificate != null
                && snapshot != null
                && !snapshot.installed
                && !snapshot.automatic
                && isValid(certificate) ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns any validity exception, such as an expired or not-yet-valid date, into false. A null
     * certificate is also false.
     */
    private static boolean isValid(X509Certificate value) {
        if (value == null) return false;
        try {
            value.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private TextView text(LinearLayout layout, int sp) {
        TextView view = new TextView(activity);
        view.setTextSize(sp);
        view.setPadding(0, 0, 0, dp(12));
        layout.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button button(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Converts dp to pixels with the display density and rounds. For example, 16 dp at density 1.5
     * gives 24 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Dialogs and toasts are skipped when the controller or activity is no longer alive, so
     * background callbacks never open windows on a finishing activity.
     */
    private void message(String title, String text) {
        if (!alive()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Понятно", null)
                .show();
    }

    private void toast(String text) {
        if (alive()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
