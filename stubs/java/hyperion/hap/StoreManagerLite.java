// Stand-in for the HAP secure store (hyperion.hap): strings kept in the app's private storage.
package hyperion.hap;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreManagerLite {
    public static final Companion Companion = new Companion();
    private final SharedPreferences prefs;

    public static class Companion {
        public StoreManagerLite getInstance(Context context) {
            return new StoreManagerLite(context);
        }
    }

    private StoreManagerLite(Context context) {
        prefs = context.getSharedPreferences("hap_store", Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String loadString(String key) {
        return prefs.getString(key, null);
    }
}
