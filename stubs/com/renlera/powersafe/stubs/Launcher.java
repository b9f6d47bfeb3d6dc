/* The start: runs the app in Robolectric as a phone would. It installs the stand-ins, gives the
 * phone a rear camera and an enrolled fingerprint, launches MainActivity, turns on fingerprint
 * unlock and unlocks with it, and prints the texts the screen shows after each step. Last, it
 * writes a picture of the screen to target/screen.png. Not part of the test suite:
 * mvn test -Dtest=Launcher */
package com.renlera.powersafe.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlera.powersafe.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStore.install();
        RearCamera.install(app);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
            .setCanAuthenticate(true);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = a.getWindow().getDecorView();
        show("Started", screen);
        press(screen, "Turn on fingerprint unlock");
        show("Turned on fingerprint unlock", screen);
        press(screen, "Unlock with fingerprint");
        show("Unlocked with fingerprint", screen);
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
            Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** Taps the button with this text, then touches the fingerprint sensor. */
    private static void press(View screen, String button) {
        for (View v : screen.getTouchables()) {
            if (v instanceof TextView && button.equals(((TextView) v).getText().toString())) {
                v.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        FingerprintSensor.touch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String step, View screen) {
        System.out.println("== " + step);
        print(screen);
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
