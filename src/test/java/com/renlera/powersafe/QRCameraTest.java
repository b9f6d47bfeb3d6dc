/*
 * Scans through the RearCamera stub, which passes the held QR picture to the surfaces of the
 * current repeating request each time frame() is called, and checks what reaches the screen.
 * Further tests cover the permission poll, a device with only a front camera, tap-to-focus regions
 * in active-array coordinates, and pausing. QRCamera's state is static, so tearDown stops the
 * camera after each test.
 */
package com.renlera.powersafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.renlera.powersafe.stubs.RearCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QRCameraTest {

    private static final String LINK = "https://vault.example/join?code=5f3a";

    /**
     * JUnit makes a new instance for each test, so each test launches its own activity.
     */
    private final Screen s = new Screen();

    @After
    public void tearDown() {
        // QRCamera keeps static state such as reader, so a camera left running would carry over
        // into the next test.
        QRCamera.stop();
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Permission granted, a picture of a QR code holding LINK before the rear camera. */
    private void scan() throws Exception {
        RearCamera.install(RuntimeEnvironment.getApplication());
        Screen.holdQRCode(LINK);
        grant();
        s.press("Scan code");
    }

    @Test
    public void scanPutsTheLinkInTheFieldAndStopsTheCamera() throws Exception {
        scan();
        // The reader has the 1280x720 size that MainActivity asks for, one of the three YUV sizes
        // that the stub offers.
        ImageReader reader = ReflectionHelpers.getStaticField(QRCamera.class, "reader");
        assertEquals(1280, reader.getWidth());
        assertEquals(720, reader.getHeight());
        RearCamera.frame();
        Screen.idle();
        assertEquals(LINK, s.text(1));
        assertEquals("Code read.", s.text(0));
        // The stub clears the repeating request when the session closes, so null shows that the
        // camera stopped after the read.
        assertNull(RearCamera.repeating());
    }

    @Test
    public void permissionGrantedDuringThePollOpensTheCamera() {
        RearCamera.install(RuntimeEnvironment.getApplication());
        s.press("Scan code");
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(s.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission the press only asks for it, and no session starts yet.
        assertNull(RearCamera.repeating());
        grant();
        // A single 500 ms step lets the pending check see the grant and open the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Screen.idle();
        assertNotNull(RearCamera.repeating());
    }

    @Test
    public void scanTappedAgainWhileThePollRunsOpensTheCameraOnce() {
        RearCamera.install(RuntimeEnvironment.getApplication());
        s.press("Scan code");
        grant();
        // Holding the lock keeps the camera's onOpened back until both have called open.
        synchronized (QRCamera.class) {
            // The second tap comes before anything queued has run, so both taps reach the poll.
            s.button("Scan code").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Screen.idle();
        Set<?> opened =
            ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        // Only one camera is created, despite the two taps.
        assertEquals(1, opened.size());
        assertNotNull(RearCamera.repeating());
    }

    @Test
    public void permissionNeverGrantedShowsAMessageAfterThePoll() {
        s.press("Scan code");
        // After 61 steps of 500 ms, 30.5 s in all, nothing is shown yet; the message comes within
        // the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 * 61));
        assertEquals("", s.text(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(s.text(0), s.text(0).startsWith("PowerSafe needs the camera"));
    }

    @Test
    public void onlyAFrontCameraShowsTheNoRearCameraMessage() {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING,
            CameraCharacteristics.LENS_FACING_FRONT);
        // Only camera "1", facing front, is added and RearCamera.install is not called, so the
        // device has no back-facing camera.
        shadowOf(s.activity.getSystemService(CameraManager.class)).addCamera("1", front);
        grant();
        s.press("Scan code");
        assertEquals("This device has no rear camera. Paste the link instead.", s.text(0));
    }

    private MeteringRectangle tap(View viewfinder, float x, float y) {
        viewfinder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Screen.idle();
        CaptureRequest r = RearCamera.repeating();
        // After a tap the repeating request must switch to AUTO focus with the tapped region
        // first.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO,
            (int) r.get(CaptureRequest.CONTROL_AF_MODE));
        return r.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
    }

    @Test
    public void tapFocusesThereWithinTheActiveArray() throws Exception {
        scan();
        // Index 6 is the viewfinder, below the status line, the link field and the four buttons.
        View viewfinder = s.view(6);
        int w = viewfinder.getWidth(), h = viewfinder.getHeight();
        // The region is a 600x600 square in the 4000x3000 active array. A middle tap centres it on
        // (2000,1500). A tap at the bottom-right corner gives a square that ends exactly at
        // (4000,3000) and stays inside the array.
        assertEquals(new Rect(1700, 1200, 2300, 1800), tap(viewfinder, w / 2f, h / 2f).getRect());
        assertEquals(new Rect(3400, 2400, 4000, 3000), tap(viewfinder, w - 1, h - 1).getRect());
    }

    @Test
    public void noFrameReachesTheAppAfterPause() throws Exception {
        scan();
        // Pausing runs onPause, which stops the camera, so the stub's frame() finds no repeating
        // request and delivers nothing.
        s.controller.pause();
        RearCamera.frame();
        Screen.idle();
        assertEquals("", s.text(1));
    }
}
