package com.renlera.powersafe;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Fingerprint/face unlock via the AndroidKeyStore: a secret is encrypted with a key
 *  that the keystore only lets be used after a successful biometric prompt. */
public final class Biometric {

    private static final String ALIAS = "powersafe-unlock";
    /**
     * GCM nonce length in bytes. A sealed blob is this many IV bytes followed by the ciphertext
     * and tag, so anything this long or shorter cannot hold a real blob.
     */
    private static final int IV = 12;

    /** 0 = can authenticate; anything else, biometrics can't be used right now. */
    public static int available(Context ctx) {
        BiometricManager bm = ctx.getSystemService(BiometricManager.class);
        if (bm == null) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        // On API 30+ only strong biometrics are checked, matching what the key and prompt require.
        // Older levels only have the no-argument check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            : bm.canAuthenticate();
    }

    /** Seal {@code fileKey}: generate a fresh keystore key (strong biometric required)
     *  and encrypt the given key with it. Replaces any earlier biometric key. The
     *  result (iv||ciphertext), a cancel or an error is reported through onResult. */
    public static void seal(View anchor, final byte[] fileKey, final long id) {
        anchor.post(new Runnable() { public void run() {
            try {
                // The alias is reused, so the earlier key is removed first. Blobs sealed under it
                // can no longer be opened.
                keyStore().deleteEntry(ALIAS);
                // Biometric-only: the key can't be unlocked with the PIN/pattern.
                KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true);
                // A timeout of 0 means every cipher operation needs its own strong-biometric
                // authentication.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                }
                KeyGenerator kg = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                kg.init(b.build());
                SecretKey key = kg.generateKey();
                final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // The keystore picks the IV during init, before the prompt. The prompt then
                // authorizes this one Cipher instance.
                c.init(Cipher.ENCRYPT_MODE, key);
                prompt(anchor.getContext(), c, "Turn on fingerprint unlock",
                    "Confirm it's you", "Cancel", new Done() { public byte[] run(Cipher cc)
                        throws Exception {
                        byte[] ct = cc.doFinal(fileKey);
                        // The caller's array is wiped once encrypted. On cancel or error it is
                        // left untouched.
                        Arrays.fill(fileKey, (byte) 0);
                        byte[] iv = cc.getIV();
                        // Layout is iv||ct. With the 128-bit tag a 32-byte key gives 12 + 48 = 60
                        // bytes.
                        byte[] out = new byte[iv.length + ct.length];
                        System.arraycopy(iv, 0, out, 0, iv.length);
                        System.arraycopy(ct, 0, out, iv.length, ct.length);
                        return out;
                    }}, id);
            } catch (Exception e) {
                onResult(id, 2, null, e.toString());
            }
        }});
    }

    /** Unseal {@code sealed} (iv||ciphertext) after a biometric prompt. A missing key,
     *  or one the keystore has permanently invalidated (new biometric enrolled),
     *  reports code 3 so the caller can drop it and re-enable. */
    public static void open(View anchor, final byte[] sealed, final long id) {
        anchor.post(new Runnable() { public void run() {
            try {
                KeyStore ks = keyStore();
                SecretKey key = (SecretKey) ks.getKey(ALIAS, null);
                // A missing key or a blob with no room past the IV is reported as code 3, not as
                // an error.
                if (key == null || sealed.length <= IV) {
                    onResult(id, 3, null, "no key"); return;
                }
                final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                try {
                    // This must match seal: the first IV bytes are the nonce and the tag is 128
                    // bits.
                    c.init(Cipher.DECRYPT_MODE, key,
                        new GCMParameterSpec(128, sealed, 0, IV));
                } catch (KeyPermanentlyInvalidatedException e) {
                    onResult(id, 3, null, "invalidated"); return;
                }
                prompt(anchor.getContext(), c, "Unlock PowerSafe", null,
                    "Use master password", new Done() { public byte[] run(Cipher cc)
                        throws Exception {
                        // GCM checks the tag in doFinal. A wrong or altered blob throws and is
                        // reported as code 2.
                        return cc.doFinal(sealed, IV, sealed.length - IV);
                    }}, id);
            } catch (Exception e) {
                onResult(id, 2, null, e.toString());
            }
        }});
    }

    public static void forget() {
        try { keyStore().deleteEntry(ALIAS); } catch (Exception e) { }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before entries can be
        // read or deleted.
        ks.load(null);
        return ks;
    }

    private interface Done { byte[] run(Cipher c) throws Exception; }

    /** AndroidKeyStore keys are auth-bound, so the prompt authorizes a specific Cipher
     *  (CryptoObject); {@code done} runs the operation on the authorized instance. */
    private static void prompt(Context context, final Cipher c, String title, String sub,
                               String cancel, final Done done, final long id) {
        // The button and auth callbacks run on the main thread.
        Executor exec = context.getMainExecutor();
        BiometricPrompt.Builder pb = new BiometricPrompt.Builder(context)
            .setTitle(title)
            .setConfirmationRequired(false)
            .setNegativeButton(cancel, exec, new DialogInterface.OnClickListener() {
                // The negative button counts as a cancel (code 1), including "Use master password"
                // on open.
                public void onClick(DialogInterface d, int w) { onResult(id, 1, null, null); }
            });
        if (sub != null) pb.setSubtitle(sub);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pb.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_STRONG);
        BiometricPrompt bp = pb.build();
        bp.authenticate(new BiometricPrompt.CryptoObject(c), new CancellationSignal(), exec,
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult r) {
                    try {
                        // Only the Cipher handed back by the result is authorized for use.
                        byte[] out = done.run(r.getCryptoObject().getCipher());
                        onResult(id, 0, out, null);
                        // The result is wiped as soon as onResult returns, so the receiver must
                        // copy it during the call.
                        Arrays.fill(out, (byte) 0);
                    } catch (Exception e) {
                        onResult(id, 2, null, e.toString());
                    }
                }
                @Override public void onAuthenticationError(int code, CharSequence msg) {
                    // Cancels by the user or the system map to code 1. All other errors map to
                    // code 2.
                    if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                            || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        onResult(id, 1, null, null);
                    } else {
                        onResult(id, 2, null, msg == null ? "error " + code : msg.toString());
                    }
                }
        });
    }

    /**
     * Codes are 0 for success with secret set, 1 for cancelled, 2 for error with detail, and 3
     * when the key is gone or invalidated.
     */
    static native void onResult(long id, int code, byte[] secret, String detail);
}
