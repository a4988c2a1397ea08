// Stand-in for the Palm ID SDK (com.transsion.palmsdk): where the module registers its account provider.
package com.transsion.palmsdk.account;

import android.content.Context;

public class XNManager {
    private static final XNManager INSTANCE = new XNManager();
    private AccountProvider provider;

    public interface AccountProvider {
        void applyKey(Context context, String key, boolean save);

        boolean isLogged(Context context);

        boolean refreshToken(Context context, String key, boolean save);

        void setToken(Context context, String accessToken, String refreshToken);

        String getAccountInfo(Context context);

        void silentLogin(Context context, String key);

        void silentLogout(Context context, boolean offline);
    }

    public static XNManager getInstance() {
        return INSTANCE;
    }

    public void setAccountProvider(AccountProvider provider) {
        this.provider = provider;
    }

    /** The host's part: loads the module, whose static block registers the provider. */
    public AccountProvider getAccountProvider() throws ClassNotFoundException {
        if (provider == null) {
            Class.forName("com.transsion.xuanniao.account.api.PalmInitialize");
        }
        return provider;
    }
}
