// Stand-in for the HAP key store (hyperion.hap): makes EC key pairs and keeps them in the app's private storage.
package hyperion.hap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class CryptoManagerLite implements ICryptoManager {
    public static final Companion Companion = new Companion();
    private final SharedPreferences prefs;

    public static class Companion {
        public CryptoManagerLite getInstance(Context context) {
            return new CryptoManagerLite(context);
        }
    }

    private CryptoManagerLite(Context context) {
        prefs = context.getSharedPreferences("hap_keys", Context.MODE_PRIVATE);
    }

    @Override
    public void generateKey(String alias, int type) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair pair = generator.generateKeyPair();
            prefs.edit()
                    .putString(alias + ".public", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP))
                    .putString(alias + ".private", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
                    .commit();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] exportKey(String alias) {
        String key = prefs.getString(alias + ".public", null);
        return key == null ? null : Base64.decode(key, Base64.NO_WRAP);
    }
}
