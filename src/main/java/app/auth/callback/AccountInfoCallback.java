/*
 * Handles an account-info response: a non-null AccountRes is saved to the shared
 * SecureAccountStore and then shown on the activity, but only while its presenter still has a view
 * attached.
 */
package app.auth.callback;

import android.content.Context;

import com.transsion.xuanniao.account.auth.view.PalmPrevActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;

import app.account.http.ApiCallback;
import app.account.security.SecureAccountStore;

public class AccountInfoCallback extends ApiCallback {
    public final PalmPrevActivity activity;

    public AccountInfoCallback(PalmPrevActivity activity, Context callContext, String url, Class valueType) {
        super(callContext, null, valueType);
        this.activity = activity;
    }

    @Override
    public void retry() {

    }

    @Override
    public void onSuccess(int ret, Object value, String msg) {
        // Unchecked cast. A null value skips both the save and the display, and retry above does
        // nothing.
        AccountRes data = (AccountRes) value;
        if (data != null) {
            // 保存用户信息
            SecureAccountStore.Holder.instance.saveAccount(data);

            if (this.activity.mPresenter.isViewAttached()) {
                this.activity.showAccount(data);
            }
        }
    }
}
