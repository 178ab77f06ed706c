/*
 * Encrypts UTF-8 text with the key held by an ExcerptedItem and returns it as Base64, and decrypts
 * by reversing those steps; one shared object is kept in instance.
 */
package crypto;

import com.obtenor.paint.utils.AES_ECB_Cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encrypts cloud credentials (AES, Base64 text); an unreadable value decrypts to "". */
public class CloudCrypto {
    public static final CloudCrypto instance = new CloudCrypto();

    public String encrypt(String text, ExcerptedItem item) {
        try {
            // Any exception, including one from a null text or item, makes encrypt return an empty
            // string, so a failure shows only as an empty result.
            return Base64.getEncoder().encodeToString(AES_ECB_Cipher.INSTANCE.encrypt(item.key, text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    public String decrypt(String text, ExcerptedItem item) {
        try {
            return new String(AES_ECB_Cipher.INSTANCE.decrypt(item.key, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
