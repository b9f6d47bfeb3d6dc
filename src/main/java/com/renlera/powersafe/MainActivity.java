/*
 * Builds a one-column screen in code and connects its buttons to Biometric and QRCamera, whose
 * results come back through the static onResult, onFrame and onError, which reach the screen only
 * through the static current. Turning on seals a copy of fileKey and keeps the returned blob,
 * Base64-encoded, in this activity's preferences under "sealed". Unlocking hands the decoded blob
 * back, and a success replaces fileKey with the secret. update keeps the buttons in step with
 * availability and the kept blob, so it runs after each change to the blob. A decoded QR code
 * fills the link field and stops the camera.
 */
package com.renlera.powersafe;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.security.SecureRandom;

/** The launcher screen: status line, link field, scan and fingerprint buttons, viewfinder.
 *  Biometric and QRCamera report back to its static receivers through the native library. */
public final class MainActivity extends Activity {

    static { System.loadLibrary("powersafe"); }

    /** Biometric result ids: which call a result answers. */
    private static final long SEAL = 1, OPEN = 2;
    /**
     * The most recently created activity. The static receivers act on whichever instance onCreate
     * ran for last.
     */
    private static MainActivity current;

    private TextView status;
    private EditText link;
    private Button turnOn, unlock, turnOff;
    private View viewfinder;
    private boolean available;
    /** Stands for the vault's file key; the vault itself is not part of this code. */
    byte[] fileKey = new byte[32];

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        // A fresh random 32-byte key each time the activity is created; a later successful unlock
        // replaces it with the key sealed earlier.
        new SecureRandom().nextBytes(fileKey);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        root.addView(status);
        link = new EditText(this);
        link.setHint("Paste the link");
        root.addView(link);
        Button scan = button(root, "Scan code");
        turnOn = button(root, "Turn on fingerprint unlock");
        unlock = button(root, "Unlock with fingerprint");
        turnOff = button(root, "Turn off fingerprint unlock");
        viewfinder = new View(this);
        viewfinder.setBackgroundColor(0xff303030);
        // Height 0 with weight 1 gives the viewfinder all the vertical space that the views above
        // it leave.
        root.addView(viewfinder, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        scan.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            QRCamera.start(viewfinder, 1280, 720);
        }});
        viewfinder.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // The touch is passed as fractions of the view's size, 0 to 1 on each axis: a
                    // tap in the middle gives (0.5, 0.5).
                    QRCamera.focusAt(e.getX() / v.getWidth(), e.getY() / v.getHeight());
                }
                // Returning true claims the whole gesture, so its later events also come here, but
                // only ACTION_DOWN moves the focus.
                return true;
            }});
        // seal wipes the array it gets, so it gets a copy.
        turnOn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Biometric.seal(v, fileKey.clone(), SEAL);
        }});
        unlock.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The button is enabled only while a blob is kept, so sealed() normally gives a string
            // here rather than null.
            Biometric.open(v, Base64.decode(sealed(), Base64.NO_WRAP), OPEN);
        }});
        turnOff.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Biometric.forget();
            keep(null);
            status.setText("Fingerprint unlock is off.");
        }});
        // Availability is read only here, so a change on the device shows only when the activity
        // is created again.
        available = Biometric.available(this) == 0;
        if (!available) status.setText("Fingerprint unlock can't be used on this device now.");
        update();
    }

    @Override protected void onPause() {
        super.onPause();
        QRCamera.stop();
    }

    private Button button(LinearLayout root, String text) {
        Button b = new Button(this);
        b.setText(text);
        root.addView(b);
        return b;
    }

    /** The sealed key (iv||ciphertext, Base64), or null while fingerprint unlock is off. */
    private String sealed() {
        // The tests read and write this same "sealed" entry through getPreferences on the
        // activity.
        return getPreferences(MODE_PRIVATE).getString("sealed", null);
    }

    private void keep(String blob) {
        // apply writes to disk later but changes the in-memory preferences at once, so update()
        // already sees the new value; putting null removes the entry.
        getPreferences(MODE_PRIVATE).edit().putString("sealed", blob).apply();
        update();
    }

    private void update() {
        // Unlock and turn-off need both availability and a kept blob; turn-on needs only
        // availability, so turning on again replaces the blob.
        boolean kept = available && sealed() != null;
        turnOn.setEnabled(available);
        unlock.setEnabled(kept);
        turnOff.setEnabled(kept);
    }

    /** Biometric's result, on the main thread. {@code secret} is wiped when this returns. */
    static void onResult(long id, int code, byte[] secret, String detail) {
        MainActivity a = current;
        // The branches read the codes as follows: 0 is success, 1 is cancelled, 2 is an error
        // whose detail is shown as is, and any other code drops the blob. A success for SEAL
        // brings the blob to keep; a success for any other id brings the opened key.
        if (code == 0 && id == SEAL) {
            a.keep(Base64.encodeToString(secret, Base64.NO_WRAP));
            a.status.setText("Fingerprint unlock is on.");
        } else if (code == 0) {
            // Cloned because the caller wipes secret once this returns.
            a.fileKey = secret.clone();
            a.status.setText("Unlocked.");
        } else if (code == 1) {
            a.status.setText("Cancelled.");
        } else if (code == 2) {
            a.status.setText(detail);
        } else {
            a.keep(null);
            a.status.setText("Fingerprint unlock was reset. Turn it on again.");
        }
    }

    /** A camera frame's luminance plane, on the camera thread; {@code y} is reused after. */
    static void onFrame(byte[] y, int width, int height, int rowStride, int rotation) {
        final String text;
        try {
            // rowStride is passed as the data width and width as the crop, so the padding at each
            // row's end is skipped. With width 1280 and stride 1344, row r starts at r * 1344 and
            // only its first 1280 bytes are read.
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(y, rowStride, height, 0, 0, width, height, false))))
                .getText();
        } catch (Exception e) {
            // No code in this frame.
            return;
        }
        final MainActivity a = current;
        // View changes must run on the main thread; stopping the camera once a code is read ends
        // the stream of frames.
        a.runOnUiThread(new Runnable() { public void run() {
            QRCamera.stop();
            a.link.setText(text);
            a.status.setText("Code read.");
        }});
    }

    static void onError(final String message) {
        final MainActivity a = current;
        a.runOnUiThread(new Runnable() { public void run() { a.status.setText(message); }});
    }
}
