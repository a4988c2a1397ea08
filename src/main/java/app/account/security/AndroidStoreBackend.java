/*
 * Store backend that returns the library's crypto manager for the application context.
 */
package app.account.security;

import android.content.Context;

import hyperion.hap.CryptoManagerLite;
import hyperion.hap.ICryptoManager;

public class AndroidStoreBackend implements StoreBackend {
    public final Context context;

    public AndroidStoreBackend(Context context) {
        this.context = context;
    }

    @Override
    public ICryptoManager getCryptoManager(Context context) {
        // The argument's application context is passed on; the stored field isn't used here.
        return CryptoManagerLite.Companion.getInstance(context.getApplicationContext());
    }
}
