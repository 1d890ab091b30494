/*
 * Stores and checks an app passcode in one private SharedPreferences file. setPasscode derives a
 * PBKDF2 hash from a random salt and saves both, Base64-encoded and wrapped by VaultCipher.
 * verifyPasscode unwraps them, re-hashes the attempt and compares the results. Failed attempts are
 * counted in the same file, and every fifth failure records a lockout deadline that
 * getRemainingLockoutMillis reports. verifyPasscode itself never refuses an attempt during a
 * lockout, so callers must check the remaining time first. Biometric and auto-lock settings live
 * alongside the hash, and clearPasscode removes everything except the auto-lock value.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasscodeManager {

    public static final int MIN_PASSCODE_LENGTH = 4;
    /**
     * Names the preference file; every key below lives in this one private file.
     */
    public static final String PREFS_NAME = "dadras_passcode";
    public static final String KEY_HASH = "hash";
    public static final String KEY_SALT = "salt";
    public static final String KEY_BIOMETRIC = "biometric";
    public static final String KEY_AUTO_LOCK_MINUTES = "auto_lock_minutes";
    /**
     * Holds the running count of failures. It is reset only by a correct passcode, setPasscode or
     * clearPasscode, so it keeps growing across lockouts.
     */
    public static final String KEY_FAILED_ATTEMPTS = "failures";
    /**
     * Holds the wall-clock time, in epoch milliseconds, until which input is blocked; an absent or
     * past value means no block.
     */
    public static final String KEY_BLOCKED_UNTIL = "blocked_until";
    /**
     * Verification reuses this constant rather than a stored count, so changing it makes every
     * existing hash stop matching.
     */
    public static final int PBKDF2_ITERATIONS = 20_000;

    public static final int[] AUTO_LOCK_OPTIONS = {1, 5, 60, 300};
    public static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * Sets the first lockout at 30 seconds, doubling each round: 30 s, 60 s, 120 s, and so on, up
     * to 30 000 << 5 = 960 000 ms.
     */
    public static final long BASE_LOCKOUT_MILLIS = 30_000L;
    public static final int MAX_LOCKOUT_EXPONENT = 5;

    public static boolean hasPasscode(Context context) {
        // Only the presence of the hash key decides this, even if its stored value can no longer
        // be decrypted.
        return prefs(context).contains(KEY_HASH);
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getAutoLockMinutes(Context context) {
        // Returns 5 when the value has never been set.
        return prefs(context).getInt(KEY_AUTO_LOCK_MINUTES, 5);
    }

    public static boolean isBiometricEnabled(Context context) {
        // All three must hold: a passcode exists, the flag is on, and the device can authenticate
        // now. So if biometrics become unavailable, this returns false while the stored flag stays
        // unchanged.
        return hasPasscode(context)
                && prefs(context).getBoolean(KEY_BIOMETRIC, false)
                && isBiometricAvailable(context);
    }

    public static boolean isBiometricAvailable(Context context) {
        // API 30 and later ask for weak-or-stronger biometrics explicitly, and API 29 uses the
        // older no-argument check. Earlier releases lack BiometricManager, so they get false.
        if (Build.VERSION.SDK_INT >= 30) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            return manager != null && manager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            return manager != null
                    && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        return false;
    }

    public static long getRemainingLockoutMillis(Context context) {
        long blockedUntil = prefs(context).getLong(KEY_BLOCKED_UNTIL, 0L);
        // The result is clamped at zero: a deadline 30 000 ms ahead gives 30 000, while a past or
        // absent deadline gives 0. It follows the system clock, so changing the clock shifts the
        // result.
        return Math.max(0L, blockedUntil - System.currentTimeMillis());
    }

    /**
     * Returns false without counting a failure when the salt or hash is missing or cannot be
     * decrypted. Otherwise it compares the hashes and then either resets or advances the failure
     * state.
     */
    public static boolean verifyPasscode(Context context, String passcode) {
        SharedPreferences p = prefs(context);
        String rawSalt = p.getString(KEY_SALT, null);
        String rawHash = p.getString(KEY_HASH, null);
        // decrypt returns unprefixed values unchanged and returns null on a decryption error, so
        // both legacy plain values and encrypted values load here.
        String saltStr = VaultCipher.decrypt(rawSalt);
        String hashStr = VaultCipher.decrypt(rawHash);
        if (saltStr == null || hashStr == null) return false;
        // Values stored in plain text are re-saved encrypted.
        if (!VaultCipher.isEncrypted(rawSalt) || !VaultCipher.isEncrypted(rawHash)) {
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so the next read already sees the encrypted form.
            p.edit()
                    .putString(KEY_SALT, VaultCipher.encrypt(saltStr))
                    .putString(KEY_HASH, VaultCipher.encrypt(hashStr))
                    .apply();
        }
        byte[] salt = Base64.decode(saltStr, Base64.NO_WRAP);
        byte[] expected = Base64.decode(hashStr, Base64.NO_WRAP);
        byte[] actual = hashPasscode(passcode, salt);
        // MessageDigest.isEqual does not stop at the first differing byte, and arrays of different
        // lengths compare as unequal.
        boolean matches = MessageDigest.isEqual(actual, expected);
        if (matches) {
            // Success clears both the counter and any deadline in a single edit.
            p.edit().remove(KEY_FAILED_ATTEMPTS).remove(KEY_BLOCKED_UNTIL).apply();
        } else {
            int failures = p.getInt(KEY_FAILED_ATTEMPTS, 0) + 1;
            SharedPreferences.Editor editor = p.edit().putInt(KEY_FAILED_ATTEMPTS, failures);
            // Every fifth failure blocks input, doubling the block time each round up to a cap.
            if (failures % MAX_FAILED_ATTEMPTS == 0) {
                // The exponent is the round number minus one, capped at 5: 5 failures give
                // exponent 0 (30 s), 10 give 1 (60 s), 15 give 2 (120 s), and 30 or more give 5
                // (960 s).
                int exponent = Math.min(MAX_LOCKOUT_EXPONENT, failures / MAX_FAILED_ATTEMPTS - 1);
                long lockoutMillis = BASE_LOCKOUT_MILLIS << exponent;
                editor.putLong(KEY_BLOCKED_UNTIL, System.currentTimeMillis() + lockoutMillis);
            }
            // The counter and the deadline are written through the same editor, so they are
            // committed together.
            editor.apply();
        }
        return matches;
    }

    public static void clearPasscode(Context context) {
        // The auto-lock minutes are left in place, so that setting survives a passcode reset.
        prefs(context).edit()
                .remove(KEY_HASH)
                .remove(KEY_SALT)
                .remove(KEY_BIOMETRIC)
                .remove(KEY_FAILED_ATTEMPTS)
                .remove(KEY_BLOCKED_UNTIL)
                .apply();
    }

    public static byte[] hashPasscode(String passcode, byte[] salt) {
        try {
            // Requests a 256-bit, that is 32-byte, derived key.
            PBEKeySpec spec = new PBEKeySpec(
                    passcode.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
            // PBKDF2WithHmacSHA256 is used from API 26 onward; earlier releases use the HMAC-SHA1
            // variant.
            String algo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? "PBKDF2WithHmacSHA256"
                    : "PBKDF2WithHmacSHA1";
            return SecretKeyFactory.getInstance(algo).generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Any provider failure becomes an unchecked exception, which propagates out of both
            // setPasscode and verifyPasscode.
            throw new IllegalStateException("PBKDF2 unavailable", e);
        }
    }

    public static void setPasscode(Context context, String passcode) {
        // Each call draws a new 16-byte salt, so the same passcode is stored with a different hash
        // every time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Setting a passcode also clears the failure count and any lockout, but the biometric flag
        // is left as it was.
        prefs(context).edit()
                .putString(KEY_SALT, VaultCipher.encrypt(Base64.encodeToString(salt, Base64.NO_WRAP)))
                .putString(KEY_HASH, VaultCipher.encrypt(
                        Base64.encodeToString(hashPasscode(passcode, salt), Base64.NO_WRAP)))
                .remove(KEY_FAILED_ATTEMPTS)
                .remove(KEY_BLOCKED_UNTIL)
                .apply();
    }

    public static void setAutoLockMinutes(Context context, int minutes) {
        // The value is stored as given, with no check against a range or the option list.
        prefs(context).edit().putInt(KEY_AUTO_LOCK_MINUTES, minutes).apply();
    }

    public static void setBiometricEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BIOMETRIC, enabled).apply();
    }
}
