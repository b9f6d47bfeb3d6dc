package com.renlera.powersafe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renlera.powersafe.stubs.RearCamera;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** MainActivity on screen, used as a person would: buttons by their text, the status line. */
public final class Screen {

    public final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    /** The screen's views, top to bottom: status, link, four buttons, viewfinder. */
    public View view(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(index);
    }

    public String text(int index) { return ((TextView) view(index)).getText().toString(); }

    public View button(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
            View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    public void press(String text) {
        button(text).performClick();
        idle();
    }

    /** Runs what is due on the camera's thread and on the main thread. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Holds a picture of a QR code that holds {@code text} before the rear camera. */
    public static void holdQRCode(String text) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 200);
        byte[] picture = new byte[300 * 200];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = m.get(i % 300, i / 300) ? 0 : (byte) 255;
        }
        RearCamera.hold(picture, 300, 200);
    }
}
