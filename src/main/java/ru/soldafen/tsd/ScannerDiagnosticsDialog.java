/*
 * Builds a full-screen diagnostic dialog in code and registers itself with the ScannerController
 * as its Diagnostics listener while shown, so scan intents arrive here through onScan. Each scan
 * becomes a text report with the app version, device data, a timestamp, the payload check result
 * and up to 32 extras, and it replaces the previous report on screen. The report lives only in
 * memory until the dialog is dismissed. The dismiss listener then unregisters the listener and
 * drops every view reference. Copying to the clipboard happens only through the copy button.
 */
package ru.soldafen.tsd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Full-screen dialog that shows received scanner broadcasts without passing them to the working form.
 */
final class ScannerDiagnosticsDialog implements ScannerController.Diagnostics {
    private final Activity activity;
    private final ScannerController scanner;
    /**
     * Non-null exactly while the dialog exists; show() uses it to refuse a second instance, and
     * dismiss() and onScan check it first.
     */
    private Dialog dialog;
    /**
     * These view fields are set by show() and nulled by the dismiss listener, so callbacks that
     * arrive after dismissal must check them for null.
     */
    private TextView reportView;
    private TextView state;
    private ScrollView scroll;
    private Button copyButton;
    /**
     * Number of scans accepted since the last clear or dismissal; it appears in the state line and
     * as the event number.
     */
    private long count;
    /**
     * Text of the newest report, or null while nothing has been received; copyReport does nothing
     * while it is null.
     */
    private String lastReport;

    ScannerDiagnosticsDialog(Activity activity, ScannerController scanner) {
        this.activity = activity;
        this.scanner = scanner;
    }

    void show() {
        // A second call while the dialog is shown, or a call on a finishing or destroyed activity,
        // does nothing, so no dialog is attached to a dead activity window.
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) return;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Padding is converted from dp to pixels; at density 2.0, for example, 12 dp gives 24 px.
        int horizontal = dp(12);
        int vertical = dp(8);
        root.setPadding(horizontal, vertical, horizontal, vertical);

        TextView title = label("Диагностика сканера", 20);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        root.addView(label("Сканы показываются здесь и не вводятся в рабочую форму. GS отображается как <GS> / U+001D, в байтах — 1D. Отчёт хранится до закрытия; копирование — только по кнопке.", 13));
        state = label("", 14);
        root.addView(state);

