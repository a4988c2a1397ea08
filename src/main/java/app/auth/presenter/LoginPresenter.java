/*
 * Presenter for the login flow, which reaches the account backend in three ways. getWithHeaders
 * queues a GET to the authorize endpoint on its own OkHttp client, with URL-encoded query
 * parameters and caller headers. requestAuthToken builds a token request with the stored crypto
 * parameters and sends it through HttpClient. refreshToken posts the stored refresh token via
 * ApiClient and saves the new tokens; on error code 400006 it records the time-out, clears the
 * session and broadcasts it. The view is called only while one is attached.
 */
package app.auth.presenter;

import app.account.api.ApiUrls;
import app.account.http.ApiCallback;
import app.account.http.ApiClient;
import app.account.http.HttpClient;
import app.account.prefs.AccountPrefs;
import app.account.security.AppConfig;
import app.account.security.SecureAccountStore;
import app.broadcast.BroadcastAction;
import app.broadcast.BroadcastSender;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.transsion.gslb.GslbSdk;
import com.transsion.xuanniao.account.auth.data.AuthTokenReq;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.LoginRes;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LoginPresenter extends BasePresenter<LoginView> {

    /**
     * Used only by getWithHeaders, with 40-second connect and read timeouts; the other two
     * requests go through HttpClient and ApiClient instead.
     */
    public final OkHttpClient client;

    public LoginPresenter() {
        // request timeout setting
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(40, TimeUnit.SECONDS);
        builder.readTimeout(40, TimeUnit.SECONDS);
        client = builder.build();
    }

    public void getWithHeaders(Map<String, String> headers, Map<String, ?> params, Callback callback){
        String url = "/oauth/authorize";
        url = ApiUrls.url(url);
        // The path is made absolute by ApiUrls.url, and GslbSdk.getDomain's return value becomes
        // the request URL.
        url = GslbSdk.getDomain(url, true);

        // With empty params the URL gets no '?'. Otherwise pairs are joined with '&'; for example,
        // {scope: "a b"} gives "?scope=a+b", since URLEncoder encodes a space as '+'.
        if (params.size() > 0) {
            StringBuilder urlBuilder = new StringBuilder().append(url).append("?");
            StringBuilder paramsBuilder = new StringBuilder();
            try {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    if (paramsBuilder.length() > 0) {
                        paramsBuilder.append("&");
                    }
                    // A null value throws on toString; the catch below logs it, and the URL keeps
                    // only the pairs already appended.
                    paramsBuilder.append(String.format("%s=%s", URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue().toString(), "UTF-8")));
                }
            }catch (Exception ex){
                Log.d("com.palm.id.log", Log.getStackTraceString(ex));
            }
            urlBuilder.append(paramsBuilder.toString());
            url = urlBuilder.toString();
        }
        Log.d("com.palm.id.log", "url = " + url);
        Request.Builder builder = new Request.Builder().url(url).get();

        // Headers with an empty name or value are dropped rather than sent.
        if (headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if(!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        final Request request = builder.build();
        final Call call = client.newCall(request);
        // Asynchronous: the callback runs on an OkHttp dispatcher thread, not on the caller's
        // thread.
        call.enqueue(callback);
    }

    /**
     * Copies five OAuth fields from params into an AuthTokenReq, then posts it to
     * /client/token-crypt after wrapping it with CommReq.generateReq. A missing key leaves its
     * field null, and a non-String value throws ClassCastException.
     */
    public void requestAuthToken(Context context, Map<String, ?> params, ApiCallback<AuthTokenRes> callback) throws Exception {
        AuthTokenReq tokenReq = new AuthTokenReq();
        tokenReq.setClientId((String)params.get("client_id"));
        tokenReq.setRedirectUri((String)params.get("redirect_uri"));
        tokenReq.setScope((String)params.get("scope"));
        tokenReq.setCode((String)params.get("code"));
        tokenReq.setGrantType((String)params.get("grant_type"));

        // The same AppConfig goes to the callback and into building the request, so the callback
        // holds the parameters that match this request.
        AppConfig appConfig = SecureAccountStore.Holder.instance.getOrCreateCryptoParams();
        callback.appConfig = appConfig;

        Object req = CommReq.generateReq(context, appConfig, tokenReq);

        HttpClient httpClient = new HttpClient();
        httpClient.send(context, ApiUrls.url("/client/token-crypt"), req, callback);
    }

    //刷新token接口
    public void refreshToken(final Context context){
        Map<String, Object> params = new HashMap<>();
        String refreshToken = SecureAccountStore.Holder.instance.getRefreshToken();
        params.put("refreshToken", refreshToken);
        ApiClient apiClient = new ApiClient(context);
        // This anonymous callback does its work in onResponse and onFailure; its retry and
        // onSuccess bodies are empty.
        apiClient.post("/sdk/login/refresh-token", params, new ApiCallback(context, LoginRes.SdkToken.class) {
            @Override
            public void retry() {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    Log.d("com.palm.id.log", "refreshToken code = " + response.code());
                    // On a 2xx status the body is parsed as LoginRes.SdkToken, and both tokens are
                    // stored before the view is told.
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String respData = body.string();
                        Gson gson = new Gson();
                        LoginRes.SdkToken sdkToken = gson.fromJson(respData, LoginRes.SdkToken.class);
                        SecureAccountStore.Holder.instance.saveTokens(sdkToken.accessToken, sdkToken.refreshToken);

                        if (LoginPresenter.this.isViewAttached()) {
                            LoginPresenter.this.view.onTokenRefreshed();
                        }
                    } else if (response.code() == 400) {
                        ResponseBody body = response.body();
                        String respData = body.string();
                        Log.d("com.palm.id.log", " refreshToken -----> ERROR_PARAM" + respData);
                        BaseData baseData = new Gson().fromJson(respData, BaseData.class);
                        Log.d("com.palm.id.log", " refreshToken -----> data.code " + baseData.code);
                        // A 400 status carries a BaseData error body. Only code 400006 is treated
                        // as an expired refresh token; any other code is reported as error 40104.
                        if (baseData.code == 400006) {
                            //刷新token过期 重新登录
                            AccountPrefs prefs = AccountPrefs.getInstance(context);
                            // The time-out flag, the timestamp under "login_time_out", the session
                            // clear and the LOGIN_TIMEOUT broadcast all run before the view check,
                            // so they happen even when no view is attached.
                            prefs.setLoginTimeOut(true);
                            // remember when the login timed out
                            long now = System.currentTimeMillis();
                            prefs.edit();
                            prefs.editor.putLong("login_time_out", now);
                            prefs.apply();
                            //token过期 客户端主动退出登录
                            ApiUrls.clearSession(context);

                            BroadcastSender.send(context, BroadcastAction.LOGIN_TIMEOUT, null);

                            if (LoginPresenter.this.isViewAttached()) {
                                LoginPresenter.this.view.onLoginTimeout();
                            }
                        } else {
                            if (LoginPresenter.this.isViewAttached()) {
                                LoginPresenter.this.view.onLoginError(40104, "seltalio refreshToken error");
                            }
                        }
                    } else {
                        // Any other status closes the response and throws, so it ends in the catch
                        // below as error 40104.
                        response.close();
                        throw new IOException("refreshToken code = " + response.code());
                    }
                } catch (Exception ex) {
                    // Covers parse errors, a null body and the thrown non-2xx status alike; the
                    // view gets the fixed code 40104 and a fixed message.
                    Log.d("com.palm.id.log", Log.getStackTraceString(ex));
                    if (LoginPresenter.this.isViewAttached()) {
                        LoginPresenter.this.view.onLoginError(40104, "seltalio refreshToken error");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failure with no HTTP response reports 40104 with the IOException's message.
                // The inner catch keeps an exception thrown by the view from escaping this
                // callback.
                try {
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                    if (LoginPresenter.this.isViewAttached()) {
                        LoginPresenter.this.view.onLoginError(40104, e.getMessage());
                    }
                } catch (Exception ex) {
                    Log.d("com.palm.id.log", Log.getStackTraceString(ex));
                }
            }

            @Override
            public void onSuccess(int ret, Object data, String msg) {

            }
        });
    }
}
