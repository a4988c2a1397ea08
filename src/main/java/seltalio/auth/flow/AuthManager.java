/*
 * Runs the client side of an app authorization request and keeps the signed-in session's tokens
 * current. authorize looks up a pending request by key, checks connectivity, then calls the
 * authorize endpoint using the stored bearer token and the calling app's id, signature and
 * package. The reply ends the request directly with an auth code, or, when the request asks for a
 * token, exchangeToken posts that code to the token endpoint and AuthTokenCallback finishes the
 * request. refreshToken swaps the stored refresh token for new tokens, either blocking or through
 * a callback. logout clears the session locally or after a server call.
 */
package seltalio.auth.flow;

import app.account.api.ApiUrls;
import app.account.http.ApiCallback;
import app.account.http.ApiClient;
import app.account.http.HttpClient;
import app.account.prefs.AccountPrefs;
import app.account.security.AppConfig;
import app.account.security.SecureAccountStore;
import app.auth.presenter.LoginPresenter;
import app.broadcast.BroadcastAction;
import app.broadcast.BroadcastSender;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.data.AuthTokenReq;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.LoginRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class AuthManager {
    public static AuthManager instance;

    /**
     * Lazily creates the one shared instance. The second null check inside the lock stops two
     * threads that both passed the first check from each constructing one.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    /**
     * The request is always finished through setException or setResult on the request object held
     * under key. Some paths also submit a result event; the network, state and code checks below
     * do not.
     */
    public void authorize(Context context, final String key) {
        final PalmAuthRequest authRequest = PalmAuthManager.getInstance(context).getAuthRequest(key);
        // An unknown or already removed key ends silently, because there is no request object to
        // report an error to.
        if (authRequest == null) {
            return;
        }
        if (!isNetworkAvailable(context)) {
            authRequest.setException(40103, "network unavailable");
            return;
        }
        PalmAuthParam authParam = authRequest.getAuthParam();

        HashMap<String, String> headers = new HashMap<>();
        // The bearer token is the signed-in user's stored access token, so a stale token shows up
        // below as server code 40055.
        headers.put("Authorization", "Bearer " + SecureAccountStore.Holder.instance.getToken());
        // Falls back to an empty Language header when the context has no resources.
        headers.put("Language", context.getResources() != null ? context.getResources().getString(R.string.xn_language) : "");
        headers.put("Client-ID", authParam.getAppid());
        headers.put("AppSign", authParam.getAppSign());
        headers.put("AppPackage", authParam.getPkgName());

        // The request's own parameters are sent as the query, with the grant and response types
        // forced to an authorization-code flow.
        Map<String, String> param = authParam.toMap();
        param.put("grant_type", "authorization_code");
        param.put("response_type", "code");
        LoginPresenter loginPresenter = new LoginPresenter();
        loginPresenter.getWithHeaders(headers, param, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
                // A transport failure, such as no reply or a broken connection, maps to 40104 with
                // the IOException's message.
                authRequest.setException(40104, e.getMessage());
                Bundle bundle = new Bundle();
                bundle.putString("appid", authRequest.getAuthParam().getAppid());
                bundle.putString("version", "1.0.1.01");
                bundle.putString("result", "failure");
                new AthenaCust("sdk_auth_scope_result", 7710).trackCommon(bundle, null).submit();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    int code = response.code();
                    // The body is read once, as a string, and is also logged when the status is
                    // not 200. A non-JSON body throws in the JSONObject constructor and reaches
                    // the outer catch as 40104.
                    String body = response.body().string();
                    Log.d("com.palm.id.log", "onResponse code = " + code);
                    if (code != 200) {
                        Log.d("com.palm.id.log", "onResponse body = " + body);
                    }
                    JSONObject json = new JSONObject(body);
                    // Either field being positive means an error. For example,
                    // {"errorCode":3,"code":5} reports 3 with error_description, because errorCode
                    // is checked first. optInt yields 0 when "code" is absent or not a number, so
                    // a non-numeric auth code string falls through to the success path.
                    int errcode = json.optInt("errorCode", 0);
                    int resultCode = json.optInt("code");
                    if (errcode > 0 || resultCode > 0) {
                        if (errcode > 0) {
                            authRequest.setException(errcode, json.optString("error_description"));
                        } else {
                            errcode = json.optInt("code");
                            String message = json.optString("message");
                            // For server code 40055, a blocking refresh is tried, and if it
                            // succeeds the whole authorize flow runs again for the same key.
                            // Otherwise the server's code and message are reported.
                            if (errcode == 40055) {
                                boolean status = refreshToken(context, null, true);
                                //是否刷新token成功  刷新token成功 ，这继续调用带流程
                                if (status) {
                                    authorize(context, key);
                                } else {
                                    authRequest.setException(errcode, message);
                                }
                            } else {
                                authRequest.setException(errcode, message);
                            }
                        }
                        // This failure event is submitted on every error branch, including the one
                        // where the refresh succeeded and authorize was rerun; it carries the
                        // server errcode.
                        Bundle bundle = new Bundle();
                        bundle.putString("appid", authRequest.getAuthParam().getAppid());
                        bundle.putString("version", "1.0.1.01");
                        bundle.putString("result", "failure");
                        bundle.putInt("errcode", errcode);
                        new AthenaCust("sdk_auth_scope_result", 7710).trackCommon(bundle, null).submit();
                        return;
                    }
                    // getString throws when "state" is missing, which ends as 40104 in the outer
                    // catch. A present but different state is rejected so that the reply matches
                    // the state this request sent.
                    String state = json.getString("state");
                    if (!TextUtils.equals(state, authParam.getState())) {
                        authRequest.setException(40104, "state data error");
                        return;
                    }
                    // The auth code is required for both the direct result and the token exchange.
                    if (!json.has("code")) {
                        authRequest.setException(40104, "code data error");
                        return;
                    }
                    // 判断response_type ，如果是2.code 就需要在去请求一次 token接口
                    if (authParam.isReqToken()) {
                        // Hands the code to the token endpoint. That request and its callback
                        // finish authRequest, so nothing more happens here.
                        exchangeToken(AuthManager.this, context, key, json.getString("code"));
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // user_info and linked_id are added only when a local account is stored.
                    // token_info is always set.
                    AccountRes accountRes = SecureAccountStore.Holder.instance.loadAccount();
                    try {
                        if (accountRes != null) {
                            JSONObject userInfo = new JSONObject();
                            userInfo.put("nickName", accountRes.nickname);
                            userInfo.put("userName", accountRes.username);
                            userInfo.put("avatarUrl", accountRes.avatarUrl);
                            bundle.putString("user_info", userInfo.toString());
                            // linked_id is String.hashCode of the account id written in decimal,
                            // for example "-1234567". A null id throws here and is rethrown below
                            // into the outer catch as 40104.
                            bundle.putString("linked_id", String.valueOf(accountRes.xuanniaoId.hashCode()));
                        }
                        JSONObject tokenInfo = new JSONObject();
                        tokenInfo.put("auth_code", json.getString("code"));
                        tokenInfo.put("open_id", json.optString("open_id"));
                        bundle.putString("token_info", tokenInfo.toString());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        throw exception;
                    }
                    // The success event is submitted before setResult, so a failure while
                    // submitting it skips the result and reports 40104 instead.
                    Bundle trackBundle = new Bundle();
                    trackBundle.putString("appid", authRequest.getAuthParam().getAppid());
                    trackBundle.putString("version", "1.0.1.01");
                    trackBundle.putString("result", "success");
                    new AthenaCust("sdk_auth_result", 7710).trackCommon(trackBundle, null).submit();
                    // 构造最终返回结果
                    authRequest.setResult(bundle);
                } catch (Exception e) {
                    // Any exception in reply handling, including JSON errors and the rethrow
                    // above, ends the request with 40104 and the exception message.
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                    authRequest.setException(40104, e.getMessage());
                }
            }
        });
    }

    /**
     * refreshToken, when non-empty, overrides the stored refresh token. sync chooses between a
     * blocking call that returns whether new tokens were saved and a callback call that always
     * returns false at once.
     */
    public boolean refreshToken(Context context, final String refreshToken, boolean sync) {
        final String storedRefreshToken = SecureAccountStore.Holder.instance.getRefreshToken();
        HashMap<String, String> params = new HashMap<>();
        params.put("refreshToken", TextUtils.isEmpty(refreshToken) ? storedRefreshToken : refreshToken);
        if (sync) {
            // Blocks the calling thread until the refresh reply arrives.
            final Response response = new HttpClient().execute(context, ApiUrls.url("/sdk/login/refresh-token"), params);
            boolean refreshed = false;
            try {
                // Only a successful HTTP reply is parsed. A null response or a non-2xx status
                // leaves refreshed false.
                if (response != null && response.isSuccessful()) {
                    String body = response.body().string();
                    Log.d("com.palm.id.log", " refreshLocalToken -----> success");
                    final LoginRes.SdkToken tokenRes = new Gson().fromJson(body, LoginRes.SdkToken.class);
                    // Stores both new tokens, then marks the user as logged in and records the
                    // refresh time in the same prefs file that logout edits.
                    SecureAccountStore.Holder.instance.saveTokens(tokenRes.accessToken, tokenRes.refreshToken);
                    context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).edit()
                            .putBoolean("is_logged_in", true).putLong("key_refresh_time", System.currentTimeMillis()).apply();
                    refreshed = true;
                }
                // The account-changed broadcast is sent only when the caller passed its own
                // refresh token and the refresh worked; refreshes using the stored token stay
                // silent.
                if (refreshed && !TextUtils.isEmpty(refreshToken)) {
                    Bundle b = new Bundle();
                    b.putBoolean("notify", true);
                    b.putBoolean("is_login", true);
                    BroadcastSender.send(context, BroadcastAction.ACCOUNT_CHANGED, b);
                }
                return refreshed;
            } catch (Exception e) {
                // A parse or storage exception is only printed and falls through to return false,
                // while finally still closes the response.
                e.printStackTrace();
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } else {
            // Same endpoint and parameters as the blocking branch, but posted through ApiClient.
            // retry is left empty, so a retry request does nothing.
            new ApiClient(context).post("/sdk/login/refresh-token", params, new ApiCallback(context, LoginRes.SdkToken.class) {
                @Override
                public void retry() {

                }

                @Override
                public void onFailure(BaseData data, String message) {
                    super.onFailure(data, message);
                    Log.d("com.palm.id.log", "refreshLocalToken code = " + data.code);
                }

                @Override
                public void onSuccess(int code, Object data, String message) {
                    // The callback was built with LoginRes.SdkToken, so the data is cast to that
                    // type. The saving steps mirror the blocking branch, using AccountPrefs
                    // instead.
                    LoginRes.SdkToken tokenRes = (LoginRes.SdkToken) data;
                    Log.d("com.palm.id.log", "refreshLocalToken code = " + code);
                    SecureAccountStore.Holder.instance.saveTokens(tokenRes.accessToken, tokenRes.refreshToken);
                    AccountPrefs prefs = AccountPrefs.getInstance(context);
                    prefs.setLoggedIn(true);
                    prefs.edit();
                    prefs.editor.putLong("key_refresh_time", System.currentTimeMillis());
                    prefs.apply();
                }
            });
        }
        return false;
    }

    /**
     * local=true clears the session at once without contacting the server. local=false clears it
     * only after the server confirms the logout.
     */
    public void logout(Context context, boolean local) {
        Log.d("com.palm.id.log", "logout");
        if (local) {
            ApiUrls.clearSession(context);
            BroadcastSender.send(context, BroadcastAction.ACCOUNT_CHANGED, null);
            // Resets the login-timeout flag so a later sign-in does not start in the timed-out
            // state.
            SharedPreferences sp = context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE);
            sp.edit().putBoolean("is_login_time_out", false).apply();
        } else {
            new HttpClient().send(context, ApiUrls.url("/sdk/login/logout"), null, new ApiCallback(context, BaseData.class) {
                @Override
                public void onFailure(BaseData data, String message) {
                    // On server failure the session is kept, and a local broadcast carries the
                    // server's error code and message to listeners.
                    Intent intent = new Intent("intent.action.SILENT_LOGOUT");
                    intent.putExtra("error_code", data.code);
                    intent.putExtra("error_message", data.message);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                @Override
                public void onSuccess(int code, Object data, String message) {
                    Log.d("com.palm.id.log", "logout onSuccess");
                    // Mirrors the local branch: clear the session, announce the change, then reset
                    // the timeout flag.
                    ApiUrls.clearSession(context);
                    BroadcastSender.send(context, BroadcastAction.ACCOUNT_CHANGED, null);
                    AccountPrefs sp = AccountPrefs.getInstance(context);
                    sp.setLoginTimeOut(false);
                    sp.apply();
                }

                @Override
                public void retry() {
                    // A retry repeats the server logout with the same arguments.
                    logout(context, local);
                }
            });
        }
    }

    /**
     * Completes a token-flavoured authorization by trading the auth code for tokens. It is also
     * rerun by AuthTokenCallback.retry with the same key and code.
     */
    public static void exchangeToken(AuthManager authManager, Context context, final String key, final String code) {
        // The request is looked up again by key, so it must still be registered when a retry runs.
        final PalmAuthRequest authRequest = PalmAuthManager.getInstance(context).getAuthRequest(key);
        if (!isNetworkAvailable(context)) {
            authRequest.setException(40103, "network unavailable");
            return;
        }
        // The token request reuses the authorization parameters, adds the code, and copies only
        // client_id, redirect_uri, scope, code and grant_type into AuthTokenReq.
        Map<String, String> params = authRequest.getAuthParam().toMap();
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        try {
            final AuthTokenCallback callback = new AuthTokenCallback(authManager, context, AuthTokenRes.class, authRequest, context, key, code);
            final AuthTokenReq req = new AuthTokenReq();
            req.setClientId(params.get("client_id"));
            req.setRedirectUri(params.get("redirect_uri"));
            req.setScope(params.get("scope"));
            req.setCode(params.get("code"));
            req.setGrantType(params.get("grant_type"));
            // The same crypto parameters, created on first use, are used to build the request body
            // and are stored on the callback before the send.
            AppConfig appConfig = SecureAccountStore.Holder.instance.getOrCreateCryptoParams();
            callback.appConfig = appConfig;
            Object data = CommReq.generateReq(context, appConfig, req);
            new HttpClient().send(context, ApiUrls.url("/client/token-crypt"), data, callback);
        } catch (Exception e) {
            authRequest.setException(40104, e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putString("appid", authRequest.getAuthParam().getAppid());
            bundle.putString("version", "1.0.1.01");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40104);
            new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
        }
    }

    /**
     * Returns false for a null context, a missing ConnectivityManager, or any exception during the
     * check.
     */
    private static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }
        try {
            // From API 23 on, the active network counts only if its capabilities include Wi-Fi,
            // Ethernet, cellular or VPN transport. Older releases rely on NetworkInfo.isConnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    final NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                    return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when API 23+ reports no active network.
        return false;
    }
}
