/*
 * Finishes a token exchange that AuthManager.exchangeToken started. A reply with tokens becomes
 * the request's result, together with any stored account details. An error reply or a failure
 * while building the result ends the request with an error and a failure event, and a retry
 * resends the same exchange.
 */
package seltalio.auth.flow;

import app.account.http.ApiCallback;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;

import app.account.security.SecureAccountStore;

import org.json.JSONObject;

public class AuthTokenCallback extends ApiCallback {
    public final PalmAuthRequest authRequest;
    public final Context context;
    public final String key;
    public final String code;
    public final AuthManager manager;

    /**
     * The first context is passed to the base callback and the second is kept for retries;
     * exchangeToken passes the same context for both.
     */
    public AuthTokenCallback(AuthManager authManager, Context context, Class resClass, PalmAuthRequest authRequest, Context context2, String key, String code) {
        super(context, resClass);
        this.manager = authManager;
        this.authRequest = authRequest;
        this.context = context2;
        this.key = key;
        this.code = code;
    }

    @Override
    public void retry() {
        // Resends using the stored key and code, so the request must still be registered under
        // that key.
        AuthManager.exchangeToken(manager, context, key, code);
    }

    @Override
    public void onFailure(BaseData data, String message) {
        // Passes the server's error code and message straight to the request.
        authRequest.setException(data.code, data.message);
        Bundle bundle = new Bundle();
        bundle.putString("appid", authRequest.getAuthParam().getAppid());
        bundle.putString("version", "1.0.1.01");
        bundle.putString("result", "failure");
        bundle.putInt("errcode", data.code);
        new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
    }

    @Override
    public void onSuccess(int code, Object data, String message) {
        // Safe to cast because exchangeToken creates this callback with AuthTokenRes.class.
        AuthTokenRes authTokenRes = (AuthTokenRes) data;
        // 构造最终返回结果
        try {
            AccountRes account = SecureAccountStore.Holder.instance.loadAccount();
            Bundle bundle = new Bundle();
            try {
                // Account details are optional, as in AuthManager's direct-code path, but the
                // token fields are always written. A null token value leaves that key out of the
                // JSON.
                if (account != null) {
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("nickName", account.nickname);
                    userInfo.put("userName", account.username);
                    userInfo.put("avatarUrl", account.avatarUrl);
                    bundle.putString("user_info", userInfo.toString());
                    // A null account id throws here, is logged and rethrown by the inner catch,
                    // and the outer catch reports it as 40104.
                    bundle.putString("linked_id", String.valueOf(account.xuanniaoId.hashCode()));
                }
                JSONObject tokenInfo = new JSONObject();
                tokenInfo.put("access_token", authTokenRes.accessToken);
                tokenInfo.put("refresh_token", authTokenRes.refreshToken);
                tokenInfo.put("expires_in", authTokenRes.expiresIn);
                tokenInfo.put("open_id", authTokenRes.openId);

                bundle.putString("token_info", tokenInfo.toString());
            } catch (Exception exception) {
                Log.d("com.palm.id.log", Log.getStackTraceString(exception));
                throw exception;
            }
            Bundle trackBundle = new Bundle();
            trackBundle.putString("appid", authRequest.getAuthParam().getAppid());
            trackBundle.putString("version", "1.0.1.01");
            trackBundle.putString("result", "success");
            new AthenaCust("sdk_auth_result", 7710).trackCommon(trackBundle, null).submit();
            // Reached only after the success event was submitted. An exception before this line
            // sends the request down the 40104 failure path instead.
            authRequest.setResult(bundle);
        } catch (Exception e) {
            // Any failure in building the result, or in submitting the success event, ends the
            // request with 40104 and the exception message, plus a failure event.
            authRequest.setException(40104, e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putString("appid", authRequest.getAuthParam().getAppid());
            bundle.putString("version", "1.0.1.01");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40104);
            new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
        }
    }
}
