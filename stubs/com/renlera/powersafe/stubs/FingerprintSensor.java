/* Stand-in for the phone's fingerprint sensor and the system's biometric prompt: a shadow of
 * BiometricPrompt, named in robolectric.properties in place of Robolectric's. The prompt stays
 * shown with its CryptoObject until a finger touches the sensor, its negative button is pressed
 * or the system ends it with an error. Whether a fingerprint is enrolled is up to
 * Robolectric's ShadowBiometricManager. */
package com.renlera.powersafe.stubs;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class FingerprintSensor {

    private static FingerprintSensor shown;

    @RealObject private BiometricPrompt prompt;
    private BiometricPrompt.CryptoObject crypto;
    private Executor executor;
    private BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        this.crypto = crypto;
        this.executor = executor;
        this.callback = callback;
        shown = this;
    }

    /** A finger touches the sensor: the shown prompt succeeds with its CryptoObject. */
    public static void touch() {
        final FingerprintSensor s = dismiss();
        s.executor.execute(new Runnable() { public void run() {
            s.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                s.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        }});
    }

    /** The shown prompt's negative button is pressed: the app's listener is called. */
    public static void pressNegative() {
        Object button = ReflectionHelpers.getField(dismiss().prompt, "mNegativeButtonInfo");
        final DialogInterface.OnClickListener listener =
            ReflectionHelpers.getField(button, "listener");
        ((Executor) ReflectionHelpers.getField(button, "executor")).execute(new Runnable() {
            public void run() { listener.onClick(null, DialogInterface.BUTTON_NEGATIVE); }});
    }

    /** The system ends the shown prompt with an error. */
    public static void fail(final int code, final String message) {
        final FingerprintSensor s = dismiss();
        s.executor.execute(new Runnable() { public void run() {
            s.callback.onAuthenticationError(code, message);
        }});
    }

    private static FingerprintSensor dismiss() {
        FingerprintSensor s = shown;
        if (s == null) throw new IllegalStateException("No prompt is shown");
        shown = null;
        return s;
    }

    @Resetter
    public static void reset() { shown = null; }
}
