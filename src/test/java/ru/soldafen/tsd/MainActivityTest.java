/*
 * Drives the main activity through Robolectric, one user path per test: the start page and menu
 * button, the server-address dialog, scanner broadcasts reaching the loaded page, the scanner
 * diagnostics dialog, camera permission for pages, the keyboard toggle, fullscreen page video,
 * dragging the menu button and rotating the device. Each test starts its own activity with
 * Launch.app() and calls settle() after a step before checking what it caused. Tests that launch a
 * second activity rely on settings the first one saved: the server address, the keyboard toggle
 * and the button place. The private helpers perform the input a user or the system would give:
 * typing an address, sending a scan broadcast and finishing a page load.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.soldafen.tsd.Launch.asset;
import static ru.soldafen.tsd.Launch.chooseMenuItem;
import static ru.soldafen.tsd.Launch.find;
import static ru.soldafen.tsd.Launch.menuButton;
import static ru.soldafen.tsd.Launch.root;
import static ru.soldafen.tsd.Launch.settle;
import static ru.soldafen.tsd.Launch.touch;
import static ru.soldafen.tsd.Launch.webView;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A page under the TSD path on the test server, used wherever a test needs a finished load
     * that counts as a TSD page.
     */
    private static final String TSD_PAGE = "https://tsd-server.example/store/tsd/index.php";

    @Test
    public void startShowsTheDefaultAddressUnderTheMenuButton() {
        MainActivity activity = Launch.app().get();

        // On a first start, with no saved address, the web view loads the default address.
        assertEquals(ServerAddress.DEFAULT_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        ImageView button = menuButton(activity);
        assertTrue(button.isShown());
        // The shadow records which resource a drawable was built from, which is how the plain menu
        // icon is told apart from the update icon checked in ServerJobsTest.
        assertEquals(R.drawable.ic_menu_dots, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serverAddressIsRefusedOrSavedAndLoaded() {
        MainActivity activity = Launch.app().get();

        // A plain HTTP address is refused with a toast and causes no reload, so the default page
        // stays the last one loaded.
        enterAddress(activity, "http://tsd.other.example/");
        assertEquals("Адрес не принят: нужен адрес HTTPS без запроса и фрагмента.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(ServerAddress.DEFAULT_URL, shadowOf(webView(activity)).getLastLoadedUrl());

        // A bare host is accepted: it gains the https scheme and the TSD path, and that page is
        // loaded at once.
        enterAddress(activity, "tsd.other.example");
        assertEquals("https://tsd.other.example" + ServerAddress.TSD_PATH,
                shadowOf(webView(activity)).getLastLoadedUrl());
        // A fresh activity loads the same page, which shows the accepted address was saved rather
        // than only loaded.
        assertEquals("https://tsd.other.example" + ServerAddress.TSD_PATH,
                shadowOf(webView(Launch.app().get())).getLastLoadedUrl());
    }

    /**
     * Opens the address dialog from the menu, types the text into its field and presses the
     * positive button, as a user would.
     */
    private static void enterAddress(MainActivity activity, String text) {
        chooseMenuItem(activity, "Адрес сервера");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) find(dialog, "https://");
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void scanGoesIntoTheLoadedPageAndItsAnswerBecomesAMessage() throws Exception {
        MainActivity activity = Launch.app().get();
        WebView web = webView(activity);
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();

        // The load has not finished yet, so the scan is refused with a toast instead of being sent
        // to the page.
        scan(activity, "4600000000001");
        assertEquals("Скан не принят. Дождитесь загрузки страницы.", ShadowToast.getTextOfLatestToast());

        // A finished load evaluates a script on the page; answering it with "true" is what lets
        // the next scan through.
        finishLoading(web, url);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        scan(activity, "4600000000001");
        String script = page.getLastEvaluatedJavascript();
        // The scan runs as the scanner-input.js asset followed by a call whose first two arguments
        // are the code and the JSON-quoted page address.
        assertTrue(script.startsWith(asset("scanner-input.js")));
        assertTrue(script.contains("(\"4600000000001\"," + JSONObject.quote(url) + ","));
        // The page's answer "choose-field" comes back as a toast asking the user to place the
        // cursor in a field.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"choose-field\"");
        assertEquals("Установите курсор в нужное поле и повторите сканирование.",
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calls the activity's page client in the same order as a real load, started and then
     * finished, then lets posted work run.
     */
    private static void finishLoading(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        settle();
    }

    /**
     * Sends the broadcast a Urovo scanner sends, with the code in its barcode_string extra.
     */
    private static void scan(Context context, String code) {
        context.sendBroadcast(new Intent(ScanPayload.ACTION_UROVO).putExtra("barcode_string", code));
        settle();
    }

    @Test
    public void diagnosticsReportsScansAndCopiesClearsAndCloses() {
        MainActivity activity = Launch.app().get();
        chooseMenuItem(activity, "Диагностика сканера");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Launch.focus(dialog);

        // The code contains the group separator U+001D, which the report prints as <GS>.
        scan(activity, "01\u001D21");
        // The report view is found by its heading, which carries the app name and version.
        String report = find(dialog, "TsdApp · 1.0").getText().toString();
        assertTrue(report.contains("Событие № 1"));
        assertTrue(report.contains("Текст: \"01<GS>21\""));
        // While diagnostics is open the scan goes only into the report: no script is evaluated on
        // the page.
        assertNull(shadowOf(webView(activity)).getLastEvaluatedJavascript());

        // Copy must place the whole report text on the clipboard.
        find(dialog, "Копировать").performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        find(dialog, "Очистить").performClick();
        // find serves as the check that clearing brings back the waiting text.
        find(dialog, "Ожидаем скан.");
        find(dialog, "Закрыть диагностику").performClick();
        settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cameraIsGrantedToTheServerDeniedElsewhereAndAskedForWhenMissing() {
        MainActivity activity = Launch.app().get();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();

        // The app has no camera permission yet, so a request from the server's origin makes the
        // activity ask Android for it.
        CameraRequest asked = new CameraRequest("https://tsd-server.example");
        chrome.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, permission.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand, as Robolectric does not answer permission requests
        // itself.
        activity.onRequestPermissionsResult(permission.requestCode,
                permission.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // The request asked for video and audio; only video capture is granted once the permission
        // arrives.
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, asked.granted);

        CameraRequest other = new CameraRequest("https://elsewhere.example");
        chrome.onPermissionRequest(other);
        // An origin other than the server is denied.
        assertTrue(other.denied);
        // Host case and the default port 443 do not matter; the permission is now held, so this
        // request is granted at once.
        CameraRequest server = new CameraRequest("https://TSD-SERVER.example:443");
        chrome.onPermissionRequest(server);
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, server.granted);
    }

    /**
     * A permission request that only records the page's answer, so tests can read which resources
     * were granted or whether it was denied.
     */
    private static final class CameraRequest extends PermissionRequest {
        private final Uri origin;
        String[] granted;
        boolean denied;

        CameraRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }

        /**
         * Asks for both video and audio, so a grant of video alone shows that audio is filtered
         * out.
         */
        @Override public String[] getResources() {
            return new String[] { RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE };
        }

        @Override public void grant(String[] resources) { granted = resources; }

        @Override public void deny() { denied = true; }
    }

    @Test
    public void keyboardToggleHidesTheSoftInputOnTsdPagesAndIsKept() throws Exception {
        MainActivity activity = Launch.app().get();
        WebView web = webView(activity);
        // Robolectric's WebView refuses focus; the real one takes it, and keeps it in touch mode,
        // while a field of the page is focused.
        web.setFocusableInTouchMode(true);
        // Calls View's internal focus handler through reflection, as the stub WebView cannot gain
        // focus the usual way.
        ReflectionHelpers.callInstanceMethod(View.class, web, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        finishLoading(web, TSD_PAGE);
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        input.showSoftInput(web, 0);
        // The soft keyboard must be showing first, so hiding it afterwards proves the toggle did
        // it.
        assertTrue(shadowOf(input).isSoftInputVisible());

        chooseMenuItem(activity, "Скрывать клавиатуру");
        // The toggle evaluates the keyboard-suppress.js asset called with true on the TSD page.
        String suppress = "(" + asset("keyboard-suppress.js") + ")(true)";
        assertEquals(suppress, shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(shadowOf(input).isSoftInputVisible());

        // The toggle is kept: a new activity applies the same script when a TSD page finishes
        // loading.
        WebView restarted = webView(Launch.app().get());
        finishLoading(restarted, TSD_PAGE);
        assertEquals(suppress, shadowOf(restarted).getLastEvaluatedJavascript());
    }

    @Test
    public void fullscreenShowsThePageViewAndBackLeavesIt() {
        MainActivity activity = Launch.app().get();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // Showing a custom view attaches it to the window and hides the root layout behind it.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isAttachedToWindow());
        assertEquals(View.GONE, root(activity).getVisibility());
        // A second view while one is shown is refused at once.
        View second = new View(activity);
        chrome.onShowCustomView(second, () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(second.isAttachedToWindow());
        assertTrue(video.isAttachedToWindow());

        // Back first leaves fullscreen: the view is removed, the layout is shown again, the page's
        // hide callback runs and the activity stays open.
        activity.onBackPressed();
        assertFalse(video.isAttachedToWindow());
        assertEquals(View.VISIBLE, root(activity).getVisibility());
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuButtonPlaceIsKeptAcrossARecreation() {
        ActivityController<MainActivity> controller = Launch.app();
        ImageView button = menuButton(controller.get());
        // The press at (20, 20) and the release at (-80, 120) move the button by -100 on x and
        // +100 on y.
        touch(button, MotionEvent.ACTION_DOWN, 20, 20);
        touch(button, MotionEvent.ACTION_MOVE, -80, 120);
        touch(button, MotionEvent.ACTION_UP, -80, 120);
        settle();
        assertEquals(-100f, button.getTranslationX(), 0.01f);
        assertEquals(100f, button.getTranslationY(), 0.01f);
        // A drag is not taken as a tap, so no menu dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        // Recreating the activity must place the button at the same translations.
        controller.recreate();
        settle();
        ImageView again = menuButton(controller.get());
        assertEquals(-100f, again.getTranslationX(), 0.01f);
        assertEquals(100f, again.getTranslationY(), 0.01f);
    }

    @Test
    public void turningTheTerminalKeepsTheOpenPage() {
        ActivityController<MainActivity> controller = Launch.app();
        WebView web = webView(controller.get());
        web.loadUrl(TSD_PAGE + "?doc=7");
        Configuration upright = controller.get().getResources().getConfiguration();
        // Swapping width and height with a landscape orientation gives the same change as turning
        // the terminal.
        Configuration turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        controller.configurationChange(turned);
        settle();
        // The page with its query is still the last one loaded after the change, rather than the
        // start page.
        assertEquals(TSD_PAGE + "?doc=7", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }
}
