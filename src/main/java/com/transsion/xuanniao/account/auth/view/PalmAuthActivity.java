/*
 * Runs an app's authorization request with no UI beyond a loading dialog. It looks up the pending
 * request by id and sends the user to login when not signed in; otherwise it asks the server for
 * an authorization code, sending the caller's app identity in headers. An error answer ends the
 * request, and a first expired-token code refreshes the token and asks again. An authorization
 * code is either exchanged for a token or returned with the account's profile, and a scope list
 * hands off to PalmAuthActivity2. authRequest carries the result or the exception back to the
 * caller.
 */
package com.transsion.xuanniao.account.auth.view;

import app.auth.callback.AuthResultCallback;
import app.auth.presenter.LoginPresenter;
import app.auth.presenter.LoginView;
import app.account.security.SecureAccountStore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/** The direct authorization screen: asks for the auth code at once, with no account shown. */
public class PalmAuthActivity extends BaseActivity implements LoginView {
    public PalmAuthRequest authRequest;
    public LoginPresenter presenter;
    /**
     * Belongs to this activity instance, so at most one expired-token refresh happens per screen.
     */
    public boolean retried = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is read first so that a recreated activity finds the same request; the
        // intent is the fallback on first launch.
        String requestId = savedInstanceState != null ? savedInstanceState.getString("auth_request") : null;
        if (requestId == null) {
            requestId = getIntent().getStringExtra("auth_request");
        }
        authRequest = PalmAuthManager.getInstance(this).getAuthRequest(requestId);
        // An id the manager doesn't know, or no id at all, finishes the screen at once with
        // nothing set on any request.
        if (authRequest == null) {
            finish();
            return;
        }
        presenter = new LoginPresenter();
        // The presenter calls back through view; onDestroy clears it again.
        presenter.view = this;
        // Reads the signed-in flag straight from the AccountPrefs file. Without it the request
        // goes on to login.
        if (!getSharedPreferences("AccountPrefs", MODE_PRIVATE).getBoolean("is_logged_in", false)) {
            onLoginTimeout();
            return;
        }
        // The dialog is dismissed in onStop.
        showLoading(getString(R.string.xn_loading_login));
        requestAuthCode();
    }

    public final void requestAuthCode() {
        // Every attempt, including the one after a token refresh, checks the network again.
        if (!PalmAuthActivity2.isNetworkConnected(this)) {
            onLoginError(40103, "network unavailable");
            return;
        }
        final PalmAuthParam param = authRequest.getAuthParam();
        Map<String, String> headers = new HashMap<>();
        // The token is read at send time, so the request repeated after refreshToken carries the
        // new one.
        headers.put("Authorization", "Bearer " + SecureAccountStore.Holder.instance.getToken());
        headers.put("Language", getString(R.string.xn_language));
        headers.put("Client-ID", param.getAppid());
        headers.put("AppSign", param.getAppSign());
        headers.put("AppPackage", param.getPkgName());
        Map<String, String> params = param.toMap();
        // These two entries overwrite any entries of the same name from the request's own
        // parameters.
        params.put("grant_type", "authorization_code");
        params.put("response_type", "code");
        presenter.getWithHeaders(headers, params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // OkHttp calls this on a background thread, as it does onResponse.
                onLoginError(40104, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // Fields are checked in a fixed order: errorCode, then a positive code, then
                    // state, then the authorization code, then scopes. code is both the server's
                    // error field and the authorization code field; optInt gives 0 for a
                    // non-numeric code, which lets it fall through to the later branches.
                    JSONObject resp = new JSONObject(response.body().string());
                    int errCode = resp.optInt("errorCode", 0);
                    if (errCode > 0) {
                        onLoginError(errCode, resp.optString("error_description"));
                    } else if (resp.optInt("code") > 0) {
                        // Only the first 40055 refreshes; the request is then repeated through
                        // onTokenRefreshed. A second one ends the request.
                        if (resp.optInt("code") == 40055 && !retried) {
                            retried = true;
                            presenter.refreshToken(PalmAuthActivity.this);
                        } else {
                            onLoginError(resp.optInt("code"), resp.optString("message"));
                        }
                    } else if (!TextUtils.equals(resp.getString("state"), param.getState())) {
                        // Reached when the returned state differs from the one the calling app
                        // sent. A missing state makes getString throw instead, which the catch
                        // reports as 40104.
                        onLoginError(40104, "state data error");
                    } else if (resp.has("code")) {
                        // isReqToken selects exchanging the code for a token here. Otherwise the
                        // code goes back to the app together with the signed-in account's profile.
                        if (param.isReqToken()) {
                            exchangeAuthCode(PalmAuthActivity.this, resp.getString("code"));
                        } else {
                            Bundle result = new Bundle();
                            AccountRes account = SecureAccountStore.Holder.instance.loadAccount();
                            if (account != null) {
                                result.putString("user_info", new JSONObject().put("nickName", account.nickname)
                                        .put("userName", account.username).put("avatarUrl", account.avatarUrl).toString());
                                // String.hashCode can be negative, so linked_id can start with a
                                // minus sign.
                                result.putString("linked_id", String.valueOf(account.xuanniaoId.hashCode()));
                                result.putString("linked_pkg", getPackageName());
                            }
                            result.putString("token_info", new JSONObject().put("auth_code", resp.getString("code"))
                                    .put("open_id", resp.optString("open_id")).toString());
                            authRequest.setResult(result);
                            finish();
                        }
                    } else if (resp.has("scopes")) {
                        // The whole answer and the request id are passed to PalmAuthActivity2, and
                        // this screen closes.
                        Intent intent = new Intent(PalmAuthActivity.this, PalmAuthActivity2.class);
                        intent.putExtra("scopes", resp.toString());
                        intent.putExtra("auth_request", authRequest.getAuthRequestId());
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    // JSON errors, a null body or an I/O failure while reading all end the request
                    // with 40104.
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                    onLoginError(40104, e.getMessage());
                }
            }
        });
    }

    public static void exchangeAuthCode(PalmAuthActivity activity, String code) {
        if (!PalmAuthActivity2.isNetworkConnected(activity)) {
            activity.onLoginError(40103, "network unavailable");
            return;
        }
        // The request's parameters plus the code and grant type; AuthResultCallback gets the
        // answer typed as AuthTokenRes, along with the code.
        Map<String, String> params = activity.authRequest.getAuthParam().toMap();
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        try {
            activity.presenter.requestAuthToken(activity, params,
                    new AuthResultCallback(activity, activity, AuthTokenRes.class, code));
        } catch (Exception e) {
            // Exceptions thrown while building or sending the token request end the request.
            activity.onLoginError(40104, e.getMessage());
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onTokenRefreshed() {
        // LoginView callback after refreshToken; it repeats the whole code request, network check
        // included.
        requestAuthCode();
    }

    @Override
    public void onLoginError(int code, String message) {
        // Stores the error on the request for the calling app, then closes. This is also called
        // from OkHttp threads.
        authRequest.setException(code, message);
        finish();
    }

    @Override
    public void onLoginTimeout() {
        // Hands the request on to LoginActivity with its id and the caller's package; isFinish is
        // passed as true.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isFinish", true);
        intent.putExtra("source", authRequest.getAuthParam().getPkgName());
        intent.putExtra("auth_request", authRequest.getAuthRequestId());
        startActivity(intent);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog whenever the screen is hidden, including on the way to
        // LoginActivity or PalmAuthActivity2.
        hideLoading();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (authRequest != null) {
            // Saving the id lets onCreate find the same request after recreation.
            outState.putString("auth_request", authRequest.getAuthRequestId());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (authRequest != null) {
            // Back cancels the pending request after the normal back handling.
            authRequest.onCancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // presenter is null when onCreate returned early for an unknown request.
        if (presenter != null) {
            presenter.view = null;
        }
    }
}
