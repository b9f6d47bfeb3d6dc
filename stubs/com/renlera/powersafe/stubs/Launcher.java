/* The start: runs the app in Robolectric as a phone would. The phone gets the stand-ins, a rear
 * camera and an enrolled fingerprint, and launches MainActivity. Then its user turns on
 * fingerprint unlock, unlocks with it, allows the camera, taps to focus and scans a QR code held
 * before it; the texts the screen shows are printed after each step. LauncherScreen draws the
 * screen to target/screen.png. Not part of the test suite; run it with
 * mvn test -Dtest='Launcher*' -DreuseForks=false */
package com.renlera.powersafe.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CaptureRequest;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlera.powersafe.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    static Screen phone() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStore.install();
        RearCamera.install(app);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
            .setCanAuthenticate(true);
        return new Screen();
    }

    @Test
    public void start() throws Exception {
        Screen s = phone();
        show("Started", s);
        s.press("Turn on fingerprint unlock");
        FingerprintSensor.touch();
        show("Turned on fingerprint unlock, touched the sensor", s);
        s.press("Unlock with fingerprint");
        FingerprintSensor.touch();
        show("Unlocked with fingerprint, touched the sensor", s);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screen.holdQRCode("https://example.com/powersafe/vault?share=7d2e");
        s.press("Scan code");
        View viewfinder = s.view(6);
        viewfinder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
            viewfinder.getWidth() / 2f, viewfinder.getHeight() / 2f, 0));
        Screen.idle();
        System.out.println("== Tapped the viewfinder's middle: the camera focuses on "
            + RearCamera.repeating().get(CaptureRequest.CONTROL_AF_REGIONS)[0]);
        RearCamera.frame();
        show("Scanned a QR code held before the camera", s);
    }

    private static void show(String step, Screen s) {
        Screen.idle();
        System.out.println("== " + step);
        print(s.activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString()
                : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (!text.isEmpty()) System.out.println(text + (v.isEnabled() ? "" : " [disabled]"));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
