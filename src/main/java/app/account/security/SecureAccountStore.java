/*
 * Persists the account session, a token config and a fingerprint as strings in StoreManagerLite
 * under "account", "config" and "fingerprint", with Gson turning objects to JSON and back. It also
 * obtains or creates a key under "signatureAlias" through CryptoManagerLite, then hashes or
 * Base64-exports it. A lazily built AES/CBC key and IV are kept in cryptoParams. Every storage and
 * key operation needs backend, which is set only when the static context is non-null at
 * construction. Without it, reads return null, "" or false, and writes do nothing.
 */
package app.account.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.transsion.palmsdk.PalmID;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.Config;

import hyperion.hap.CryptoManagerLite;
import hyperion.hap.ICryptoManager;
import hyperion.hap.StoreManagerLite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class SecureAccountStore {

    /**
     * The nested holder creates the shared instance the first time Holder.instance is read. If the
     * context is null at that moment, that instance keeps a null backend, since nothing in this
     * class assigns it again.
     */
    public static class Holder {
        public static SecureAccountStore instance = new SecureAccountStore();
    }


    public StoreBackend backend;
    public AppConfig cryptoParams;
    public boolean ready = false;

    public SecureAccountStore() {
        Context context = PalmID.getContext();
        if (context != null) {
            //初始化存储后端
            backend = new AndroidStoreBackend(context);
            ready = true;
        }
    }

    /**
     * Built once and cached, so every later call returns the same key and IV. If AES is
     * unavailable the exception is printed and the key bytes stay null inside the AppConfig.
     */
    public AppConfig getOrCreateCryptoParams() {
        if (cryptoParams == null) {
            // 16 bytes is the AES block size, which is the IV length CBC mode needs.
            byte[] ivBytes = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ivBytes);
            String transform = "AES/CBC/PKCS5Padding";
            byte[] encoded = null;
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                SecretKey secretKey = keyGenerator.generateKey();
                encoded = secretKey.getEncoded();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            cryptoParams = new AppConfig(transform,encoded,ivBytes);

        }
        return cryptoParams;
    }

    // ---------------- 帐户存储（Account session） ----------------
    public void saveAccount(AccountRes account) {
        // A null account is ignored and leaves any previously stored account in place.
        if (account == null) {
            return;
        }
        if (backend != null) {
            String json = new Gson().toJson(account);
            // backend must be an AndroidStoreBackend for this cast; only its context is used,
            // through the application context.
            Context context = ((AndroidStoreBackend) backend).context;
            StoreManagerLite.Companion.getInstance(context.getApplicationContext()).saveString("account", json);

        }
    }

    public AccountRes loadAccount() {
        if (backend != null) {
            Context context = ((AndroidStoreBackend) backend).context;
            final String data = StoreManagerLite.Companion.getInstance(context.getApplicationContext()).loadString("account");
            // A missing or empty stored string gives null rather than an empty AccountRes.
            if (!TextUtils.isEmpty(data)) {
                return new Gson().fromJson(data, AccountRes.class);
            }
        }
        return null;
    }

    public void saveTokens(String token, String refreshToken) {
        // Read-modify-write keeps the stored isKeyUploaded flag while the tokens are replaced.
        // Without a backend the new Config is built but never saved.
        Config config = loadConfig();
        if (config == null) {
            config = new Config();
        }

        config.token = token;
        config.refreshToken = refreshToken;

        if (backend != null) {

            String json = new Gson().toJson(config);
            Context context = ((AndroidStoreBackend) backend).context;
            StoreManagerLite.Companion.getInstance(context.getApplicationContext()).saveString("config", json);

        }
    }

    public String getToken() {
        Config config = loadConfig();
        // "" is returned only when no config exists; a stored config without a token gives null.
        return config != null ? config.token : "";
    }

    public String getRefreshToken() {
        Config config = loadConfig();
        return config != null ? config.refreshToken : "";
    }


    public void setKeyUploaded(boolean isUploaded) {
        // This is the same merge as saveTokens, so the stored tokens survive a change of the flag.
        Config config = loadConfig();
        if (config == null) {
            config = new Config();
        }
        config.isKeyUploaded = isUploaded;
        if (backend != null) {

            String json = new Gson().toJson(config);
            Context context = ((AndroidStoreBackend) backend).context;
            StoreManagerLite.Companion.getInstance(context.getApplicationContext()).saveString("config", json);

        }
    }

    public Config loadConfig() {
        if (backend != null) {
            Context context = ((AndroidStoreBackend) backend).context;
            final String data = StoreManagerLite.Companion.getInstance(context.getApplicationContext()).loadString("config");
            if (!TextUtils.isEmpty(data)) {
                return new Gson().fromJson(data, Config.class);
            }
        }
        return null;
    }

    public void saveFingerprint(String fingerprint) {
        if (backend != null) {

            Context context = ((AndroidStoreBackend) backend).context;
            StoreManagerLite.Companion.getInstance(context.getApplicationContext()).saveString("fingerprint", fingerprint);

        }
    }

    public String loadFingerprint() {
        if (backend != null) {
            Context context = ((AndroidStoreBackend) backend).context;
            // A missing key returns whatever loadString yields, with no "" default applied here.
            return StoreManagerLite.Companion.getInstance(context.getApplicationContext()).loadString("fingerprint");
        }
        return "";
    }


    public boolean isKeyUploaded() {
        Config config = loadConfig();
        // False both when no config is stored and when the flag was never set.
        return config != null && config.isKeyUploaded;
    }


    public String getSignatureHash(Context context) {
        if (backend != null) {
            AndroidStoreBackend storeBackend = (AndroidStoreBackend) backend;
            byte[] publicKey = storeBackend.getCryptoManager(context).exportKey("signatureAlias");
            // When the alias has no key yet, one is generated and exported again. If export still
            // yields null, the method returns "".
            if (publicKey == null) {
                CryptoManagerLite.Companion.getInstance(context.getApplicationContext()).generateKey("signatureAlias", 1061);
                publicKey = storeBackend.getCryptoManager(context).exportKey("signatureAlias");
            }
            if (publicKey == null) {
                return "";
            }
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(publicKey);
                byte[] bytes = sha256.digest();
                StringBuffer stringBuffer = new StringBuffer();
                String temp = null;
                for (int i = 0; i < bytes.length; i++) {
                    // Masking with 0xFF stops sign extension, so byte -1 becomes "ff". The check
                    // below pads one-digit values, so byte 10 becomes "0a".
                    temp = Integer.toHexString(bytes[i] & 0xFF);
                    if (temp.length() == 1) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append(temp);
                }
                // The 32-byte SHA-256 digest becomes 64 lowercase hex characters.
                return stringBuffer.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    public String getSignaturePublicKey(Context context) {
        if (backend != null) {
            // The key is exported through CryptoManagerLite directly instead of through
            // backend.getCryptoManager, and is generated under the same alias if absent.
            byte[] publicKey = CryptoManagerLite.Companion.getInstance(context.getApplicationContext()).exportKey("signatureAlias");
            String enPublic;
            if (publicKey == null) {
                ICryptoManager instance = CryptoManagerLite.Companion.getInstance(context.getApplicationContext());
                instance.generateKey("signatureAlias", 1061);
                ICryptoManager cryptoManager = CryptoManagerLite.Companion.getInstance(context.getApplicationContext());
                publicKey = cryptoManager.exportKey("signatureAlias");
            }
            // NO_WRAP yields one line without line breaks; a key that still cannot be exported
            // gives "".
            enPublic = publicKey != null ? Base64.encodeToString(publicKey,Base64.NO_WRAP):"";
            return enPublic;
        }
        // Null here means no backend, as opposed to "" for a missing key.
        return null;
    }

}
