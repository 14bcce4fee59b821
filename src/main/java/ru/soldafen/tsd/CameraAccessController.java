/*
 * Decides on WebView camera requests using Android's camera permission and a per-origin check from
 * Host. A request is granted at once when the permission is already held; otherwise it is kept as
 * the single pending request while Host asks for the permission. onPermissionResult,
 * onPermissionInterrupted and destroy settle or deny that request, and a request is denied on
 * every path that does not grant it.
 */
package ru.soldafen.tsd;

import android.net.Uri;
import android.webkit.PermissionRequest;

/** Обработка запросов камеры из WebView с учётом разрешения Android. */
final class CameraAccessController {
    interface Host {
        boolean hasCameraPermission();
        boolean mayUseCamera(String origin);
        boolean cameraPermissionBlocked();
        void requestCameraPermission();
        void showCameraBlocked();
    }

    private final Host host;
    private PermissionRequest pending;
    private boolean destroyed;

    CameraAccessController(Host host) { this.host = host; }

    void onPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        // Denies requests made after destroy, requests without video capture, and origins that
        // Host rejects.
        if (destroyed || !wantsVideo(request) || !host.mayUseCamera(originOf(request))) {
            request.deny();
            return;
        }
        if (host.hasCameraPermission()) {
            grantVideo(request);
            return;
        }
        // A newer request replaces the pending one, which is denied, and the permission prompt is
        // asked for only once because one is already open.
        boolean hadPending = pending != null;
        if (hadPending) pending.deny();
        pending = request;
        if (!hadPending) host.requestCameraPermission();
    }

    boolean isAsking() { return pending != null; }

    void onPermissionRequestCanceled(PermissionRequest request) {
        // A request that WebView cancelled is dropped without calling deny.
        if (request != null && request == pending) pending = null;
    }

    void onPermissionResult(boolean granted) {
        PermissionRequest request = pending;
        pending = null;
        if (request == null) return;
        // The origin is checked again because the answer arrives later; a refusal that Host
        // reports as blocked also shows the blocked notice.
        if (destroyed || !granted || !host.mayUseCamera(originOf(request))) {
            request.deny();
            if (!destroyed && !granted && host.cameraPermissionBlocked()) host.showCameraBlocked();
            return;
        }
        grantVideo(request);
    }

    void onPermissionInterrupted() {
        PermissionRequest request = pending;
        pending = null;
        if (request != null) request.deny();
    }

    void destroy() {
        destroyed = true;
        onPermissionInterrupted();
    }

    private static boolean wantsVideo(PermissionRequest request) {
        String[] resources = request.getResources();
        if (resources == null) return false;
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return true;
        }
        return false;
    }

    private static String originOf(PermissionRequest request) {
        Uri origin = request.getOrigin();
        return origin == null ? null : ServerAddress.origin(origin.toString());
    }

    private static void grantVideo(PermissionRequest request) {
        // Only video capture is granted, even if the request also asked for other resources.
        request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
    }
}
