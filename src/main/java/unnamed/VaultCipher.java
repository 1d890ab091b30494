/*
 * Encrypts short strings with an AES-256-GCM key held in the Android Keystore under a fixed alias,
 * creating the key on first use. An encrypted value is the "v1:" prefix followed by Base64 of the
 * 12-byte IV, then the ciphertext with its 128-bit tag. decrypt passes values without that prefix
 * through unchanged. Errors are swallowed: encrypt returns its input as is, and decrypt returns
 * null.
 */
package unnamed;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class VaultCipher {
    public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    public static final String KEY_ALIAS = "dadras_vault_v1";
    /**
     * isEncrypted relies only on this prefix, so any stored string that happens to start with it
     * is treated as ciphertext.
     */
    public static final String PREFIX = "v1:";
    /**
     * decrypt splits the buffer at this offset, so it must equal the length of the IV that the
     * cipher generates in encrypt.
     */
    public static final int IV_LENGTH = 12;
    public static final int TAG_LENGTH_BITS = 128;

    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the keystore cipher generates a random one, which is read back
            // with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext and tag; for example, 5 UTF-8 bytes
            // give 12 + 5 + 16 = 33 bytes before Base64.
            ByteBuffer buf = ByteBuffer.allocate(iv.length + ct.length);
            buf.put(iv).put(ct);
            return PREFIX + Base64.encodeToString(buf.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            // On any error the plaintext comes back without the prefix, so it is stored as plain
            // text, and isEncrypted later reports false for it.
            return plain;
        }
    }

    public static String decrypt(String stored) {
        if (stored == null) return null;
        // Unprefixed values are treated as plain text and returned as is.
        if (!isEncrypted(stored)) return stored;
        try {
            // Bad Base64, input shorter than the IV, a different key or altered data all throw,
            // and the catch turns every such case into null.
            byte[] all = Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                    new GCMParameterSpec(TAG_LENGTH_BITS, all, 0, IV_LENGTH));
            // GCM verifies the tag inside doFinal, so any modified byte fails here rather than
            // producing garbage.
            byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isEncrypted(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }

    public static SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The AndroidKeyStore must be loaded with null before any entry can be looked up.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        // An existing key is reused; a missing alias yields null and falls through to creating a
        // new key.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);

        // Prefer a StrongBox-backed key, falling back when the device has none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                builder.setIsStrongBoxBacked(true);
                keyGen.init(builder.build());
                return keyGen.generateKey();
            } catch (Exception ignored) {
                // The same builder is reused after the failed attempt, so the flag must be reset
                // before the second init.
                builder.setIsStrongBoxBacked(false);
            }
        }
        // This point is reached below API 28, or after the StrongBox attempt threw.
        keyGen.init(builder.build());
        return keyGen.generateKey();
    }
}
