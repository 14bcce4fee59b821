/*
 * Unit tests of CameraAccessController against a fake Host and fake PermissionRequest objects,
 * with no activity. The fake host never holds the camera permission, so an allowed video request
 * asks for it. That request then waits until a result is fed back through onPermissionResult. The
 * tests cover replacement of a waiting request, cancellation, refusal with and without the blocked
 * notice, and denial on destroy.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraAccessControllerTest {
    /**
     * The resource array that a granted video request should receive.
     */
    private static final String[] VIDEO = { PermissionRequest.RESOURCE_VIDEO_CAPTURE };

    /**
     * JUnit builds a fresh test instance for each test method, so each test starts with a new host
     * and controller.
     */
    private final Host host = new Host();
    private final CameraAccessController camera = new CameraAccessController(host);

    @Test
    public void oneRequestWaitsForThePromptAndANewerOneReplacesIt() {
        Request audio = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // An audio-only request is denied outright, without a permission prompt.
        camera.onPermissionRequest(audio);
        assertTrue(audio.denied);
        assertEquals(0, host.prompts);

        Request first = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request second = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A second video request that arrives while the first waits denies the first. No new
        // prompt is made, and the later result goes to the second request.
        camera.onPermissionRequest(first);
        camera.onPermissionRequest(second);
        assertTrue(first.denied);
        assertEquals(1, host.prompts);
        camera.onPermissionResult(true);
        assertArrayEquals(VIDEO, second.granted);

        Request cancelled = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        camera.onPermissionRequest(cancelled);
        // After cancellation, the later result must neither grant nor deny the cancelled request.
        camera.onPermissionRequestCanceled(cancelled);
        camera.onPermissionResult(true);
        assertNull(cancelled.granted);
        assertFalse(cancelled.denied);
    }

    @Test
    public void aRefusalDeniesAndShowsTheBlockedNoticeOnlyWhenBlocked() {
        Request refused = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        camera.onPermissionRequest(refused);
        // A refusal denies the request. The blocked notice stays hidden while the host reports
        // that the permission is not blocked.
        camera.onPermissionResult(false);
        assertTrue(refused.denied);
        assertFalse(host.blockedShown);

        host.blocked = true;
        Request blocked = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        camera.onPermissionRequest(blocked);
        camera.onPermissionResult(false);
        assertTrue(host.blockedShown);

        Request pending = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        camera.onPermissionRequest(pending);
        // Destroying the controller denies a request that is still waiting.
        camera.destroy();
        assertTrue(pending.denied);
    }

    /**
     * Counts prompts and records whether the blocked notice was shown. blocked sets what
     * cameraPermissionBlocked reports.
     */
    private static final class Host implements CameraAccessController.Host {
        int prompts;
        boolean blocked;
        boolean blockedShown;

        @Override public boolean hasCameraPermission() { return false; }
        @Override public boolean mayUseCamera(String origin) { return "https://tsd-server.example".equals(origin); }
        @Override public boolean cameraPermissionBlocked() { return blocked; }
        @Override public void requestCameraPermission() { prompts++; }
        @Override public void showCameraBlocked() { blockedShown = true; }
    }

    /**
     * Reports one resource and the test origin, and records what the controller grants or whether
     * it denies.
     */
    private static final class Request extends PermissionRequest {
        private final String resource;
        String[] granted;
        boolean denied;

        Request(String resource) { this.resource = resource; }

        @Override public Uri getOrigin() { return Uri.parse("https://tsd-server.example/"); }
        @Override public String[] getResources() { return new String[] { resource }; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
