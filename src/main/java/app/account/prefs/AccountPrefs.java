/*
 * Typed accessors over the preference store named "AccountPrefs", using the prefs and editor that
 * PrefsBase provides. Readers supply a default for keys never written. Setters call edit() first,
 * so the editor is ready before the put.
 */
package app.account.prefs;

import android.content.Context;

import com.transsion.xuanniao.account.R;

public class AccountPrefs extends PrefsBase {

    /**
     * The context is kept to resolve the resource defaults for the version getters.
     */
    public Context context;

    public AccountPrefs(Context context, String prefsName) {
        super(context, prefsName);
        this.context = context;
    }

    /**
     * Despite the name, each call builds a new object bound to the same preference name, so
     * instances share stored values but not editor state.
     */
    public static AccountPrefs getInstance(Context context) {
        return new AccountPrefs(context, "AccountPrefs");
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("is_logged_in", false);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        edit();
        editor.putBoolean("is_logged_in", isLoggedIn);
    }

    public String getPrivacyVersion () {
        // A store that never saved a version reports the bundled resource string; the user
        // agreement getter below follows the same rule.
        return prefs.getString("privacy_version", context.getString(R.string.xn_privacy_version));
    }

    public String getUserAgreementVersion () {
        return prefs.getString("user_agreement_version", context.getString(R.string.xn_user_agreement_version));
    }

    public String getCloudConfig () {
        // Returns an empty string when no cloud config was saved.
        return prefs.getString("key_cloud_config", "");
    }

    public void setLoginTimeOut(boolean isTimeOut) {
        edit();
        editor.putBoolean("is_login_time_out", isTimeOut);
    }

    public void  setKeyStoreInit(boolean isInit){
        edit();
        editor.putBoolean("key_store_init",isInit);
    }

    public boolean isKeyStoreInit(){
        return prefs.getBoolean("key_store_init",false);
    }
}
