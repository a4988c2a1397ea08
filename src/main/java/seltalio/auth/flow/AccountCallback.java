/*
 * Handles an account API response by saving the returned AccountRes to the shared secure account
 * store, ignoring retry requests.
 */
package seltalio.auth.flow;

import app.account.http.ApiCallback;

import android.content.Context;

import app.account.security.SecureAccountStore;

import com.transsion.xuanniao.account.model.data.AccountRes;

public class AccountCallback extends ApiCallback {
    public AccountCallback(AuthManager instance, Context context, String refreshToken, Class resClass) {
        super(context, null, resClass);
    }

    @Override
    public void retry() {

    }

    @Override
    public void onSuccess(int code, Object data, String message) {
        // The cast fails with ClassCastException unless data is an AccountRes or null.
        AccountRes accountRes = (AccountRes) data;
        // A null response leaves the stored account unchanged.
        if (accountRes != null) {
            SecureAccountStore.Holder.instance.saveAccount(accountRes);
        }
    }
}
