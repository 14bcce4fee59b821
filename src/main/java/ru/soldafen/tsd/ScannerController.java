/*
 * Listens for scanner broadcasts while the activity is resumed and types each accepted scan into a
 * WebView by running an asset script with the payload, page URL and a per-page token. preparePage
 * must run first: it stamps the loaded page with a random token and sets pagePrepared from the
 * page's reply. deliveryEpoch is bumped on pause, page clear and diagnostics change, so late
 * script callbacks are dropped. While diagnostics are set, recognised scans go to them instead of
 * the page.
 */
package ru.soldafen.tsd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class ScannerController {
    interface Host {
        WebView scanTarget();
        void showScanMessage(String message);
    }

    interface Diagnostics {
        void onScan(Intent intent);
        void onReceiverState(boolean active);
    }

    private final Activity activity;
    private final Host host;
    private final String deliveryScript;

    private boolean registered;
    private boolean resumed;
    private Diagnostics diagnostics;
    private WebView readyView;
    private String pageToken;
    private boolean pagePrepared;
    private long deliveryEpoch;

    /**
     * Reads the whole asset as UTF-8; on IOException deliveryScript stays null, which blocks both
     * registration and delivery and leaves only keyboard input.
     */
    ScannerController(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        String script = null;
        try (InputStream input = activity.getAssets().open("scanner-input.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            host.showScanMessage("Не удалось включить приём Broadcast. Доступен клавиатурный ввод сканера.");
        }
        deliveryScript = script;
    }

    void onResume() {
        resumed = true;
        // A missing script means the receiver is never registered, but diagnostics still learn the
        // inactive state.
        if (registered || deliveryScript == null) {
            notifyDiagnosticsState();
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : ScanPayload.actions()) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // From API 33 the flag overload marks the receiver exported, so broadcasts sent by
            // other apps still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            registered = true;
        } catch (RuntimeException error) {
            host.showScanMessage("Система не разрешила приём Broadcast. Доступен клавиатурный ввод сканера.");
        }
        notifyDiagnosticsState();
    }

    void onPause() {
        resumed = false;
        // Bumped before unregistering so delivery callbacks still pending from before the pause
        // are ignored.
        deliveryEpoch++;
        notifyDiagnosticsState();
        if (!registered) return;
        activity.unregisterReceiver(receiver);
        registered = false;
    }

    void setDiagnostics(Diagnostics diagnostics) {
        // Bumped so a page delivery started before diagnostics changed reports nothing afterwards.
        deliveryEpoch++;
        this.diagnostics = diagnostics;
        notifyDiagnosticsState();
    }

    private void notifyDiagnosticsState() {
        // Reports active only when resumed and registered are both true.
        if (diagnostics != null) diagnostics.onReceiverState(resumed && registered);
    }

    void clearPage() {
        readyView = null;
        pageToken = null;
        pagePrepared = false;
        deliveryEpoch++;
    }

    void preparePage(WebView view, String url) {
        // Clears first, so an early return leaves the page unprepared and scans are refused.
        clearPage();
        if (deliveryScript == null || url == null || !url.equals(view.getUrl())) return;
        readyView = view;
        String token = UUID.randomUUID().toString();
        pageToken = token;
        // The page answers false unless it is still at url and fully loaded, which leaves
        // pagePrepared false.
        String script = "(function(){"
                + "if(location.href!==" + JSONObject.quote(url) + "||document.readyState!=='complete')"
                + "return false;"
                + "window.__soldafenScanPageToken=" + JSONObject.quote(token) + ";"
                + "return true;})()";
        view.evaluateJavascript(script, result -> {
            // The token and view checks stop a reply from an earlier preparePage, or one arriving
            // after clearPage, from marking the current page ready.
            if (token.equals(pageToken) && readyView == view) pagePrepared = "true".equals(result);
        });
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sticky broadcast replayed at registration is skipped, so no old scan is entered on
            // resume.
            if (isInitialStickyBroadcast()) return;
            ScannerController.this.receive(intent);
        }
    };

    private void receive(Intent intent) {
        if (!resumed || intent == null || deliveryScript == null) return;
        String action = intent.getAction();
        String extra = ScanPayload.extraForAction(action);
        if (extra == null) return;
        // Diagnostics mode takes every recognised intent before the page and payload checks run.
        if (diagnostics != null) {
            diagnostics.onScan(intent);
            return;
        }

        WebView view = host.scanTarget();
        if (view == null) return;
        if (!pagePrepared || view != readyView) {
            host.showScanMessage("Скан не принят. Дождитесь загрузки страницы.");
            return;
        }

        String payload = null;
        try {
            // Any RuntimeException while reading extras is treated like a missing value and
            // rejected below.
            Bundle bundle = intent.getExtras();
            payload = ScanPayload.validate(bundle == null ? null : bundle.get(extra));
        } catch (RuntimeException ignored) {
        }
        if (payload == null) {
            host.showScanMessage("Скан не принят. Проверьте строковый формат Broadcast в настройках сканера.");
            return;
        }

        // pagePrepared implies pageToken is non-null, since clearPage resets both together, so
        // expectedToken.equals in the callback cannot throw.
        long expectedEpoch = deliveryEpoch;
        String expectedToken = pageToken;
        String expectedUrl = view.getUrl();
        view.requestFocus();
        // Quoting turns each value into a JS string literal appended straight after the asset
        // code, so the asset must end in an expression that can be called with (payload, url,
        // token).
        String invocation = "(" + JSONObject.quote(payload) + ","
                + JSONObject.quote(expectedUrl) + ","
                + JSONObject.quote(expectedToken) + ")";
        String script = deliveryScript + invocation;
        view.evaluateJavascript(script, result -> {
            // Ignore results that arrive after a pause, page change or target switch.
            if (!resumed || expectedEpoch != deliveryEpoch
                    || !expectedToken.equals(pageToken) || host.scanTarget() != view) return;
            // The callback gets the result JSON-encoded, so string results keep their quotes;
            // "delivered" needs no message.
            if ("\"delivered\"".equals(result)) {
                return;
            }
            if ("\"choose-field\"".equals(result)) {
                host.showScanMessage("Установите курсор в нужное поле и повторите сканирование.");
            } else if ("\"interrupted\"".equals(result)) {
                host.showScanMessage("Код введён, но поле изменилось. Проверьте результат перед повторным сканированием.");
            } else if ("\"too-long\"".equals(result)) {
                host.showScanMessage("Скан не принят: код не помещается в выбранное поле.");
            } else if ("\"invalid\"".equals(result)) {
                host.showScanMessage("Скан не принят: строка содержит неподдерживаемые полем символы. Отключите добавление Enter/перевода строки в Broadcast.");
            } else {
                host.showScanMessage("Скан не принят. Установите курсор в доступное текстовое поле и повторите сканирование.");
            }
        });
    }
}
