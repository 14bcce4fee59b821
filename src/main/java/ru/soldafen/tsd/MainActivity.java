/*
 * The launcher activity. It builds a full-screen WebView with the floating menu button over it in
 * code, creates every controller and joins them: the page's callbacks, scanner broadcasts, camera
 * requests, fullscreen views, downloads, updates and the CA dialog. The saved server address and
 * keyboard option and the menu button's place live in SharedPreferences.
 */
package ru.soldafen.tsd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * The activity is its own host for both controllers: it tells CameraAccessController whether the
 * camera is granted and which origins may use it, and tells ScannerController which WebView
 * receives scans and how to show messages. Those answers come from the Host methods near the end
 * of the class.
 */
public final class MainActivity extends Activity
        implements CameraAccessController.Host, ScannerController.Host {
    /** Distinct from the request codes of CaCertificateController and UpdateController. */
    private static final int CAMERA_REQUEST = 101;
    /**
     * Keys in the private "soldafen_tsd" preferences file. MENU_X and MENU_Y hold the x and y of
     * MenuButtonPosition, written only when a drag of the button ends.
     */
    private static final String SERVER_URL = "server_url";
    private static final String HIDE_KEYBOARD = "hide_keyboard";
    private static final String MENU_X = "menu_x";
    private static final String MENU_Y = "menu_y";
    /** Menu button size and its margin from the screen edges, in dp. */
    private static final int BUTTON = 48;
    private static final int MARGIN = 8;

    private SharedPreferences preferences;
    private FrameLayout root;
    private WebView webView;
    private ImageView menuButton;
    private MenuButtonPosition menuPosition;
    /** Origin of the loaded server address, whose pages may use the camera. */
    private String serverOrigin;

    /**
     * Created once in onCreate. All but scanner are destroyed or dismissed in onDestroy.
     */
    private WebFullscreenController fullscreen;
    private KeyboardVisibilityController keyboard;
    private CameraAccessController camera;
    private ScannerController scanner;
    private ScannerDiagnosticsDialog diagnostics;
    private UpdateController updates;
    private CaCertificateController certificate;
    /** The open menu; null while none is shown. */
    private AppMenu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every saved setting below is read from and written to this one file.
        preferences = getSharedPreferences("soldafen_tsd", MODE_PRIVATE);

        // The WebView is added first and the button second, so the button is drawn over the page.
        // Launch in the tests finds both views by these child indexes, 0 and 1.
        root = new FrameLayout(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Cookies are switched on through the process-wide CookieManager singleton, not through
        // this WebView's settings.
        CookieManager.getInstance().setAcceptCookie(true);
        root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        menuButton = new ImageView(this);
        menuButton.setImageResource(R.drawable.ic_menu_dots);
        menuButton.setContentDescription("Меню");
        // These layout params put the button at the top right corner inside the margin. Dragging
        // never changes them; placeMenuButton moves the button only through its translation.
        FrameLayout.LayoutParams buttonParams =
                new FrameLayout.LayoutParams(dp(BUTTON), dp(BUTTON), Gravity.TOP | Gravity.END);
        buttonParams.setMargins(dp(MARGIN), dp(MARGIN), dp(MARGIN), dp(MARGIN));
        root.addView(menuButton, buttonParams);
        setContentView(root);

        // Each controller takes the views built above, so this block must come after them.
        fullscreen = new WebFullscreenController(this, root);
        keyboard = new KeyboardVisibilityController(this, root, webView);
        // The saved keyboard option is applied before the first page loads. The default is false
        // when the option was never saved.
        keyboard.setHidden(preferences.getBoolean(HIDE_KEYBOARD, false));
        camera = new CameraAccessController(this);
        scanner = new ScannerController(this, this);
        diagnostics = new ScannerDiagnosticsDialog(this, scanner);
        // UpdateController calls updateStateChanged whenever its state changes, which swaps the
        // button's icon.
        updates = new UpdateController(this, this::updateStateChanged);
        certificate = new CaCertificateController(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Scanner state tied to the old page is cleared before the new one starts. The
                // keyboard controller learns whether the new URL counts as a work page.
                scanner.clearPage();
                keyboard.setWorkPage(ServerAddress.isTsdPage(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Page preparation waits for onPageFinished, when the page's document has loaded.
                scanner.preparePage(view, url);
                keyboard.preparePage();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView open any non-PDF link itself. A PDF link goes
                // to DocumentDownloads with the WebView's user agent, and returning true keeps the
                // WebView from navigating to it.
                if (!ServerAddress.isPdf(url)) return false;
                DocumentDownloads.download(MainActivity.this, url,
                        view.getSettings().getUserAgentString());
                return true;
            }
        });
        // Downloads that the page starts itself also go to DocumentDownloads. The disposition,
        // MIME type and length are not used.
        webView.setDownloadListener((url, userAgent, disposition, mimeType, length) ->
                DocumentDownloads.download(this, url, userAgent));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Web permission requests, such as camera capture for a scanning page, are decided
                // entirely by CameraAccessController.
                camera.onPermissionRequest(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                camera.onPermissionRequestCanceled(request);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullscreen.show(view, callback);
            }

            @Override
            public void onHideCustomView() {
                fullscreen.hide();
            }
        });
        // The keyboard controller sees every inset change first. The insets are then passed on to
        // the root's default handling, so layout still receives them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            keyboard.onWindowInsets(insets);
            return view.onApplyWindowInsets(insets);
        });

        // When no drag was ever saved, both coordinates fall back to 0f. The layout listener
        // re-places the button on every layout of the root, for example after a rotation, because
        // the translation depends on the root's size.
        menuPosition = MenuButtonPosition.of(
                preferences.getFloat(MENU_X, 0f), preferences.getFloat(MENU_Y, 0f));
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> placeMenuButton());
        // The drag listener consumes every touch. A click reaches openMenu only through its
        // performClick call.
        menuButton.setOnTouchListener(new MenuButtonDrag());
        menuButton.setOnClickListener(ignored -> openMenu());

        // The saved address, or DEFAULT_URL if none was saved, passes through startupUrl before
        // loading.
        load(ServerAddress.startupUrl(
                preferences.getString(SERVER_URL, ServerAddress.DEFAULT_URL)));
    }

    private void load(String url) {
        // The origin is recorded before loading starts, so mayUseCamera compares requests against
        // the address now being opened.
        serverOrigin = ServerAddress.origin(url);
        webView.loadUrl(url);
    }

    private void askServerAddress() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        // The field starts with the address currently saved.
        field.setText(preferences.getString(SERVER_URL, ServerAddress.DEFAULT_URL));
        new AlertDialog.Builder(this)
                .setTitle("Адрес сервера")
                .setView(field)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть", (dialog, which) -> {
                    String url = ServerAddress.startupUrl(field.getText().toString());
                    // startupUrl returns null for an address it rejects, which per the message is
                    // any non-HTTPS address or one with a query or fragment. A rejected address is
                    // neither saved nor loaded.
                    if (url == null) {
                        Toast.makeText(this, "Адрес не принят: нужен адрес HTTPS без запроса "
                                + "и фрагмента.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The normalised result of startupUrl is saved, not the raw text that was
                    // typed.
                    preferences.edit().putString(SERVER_URL, url).apply();
                    load(url);
                })
                .show();
    }

    private void openMenu() {
        // Only one menu is open at a time. The callback passed to AppMenu sets the field back to
        // null, which allows the next open.
        if (menu != null) return;
        menu = new AppMenu(this, updates.installedVersion(), () -> menu = null);
        menu.addUpdate(updates::show);
        menu.addItem("Сертификат SoldaFen_CA", certificate::show);
        menu.addItem("Диагностика сканера", diagnostics::show);
        menu.addItem("Адрес сервера", this::askServerAddress);
        menu.addDivider();
        // Switching the toggle saves the option and applies it to the keyboard controller
        // immediately.
        menu.addToggle("Скрывать клавиатуру", preferences.getBoolean(HIDE_KEYBOARD, false),
                enabled -> {
                    preferences.edit().putBoolean(HIDE_KEYBOARD, enabled).apply();
                    keyboard.setHidden(enabled);
                });
        // The menu gets the version that is already known, so a menu opened after an update check
        // shows it straight away.
        menu.setUpdate(updates.availableVersion());
        menu.show();
    }

    private void updateStateChanged() {
        boolean update = updates.hasUpdate();
        // The button shows the update icon and update description while an update exists, and the
        // dots icon and "Меню" otherwise. An open menu is refreshed as well.
        menuButton.setImageResource(update ? R.drawable.ic_update_available : R.drawable.ic_menu_dots);
        menuButton.setContentDescription(update ? getString(R.string.update_menu_description) : "Меню");
        if (menu != null) menu.setUpdate(updates.availableVersion());
    }

    private void placeMenuButton() {
        // All sizes are in pixels: the root's current width or height, the button size and the
        // margin, each converted by dp().
        menuButton.setTranslationX(menuPosition.translationX(root.getWidth(), dp(BUTTON), dp(MARGIN)));
        menuButton.setTranslationY(menuPosition.translationY(root.getHeight(), dp(BUTTON), dp(MARGIN)));
    }

    /** Moves the button with the finger within the root; a touch without a move is a click. */
    private final class MenuButtonDrag implements View.OnTouchListener {
        /**
         * Finger position in raw screen coordinates and the button's translation, both captured at
         * ACTION_DOWN.
         */
        private float startX;
        private float startY;
        private float startTranslationX;
        private float startTranslationY;
        private boolean dragging;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the button moves under the finger, so
                    // coordinates local to the view would shift while dragging.
                    startX = event.getRawX();
                    startY = event.getRawY();
                    startTranslationX = view.getTranslationX();
                    startTranslationY = view.getTranslationY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - startX;
                    float dy = event.getRawY() - startY;
                    // The |= keeps dragging true once the finger has moved past the touch slop,
                    // even if it later comes back. Example with a slop of 16 px: a move of (10,
                    // 10) gives 14.1 and no drag; a move of (12, 12) gives 17.0 and starts one.
                    dragging |= Math.hypot(dx, dy)
                            > ViewConfiguration.get(MainActivity.this).getScaledTouchSlop();
                    if (dragging) {
                        // The new translation is the start translation plus the finger's offset.
                        // MenuButtonPosition turns it into a position relative to the root's size,
                        // and placeMenuButton applies it.
                        menuPosition = MenuButtonPosition.fromTranslation(startTranslationX + dx,
                                startTranslationY + dy, root.getWidth(), root.getHeight(),
                                dp(BUTTON), dp(MARGIN));
                        placeMenuButton();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // The position is saved once per drag, at the finger's release.
                        // ACTION_CANCEL falls to the default branch, so a cancelled drag moves the
                        // button but saves nothing.
                        preferences.edit().putFloat(MENU_X, menuPosition.x)
                                .putFloat(MENU_Y, menuPosition.y).apply();
                    } else {
                        // A touch that never passed the slop is a click, and performClick runs the
                        // listener that opens the menu.
                        view.performClick();
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes each event, so the ImageView's own click detection never
            // runs.
            return true;
        }
    }

    @Override
    public WebView scanTarget() {
        // The scanner sends scans to the same WebView that shows the pages.
        return webView;
    }

    @Override
    public void showScanMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean mayUseCamera(String origin) {
        // A null origin is refused. Otherwise the camera is allowed for the loaded server's origin
        // or for any origin that ServerAddress.isSoldafenServer accepts.
        return origin != null
                && (origin.equals(serverOrigin) || ServerAddress.isSoldafenServer(origin));
    }

    @Override
    public void requestCameraPermission() {
        requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST);
    }

    @Override
    public boolean cameraPermissionBlocked() {
        // True when the permission is not granted and Android would show no rationale for asking
        // again.
        return !hasCameraPermission()
                && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
    }

    @Override
    public void showCameraBlocked() {
        // The positive button opens this app's system details page, where the user can allow the
        // camera by hand.
        new AlertDialog.Builder(this)
                .setTitle("Камера заблокирована")
                .setMessage("Android запретил SoldaFen доступ к камере. Разрешите камеру в "
                        + "настройках приложения.")
                .setNegativeButton("Закрыть", null)
                .setPositiveButton("Настройки", (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null))))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Results for other request codes are ignored here.
        if (requestCode != CAMERA_REQUEST) return;
        // Android delivers empty results when the permission request was interrupted, so this case
        // is reported apart from a refusal.
        if (results.length == 0) {
            camera.onPermissionInterrupted();
        } else {
            camera.onPermissionResult(results[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only scanner and updates get a matching call in onPause, and both are paused before
        // super.onPause.
        scanner.onResume();
        updates.onResume();
        certificate.onResume();
    }

    @Override
    protected void onPause() {
        scanner.onPause();
        updates.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The certificate controller gets the first chance and returns true when it handled the
        // result. Otherwise only the request code is passed on to UpdateController.
        if (!certificate.onActivityResult(requestCode, resultCode, data)) {
            updates.onActivityResult(requestCode);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The fullscreen state is refreshed each time the window regains focus, for example when a
        // dialog over it closes.
        if (hasFocus) fullscreen.refresh();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a fullscreen web view, when hide reports one was shown. Next it steps
        // back in the page history, and only then falls to the default behaviour.
        if (fullscreen.hide()) return;
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed after the controllers that were given it, and before
        // super.onDestroy.
        if (menu != null) menu.destroy();
        camera.destroy();
        keyboard.destroy();
        fullscreen.destroy();
        updates.destroy();
        certificate.destroy();
        diagnostics.dismiss();
        webView.destroy();
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels by the screen density and rounds. Example: 48 dp is 96 px at
        // density 2.0 and 72 px at density 1.5.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
