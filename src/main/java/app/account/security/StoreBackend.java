/*
 * Supplies an ICryptoManager for a given context; AndroidStoreBackend implements it.
 */
package app.account.security;

import android.content.Context;

import hyperion.hap.ICryptoManager;

public interface StoreBackend {
    ICryptoManager getCryptoManager(Context context);
}
