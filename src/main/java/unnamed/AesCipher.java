/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as unwrapped Base64. create derives a fixed key from two strings. Each call builds a fresh
 * Cipher, so one instance can serve both directions.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-128/CBC with the text as Base64: the format of the saved usage time. */
public class AesCipher {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private AesCipher(byte[] key, byte[] iv) {
        this.key = new SecretKeySpec(key, "AES");
        // The IV must be 16 bytes; any other length makes cipher() fail with a
        // GeneralSecurityException when init runs.
        this.iv = new IvParameterSpec(iv);
    }

    public static AesCipher create(String secret, String salt, byte[] iv) {
        // The UTF-8 bytes of secret followed by salt are cut or zero-padded to 16 bytes, so only
        // the first 16 count; e.g. a 20-byte concatenation loses its last 4 bytes.
        return new AesCipher(Arrays.copyOf((secret + salt).getBytes(StandardCharsets.UTF_8), 16), iv);
    }

    public String encrypt(String text) throws GeneralSecurityException {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String text) throws GeneralSecurityException {
        // A wrong key or damaged ciphertext usually ends in a padding failure, which is a
        // GeneralSecurityException. Malformed Base64 throws IllegalArgumentException instead.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