        LinearLayout row = new LinearLayout(activity);
        copyButton = button("Копировать", this::copyReport);
        // Zero width with weight 1 splits the row evenly between the two buttons.
        row.addView(copyButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(button("Очистить", this::clear), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(row);

        scroll = new ScrollView(activity);
        reportView = label("", 13);
        reportView.setTypeface(Typeface.MONOSPACE);
        reportView.setTextIsSelectable(true);
        scroll.addView(reportView);
        // Zero height with weight 1 lets the scroll area take all the space left between the
        // header and the close button.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(button("Закрыть диагностику", this::dismiss));
        dialog.setContentView(root);
        // Any dismissal, including the back key, first unregisters from the scanner so no more
        // scans reach this object, then drops the report and views so show() can build a fresh
        // dialog.
        dialog.setOnDismissListener(ignored -> {
            scanner.setDiagnostics(null);
            lastReport = null;
            count = 0;
            reportView.setText("");
            dialog = null;
            reportView = null;
            state = null;
            scroll = null;
            copyButton = null;
        });
        // clear() runs before show() to fill in the waiting text and disable copying; it also
        // registers this listener.
        clear();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The window is stretched to full screen after show(), so the size applies to the
            // window that is now shown.
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
            // Keep the soft keyboard hidden while the panel is shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Registration is repeated once the views exist and the dialog is shown, because onScan
        // writes into those views.
        scanner.setDiagnostics(this);
    }

    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onReceiverState(boolean active) {
        // state is null after dismissal, so a late receiver-state callback is ignored.
        if (state != null) {
            state.setText(active
                    ? "Приём включён, пока это окно на переднем плане. Событий: " + count
                    : "Приём выключен: приложение в фоне или receiver недоступен. Событий: " + count);
        }
    }

    @Override
    public void onScan(Intent intent) {
        // Scans are accepted only while the dialog is shown and its window has focus; otherwise
        // the event is dropped without being counted.
        if (dialog == null || !dialog.isShowing()
                || dialog.getWindow() == null || !dialog.getWindow().getDecorView().hasWindowFocus()) return;
        count++;
        // The action decides which extra holds the payload string.
        String payloadExtra = ScanPayload.extraForAction(intent.getAction());
        Object payload = null;
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        String payloadState;
        String report;
        try {
            Bundle extras = intent.getExtras();
            payload = extras == null ? null : extras.get(payloadExtra);
            // A null result from ScanPayload.validate is taken as a failed type or length check;
            // either way the payload is only shown here.
            payloadState = ScanPayload.validate(payload) == null
                    ? "Строка для рабочего ввода отсутствует или не проходит проверку типа/длины."
                    : "Строка подходит по типу/длине. В диагностику принята, на сайт не отправлена.";
            if (extras != null) {
                // The expected payload extra and scandata_array go in first, so they lead the
                // report and the 32-entry limit cannot cut them off; LinkedHashMap keeps insertion
                // order.
                if (extras.containsKey(payloadExtra)) diagnostics.put(payloadExtra, payload);
                if (extras.containsKey("scandata_array")) {
                    diagnostics.put("scandata_array", extras.get("scandata_array"));
                }
                for (String key : extras.keySet()) {
                    // At most 32 extras are listed; a Bundle with 40 keys yields 32 entries, and
                    // the note below reports 40 in total and 32 shown.
                    if (diagnostics.size() >= ScanDiagnostics.MAX_EXTRAS) {
                        break;
                    }
                    if (!diagnostics.containsKey(key)) {
                        diagnostics.put(key, extras.get(key));
                    }
                }
            }
            // An intent without extras passes null rather than an empty map.
            report = ScanDiagnostics.describe(intent.getAction(), extras == null ? null : diagnostics);
            if (extras != null && extras.size() > diagnostics.size()) {
                report += "\nЧасть extras не показана: всего " + extras.size()
                        + ", показано " + diagnostics.size() + ".\n";
            }
        } catch (RuntimeException error) {
            // Reading a Bundle can throw at runtime; the report is then built from whatever
            // entries were collected before the failure.
            payloadState = "Не удалось прочитать extras; событие получено, в рабочий ввод не передано.";
            report = ScanDiagnostics.describe(intent.getAction(), diagnostics)
                    + "\nОшибка чтения Bundle. Поля отчёта могут быть неполными.\n";
        }
        // The header is rebuilt for every scan, and lastReport holds only the newest event,
        // replacing earlier ones.
        lastReport = "TsdApp · " + installedVersion() + "\n"
                + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n"
                + "Сборка ОС: " + Build.DISPLAY + "\n"
                + "Событие № " + count + " · "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + "\n"
                + "Ожидаемое строковое поле: " + payloadExtra + "\n"
                + payloadState + "\n\n"
                + report;
        // Shows the new report, enables copying, refreshes the counter in the state line and
        // scrolls back to the top so the header is visible.
        reportView.setText(lastReport);
        copyButton.setEnabled(true);
        onReceiverState(true);
        scroll.scrollTo(0, 0);
    }

    private void clear() {
        // Resets the counter and stored report, then shows the waiting text listing the actions
        // from ScanPayload.actions(), one per line.
        count = 0;
        lastReport = null;
        reportView.setText(activity.getString(R.string.scanner_diagnostics_waiting,
                String.join("\n", ScanPayload.actions())));
        copyButton.setEnabled(false);
        scanner.setDiagnostics(this);
    }

    private void copyReport() {
        // There is nothing to copy until a scan has produced a report.
        if (lastReport == null) return;
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Диагностика сканера TsdApp", lastReport);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PersistableBundle extras = new PersistableBundle();
                // Marks scanned data as sensitive on Android where this option exists.
                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(extras);
            }
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "Отчёт скопирован, включая данные кода.", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException error) {
            // A runtime failure from the clipboard service shows a toast instead of ending the
            // activity.
            Toast.makeText(activity, "Буфер обмена недоступен.", Toast.LENGTH_SHORT).show();
        }
    }

    private String installedVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return "версия недоступна";
        }
    }

    /**
     * Shared text view factory: black text with 4 dp of vertical padding, and setTextSize takes
     * its size in scaled pixels.
     */
    private TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.BLACK);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        // Turns off the default capitalization so labels show as written.
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; 8 dp at density 1.5 gives 12 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
