/*
 * Drives fingerprint unlock through Screen as a user would, against the AndroidKeyStore and
 * FingerprintSensor stubs. Each prompt waits until the test touches the sensor, presses the
 * negative button or fails it, and Screen.idle runs the callbacks that follow. The tests check the
 * status line, the button states, the "sealed" preference and MainActivity.fileKey.
 */
package com.renlera.powersafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import com.renlera.powersafe.stubs.AndroidKeyStore;
import com.renlera.powersafe.stubs.FingerprintSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    private Screen s;

    @Before
    public void setUp() {
        // A fresh provider with no keys for each test, so a key from an earlier test can't open
        // this test's blob.
        AndroidKeyStore.install();
        s = new Screen();
    }

    private String sealed() {
        return s.activity.getPreferences(Context.MODE_PRIVATE).getString("sealed", null);
    }

    /**
     * commit writes at once, so the planted blob is in place before the next press.
     */
    private void keep(byte[] blob) {
        s.activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putString("sealed", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
    }

    private void touch() {
        FingerprintSensor.touch();
        Screen.idle();
    }

    private void turnOn() {
        s.press("Turn on fingerprint unlock");
        touch();
    }

    @Test
    public void turnOnKeepsTheSealedKey() {
        assertFalse(s.button("Unlock with fingerprint").isEnabled());
        turnOn();
        assertEquals("Fingerprint unlock is on.", s.text(0));
        // 60 bytes are the 12-byte iv, the 32-byte key and the 16 bytes that the authenticated
        // cipher adds.
        assertEquals(60, Base64.decode(sealed(), Base64.NO_WRAP).length);
        assertTrue(s.button("Unlock with fingerprint").isEnabled());
        assertTrue(s.button("Turn off fingerprint unlock").isEnabled());
    }

    @Test
    public void unlockGivesBackTheSealedKey() {
        byte[] key = s.activity.fileKey.clone();
        turnOn();
        // Zeroing the key first shows that the unlocked value comes from the blob and not from
        // what was left in the field.
        s.activity.fileKey = new byte[32];
        s.press("Unlock with fingerprint");
        touch();
        assertEquals("Unlocked.", s.text(0));
        assertArrayEquals(key, s.activity.fileKey);
    }

    @Test
    public void turnOffDropsTheBlobAndTheKey() {
        turnOn();
        String blob = sealed();
        s.press("Turn off fingerprint unlock");
        assertNull(sealed());
        assertFalse(s.button("Unlock with fingerprint").isEnabled());
        // Restoring the old blob shows that turning off also drops the stored key: the unlock is
        // reset at once, with no touch on the sensor.
        keep(Base64.decode(blob, Base64.NO_WRAP));
        s.press("Unlock with fingerprint");
        assertEquals("Fingerprint unlock was reset. Turn it on again.", s.text(0));
    }

    @Test
    public void cancelsAndSystemErrorsChangeNothingKept() {
        turnOn();
        String blob = sealed();
        byte[] key = s.activity.fileKey.clone();
        s.press("Unlock with fingerprint");
        FingerprintSensor.pressNegative();
        Screen.idle();
        assertEquals("Cancelled.", s.text(0));
        s.press("Unlock with fingerprint");
        // A system error shows its message and, like the cancel, leaves the blob and the key as
        // they were.
        FingerprintSensor.fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        Screen.idle();
        assertEquals("Too many attempts", s.text(0));
        assertEquals(blob, sealed());
        assertArrayEquals(key, s.activity.fileKey);
    }

    @Test
    public void tamperedBlobIsAnError() {
        turnOn();
        byte[] blob = Base64.decode(sealed(), Base64.NO_WRAP);
        // Byte 20 lies past the 12-byte iv, inside the sealed bytes, so the tag check fails on
        // open.
        blob[20] ^= 1;
        keep(blob);
        s.press("Unlock with fingerprint");
        touch();
        assertTrue(s.text(0), s.text(0).startsWith("javax.crypto.AEADBadTagException"));
        // A failed check is shown as an error but keeps the blob, unlike the reset cases.
        assertEquals(60, Base64.decode(sealed(), Base64.NO_WRAP).length);
    }

    @Test
    public void blobNoLongerThanItsIvIsDropped() {
        turnOn();
        // 12 bytes hold an iv with nothing sealed after it; the blob is dropped before any prompt
        // is shown.
        keep(new byte[12]);
        s.press("Unlock with fingerprint");
        assertEquals("Fingerprint unlock was reset. Turn it on again.", s.text(0));
        assertNull(sealed());
        assertFalse(s.button("Unlock with fingerprint").isEnabled());
    }

    @Test
    public void notAvailableDisablesTheButtons() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication()
            .getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Availability is read only in onCreate, so a new Screen is built after the shadow
        // changes.
        s = new Screen();
        assertEquals("Fingerprint unlock can't be used on this device now.", s.text(0));
        assertFalse(s.button("Turn on fingerprint unlock").isEnabled());
        assertFalse(s.button("Unlock with fingerprint").isEnabled());
        assertFalse(s.button("Turn off fingerprint unlock").isEnabled());
    }
}
