/*
 * Holds a cipher transformation, an AES key and an IV, and runs one encrypt or decrypt pass with
 * them.
 */
package app.account.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The symmetric key and IV that encrypt a request's body and its answer. */
public class AppConfig {
    public final String transform;
    public final byte[] key;
    public final byte[] iv;

    public AppConfig(String transform, byte[] key, byte[] iv) {
        this.transform = transform;
        this.key = key;
        this.iv = iv;
    }

    public byte[] doFinal(int mode, byte[] input) throws GeneralSecurityException {
        // A new Cipher is created on every call, so no cipher state is shared between calls. mode
        // is Cipher.ENCRYPT_MODE or DECRYPT_MODE; ApiCallback passes DECRYPT_MODE.
        Cipher cipher = Cipher.getInstance(transform);
        // The key is always treated as AES; a key or IV of the wrong length makes init throw.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }
}
