/*
 * Completes the token exchange for this auth activity and reports the outcome to the activity and
 * to the AthenaCust tracker under the event "sdk_auth_result". A successful response becomes a
 * result Bundle of JSON strings, built from the stored account plus the returned tokens. That
 * Bundle is handed to authRequest before the activity finishes. A server error, or any exception
 * while building or tracking, shows a login error and logs a failure event instead.
 */
package app.auth.callback;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;

import org.json.JSONObject;

import app.account.http.ApiCallback;
import app.account.security.SecureAccountStore;

public class AuthResultCallback2 extends ApiCallback {
    public final PalmAuthActivity2 activity;
    public final String authCode;

    public AuthResultCallback2(PalmAuthActivity2 activity, Context callContext, Class valueType, String authCode) {
        super(callContext, valueType);
        this.activity = activity;
        this.authCode = authCode;
    }

    @Override
    public void retry() {
        // Reuses the authCode captured at construction, so each retry sends the same code.
        PalmAuthActivity2.requestToken(this.activity, this.authCode);
    }

    @Override
    public void onFailure(BaseData error, String response) {
        this.activity.onLoginError(error.code, error.message);

        Bundle params = new Bundle();
        params.putString("appid", this.activity.authRequest.getAuthParam().getAppid());
        params.putString("version", "1.0.1.01");
        params.putString("result", "failure");
        // Failure events include errcode, while the success event below omits it.
        params.putInt("errcode", error.code);

        new AthenaCust("sdk_auth_result", 7710).trackCommon(params, null).submit();
    }

    @Override
    public void onSuccess(int ret, Object value, String msg) {
        // A null value fails at data.accessToken below and ends in the 40104 branch without
        // finishing the activity.
        AuthTokenRes data = (AuthTokenRes) value;
        try {
            AccountRes accountRes = SecureAccountStore.Holder.instance.loadAccount();
            Bundle result = new Bundle();
            try {
                if (accountRes != null) {
                    // user_info holds nickName, userName and avatarUrl as one JSON object string.
                    JSONObject jsonObject = new JSONObject()
                            .put("nickName", accountRes.nickname)
                            .put("userName", accountRes.username)
                            .put("avatarUrl", accountRes.avatarUrl);
                    result.putString("user_info", jsonObject.toString());
                    result.putString("linked_id", String.valueOf(accountRes.xuanniaoId.hashCode()));
                    // linked_pkg is the package name of the activity's own app.
                    result.putString("linked_pkg", this.activity.getPackageName());
                }
                // token_info carries access_token, refresh_token, expires_in and open_id; a null
                // field is left out, because JSONObject.put removes a name mapped to null.
                JSONObject jsonObject = new JSONObject()
                        .put("access_token", data.accessToken)
                        .put("refresh_token", data.refreshToken)
                        .put("expires_in", data.expiresIn)
                        .put("open_id", data.openId);
                result.putString("token_info", jsonObject.toString());
            } catch (Exception ex) {
                // Logging here records where building failed, and rethrowing passes control to the
                // outer catch.
                Log.d("com.palm.id.log", Log.getStackTraceString(ex));
                throw ex;
            }

            Bundle params = new Bundle();
            params.putString("appid", this.activity.authRequest.getAuthParam().getAppid());
            params.putString("version", "1.0.1.01");
            params.putString("result", "success");

            // Tracking runs before setResult, so an exception from it lands in the failure branch
            // and no result is set.
            new AthenaCust("sdk_auth_result", 7710).trackCommon(params, null).submit();

            this.activity.authRequest.setResult(result);

            this.activity.finish();
        } catch (Exception ex) {
            // Unlike onFailure, the code here is always 40104, whatever went wrong.
            activity.onLoginError(40104, ex.getMessage());

            Bundle params = new Bundle();
            params.putString("appid", this.activity.authRequest.getAuthParam().getAppid());
            params.putString("version", "1.0.1.01");
            params.putString("result", "failure");
            params.putInt("errcode", 40104);

            new AthenaCust("sdk_auth_result", 7710).trackCommon(params, null).submit();
        }
    }
}
