/*
 * Keeps one string of app state encrypted with AES-GCM, saved as state in the secure preferences
 * file. The key is held in the Android Keystore. save encrypts and then commits, and load reads
 * and then decrypts. Both depend on key(), which creates the key on first use and reuses it
 * afterwards.
 */
package mm.futurecode.slotrecovery;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
    static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded with null before it can be queried.
        store.load(null);
        if (!store.containsAlias("recovery-data-v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("recovery-data-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            // The key material stays in the keystore; only a reference to it is returned below.
            generator.generateKey();
        }
        return (SecretKey) store.getKey("recovery-data-v1", null);
    }

    // Stored as "base64(iv).base64(ciphertext)".
    static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one on every call; that is why the IV is
        // stored alongside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
                Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    static String decrypt(String value) throws Exception {
        // Base64 output never contains a dot, so the split yields exactly the IV part and the
        // ciphertext part.
        String[] parts = value.split("\\.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is expected. An altered value or a different key makes doFinal throw
        // instead of returning wrong text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    static void save(Context context, String value) throws Exception {
        String encrypted = encrypt(value);
        // commit writes synchronously and reports failure, which is turned into an exception here.
        if (!context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit()
                .putString("state", encrypted).commit()) {
            throw new IOException("Storage failed");
        }
    }

    static String load(Context context) throws Exception {
        String encrypted = context.getSharedPreferences("secure", Context.MODE_PRIVATE)
                .getString("state", null);
        // A missing value loads as an empty string rather than as an error.
        return encrypted == null ? "" : decrypt(encrypted);
    }

}
