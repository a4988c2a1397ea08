/*
 * Static helpers for the account code. They build server addresses from system properties and read
 * a hidden platform property by reflection. They also check the device and storage, delete files
 * recursively, decode a Base64 image and clear the local session. None of them keeps state of its
 * own: clearSession writes through the secure store singleton and the account preferences.
 */
package app.account.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import app.account.prefs.AccountPrefs;
import app.account.security.SecureAccountStore;

import com.transsion.xuanniao.account.R;

import hyperion.hap.StoreManagerLite;

import java.io.File;

import tech.palm.lib.net.BaseModeApp;

public class ApiUrls {
    /**
     * The account server's address is a setting: the system property {@code palmid.server}, or in test mode
     * ({@code BaseModeApp.MODE == 2}) {@code palmid.server.test} where it is set.
     */
    public static String url(String path) {
        // Without the property the server is empty, so the result is just the path.
        String server = System.getProperty("palmid.server", "");
        if (BaseModeApp.MODE == 2) {
            // The test property falls back to the normal server, so test mode changes nothing
            // while it is unset.
            server = System.getProperty("palmid.server.test", server);
        }
        return server + path;
    }

    public static String getLanguage(Context context) {
        return context.getString(R.string.xn_language);
    }

    /** A system property, e.g. {@code debug.palmsdk.test_mode}. */
    public static boolean getBooleanProperty(Context context, String key, boolean defaultValue) {
        try {
            @SuppressLint("PrivateApi")
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // SystemProperties isn't public API, so it is reached by reflection; the static
            // getBoolean is invoked with a null receiver.
            return (Boolean) properties.getMethod("getBoolean", String.class, boolean.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or method, yields defaultValue
            // instead of throwing.
            return defaultValue;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null;
    }

    /**
     * Deletes depth first: the children go before their directory, because a non-empty directory
     * can't be deleted. For a plain file listFiles returns null, so only the file itself is
     * deleted.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The captcha image. */
    public static Bitmap decodeBase64(String base64) {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException; bytes that aren't
        // an image give a null Bitmap.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The local sign-out: tokens, account and the signed-in flag go. */
    public static void clearSession(Context context) {
        SecureAccountStore store = SecureAccountStore.Holder.instance;
        store.saveTokens(null, null);
        // The stored account is cleared only when the store has a backend; the tokens and the flag
        // are cleared in either case.
        if (store.backend != null) {
            StoreManagerLite.Companion.getInstance(context.getApplicationContext()).saveString("account", null);
        }
        AccountPrefs prefs = AccountPrefs.getInstance(context);
        prefs.setLoggedIn(false);
        prefs.apply();
    }
}
