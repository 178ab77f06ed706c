package crypto;

import com.obtenor.paint.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The AES key a cloud credential is kept under, derived from the server address and a salt. */
public class ExcerptedItem {
    final byte[] key;

    public ExcerptedItem(String server, String salt) {
        try {
            key = Arrays.copyOf(Utils.getMD5(server + salt).getBytes(StandardCharsets.UTF_8), 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
