/*
 * Drives the step of a third-party sign-in that runs before the consent screen, for a request
 * whose id arrives in the launch intent or in saved state. When the stored login flag is off, the
 * user is sent to LoginActivity. When it is on and a stored account exists, the account's name and
 * avatar are shown and a profile refresh is sent. When the flag is on but no account is stored,
 * the request goes to PalmAuthActivity. requestAuthCode asks the server for an authorization code
 * and ends in one of four ways: an error reported on the request, a token exchange, a finished
 * result, or a handoff to PalmAuthActivity2 for scope consent. onCreate must set authRequest and
 * mPresenter before any of this runs.
 */
package com.transsion.xuanniao.account.auth.view;

import app.auth.presenter.LoginPresenter;
import app.auth.presenter.LoginView;
import app.auth.callback.AccountInfoCallback;
import app.auth.callback.AuthResultCallback3;
import app.auth.callback.CloseClickListener;
import app.auth.callback.PrevBackClickListener;
import app.auth.callback.SwitchAccountClickListener;
import app.account.security.AppConfig;
import app.account.security.SecureAccountStore;

import app.account.api.ApiUrls;
import app.account.http.ApiClient;
import app.account.avatar.AvatarCallback;
import app.account.avatar.AvatarDownloadTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.widget.RoundImageView;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.CommReq;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PalmPrevActivity extends BaseActivity implements LoginView {
    public static int avatarLoadCount;

    /**
     * Looked up by id in onCreate. Its id is forwarded to every next activity and kept across
     * recreation, and results, errors and cancellation are reported on it.
     */
    public PalmAuthRequest authRequest;
    /**
     * Created in onCreate with this activity as its view. onDestroy clears that link, so the
     * presenter stops holding a destroyed activity.
     */
    public LoginPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id saved by onSaveInstanceState takes precedence over the launch extra. Both use the
        // key auth_request, so a recreated activity resumes the same request.
        String requestId = savedInstanceState != null ? savedInstanceState.getString("auth_request") : null;
        if (requestId == null) {
            requestId = getIntent().getStringExtra("auth_request");
        }
        authRequest = PalmAuthManager.getInstance(this).getAuthRequest(requestId);
        // With no request to report to, the activity closes before setting any layout.
        if (authRequest == null) {
            finish();
            return;
        }
        mPresenter = new LoginPresenter();
        mPresenter.view = this;

        SharedPreferences sharedPreferences = this.getSharedPreferences("AccountPrefs", MODE_PRIVATE);
        // A missing key reads as false, so a fresh install counts as logged out and takes the
        // LoginActivity branch below.
        boolean isLoggedIn = sharedPreferences.getBoolean("is_logged_in", false);
        if (isLoggedIn) {
            setContentView(R.layout.xn_activity_palm_prev);
            AccountRes accountRes = SecureAccountStore.Holder.instance.loadAccount();

            // With no stored account, this screen has nothing to show, so the request is forwarded
            // to PalmAuthActivity and this activity finishes.
            if (accountRes != null) {
                showAccount(accountRes);

                // The profile refresh runs after the stored account is already on screen. Any
                // exception thrown while building or sending it is only logged.
                try {
                    AccountInfoCallback callback = new AccountInfoCallback(this, this, null, AccountRes.class);
                    ApiClient apiClient = new ApiClient(this);
                    AppConfig config = SecureAccountStore.Holder.instance.getOrCreateCryptoParams();
                    callback.appConfig = config;
                    Map<String, String> params = new HashMap<>();
                    params.put("sign", "sign");
                    Object request = CommReq.generateReq(this, config, params);
                    // When the secure store is ready, the request built by CommReq.generateReq
                    // from the crypto config is sent to the encrypted endpoint. Otherwise the bare
                    // params map goes to the plain endpoint. Both paths use the same
                    // AccountInfoCallback.
                    if  (SecureAccountStore.Holder.instance.ready) {
                        apiClient.get("/sdk/account/get-profile-crypt", request, callback);
                    } else {
                        apiClient.get("/sdk/account/get-profile", params, callback);
                    }
                } catch (Exception e) {
                    Log.d("com.palm.id.log", "getAccountFromNet e = " + e.getMessage());
                }

            } else {
                // authRequest was checked for null at the top of onCreate, so this branch always
                // forwards the id.
                if (authRequest != null) {
                    Intent intent = new Intent(this, PalmAuthActivity.class);
                    intent.putExtra("auth_request", authRequest.getAuthRequestId());
                    startActivity(intent);
                }
                finish();
            }
            // These run after both inner branches. The layout was set above, so the views exist
            // even when finish() has just been called.
            findViewById(R.id.btnLoginNow).setOnClickListener(new PrevBackClickListener(this));
            findViewById(R.id.tvSwitchAcc).setOnClickListener(new SwitchAccountClickListener(this));
            findViewById(R.id.btnClose).setOnClickListener(new CloseClickListener(this));
        } else {
            // Logged-out path. The caller's package name is passed as source, and the request id
            // is forwarded so the login screen can carry on with the same request.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("isFinish", true);
            intent.putExtra("source", authRequest.getAuthParam().getPkgName());
            intent.putExtra("auth_request", authRequest.getAuthRequestId());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows nickname, falling back to username when the nickname is empty. The avatar is tried in
     * this order: a cached file, then a background download into the cache followed by a decode,
     * then a Glide load of the URL.
     */
    public final void showAccount(AccountRes account) {
        TextView nickName = findViewById(R.id.nickName);
        if (TextUtils.isEmpty(account.nickname)) {
            nickName.setText(account.username);
        } else {
            nickName.setText(account.nickname);
        }

        RoundImageView portrait = findViewById(R.id.portrait);
        // Without usable storage, no cache is read or written and Glide loads the URL directly.
        if (ApiUrls.isStorageAvailable(this)) {
            Bitmap bitmap = null;
            String avatarUrl = account.avatarUrl;
            if (!TextUtils.isEmpty(avatarUrl) && ApiUrls.isStorageAvailable(this)) {
                // The name keeps its leading slash. For a URL ending in /p1.jpg, the path becomes
                // the avatar folder followed by /p1.jpg.
                String fileName = avatarUrl.substring(avatarUrl.lastIndexOf("/"));
                String avatarPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/" + fileName;
                try {
                    // BitmapFactory.decodeFile returns null for a missing or unreadable file,
                    // which routes to the download path below.
                    bitmap = BitmapFactory.decodeFile(avatarPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On a cache miss, the whole avatar folder is passed to ApiUrls.delete before the new
            // download is written.
            if (bitmap == null) {
                if (ApiUrls.isStorageAvailable(this)) {
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/");
                    if (file.exists()) {
                        ApiUrls.delete(file);
                    }
                }
                // The callback ignores its path argument and rebuilds the same path from the
                // account URL. It decodes that file, and if decoding yields nothing, it hands the
                // URL to Glide with the default-portrait options.
                AvatarCallback avatarCallback = new AvatarCallback() {
                    @Override
                    public void onDownloaded(String path) {
                        Context appContext = getApplicationContext();
                        Bitmap bitmap = null;

                        String avatarUrl = account.avatarUrl;
                        if (!TextUtils.isEmpty(avatarUrl) && ApiUrls.isStorageAvailable(appContext)) {
                            String fileName = avatarUrl.substring(avatarUrl.lastIndexOf("/"));
                            String avatarPath = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/" + fileName;
                            try {
                                bitmap = BitmapFactory.decodeFile(avatarPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (bitmap == null) {
                            Glide.with(getApplicationContext()).load(account.avatarUrl).apply(getAvatarOptions()).into(portrait);
                        } else {
                            portrait.setImageBitmap(bitmap);
                        }
                    }
                };

                String url = account.avatarUrl;
                // With an empty URL or no storage, the callback is run at once. Its own checks
                // then skip the decode, so Glide does the load.
                if (TextUtils.isEmpty(url) || url.lastIndexOf("/") == -1 || !ApiUrls.isStorageAvailable(this)) {
                    avatarCallback.onDownloaded(null);
                    return;
                }
                String fileName = url.substring(url.lastIndexOf("/"));
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/" + fileName);
                if (!file.exists()) {
                    // Creates the avatar folder, just emptied above, so the download task has
                    // somewhere to write the file.
                    file.getParentFile().mkdirs();
                }
                String path = file.getPath();
                // The download runs on its own thread, so onCreate is not blocked.
                // AvatarDownloadTask is given the callback to run once it finishes.
                new Thread(new AvatarDownloadTask(url, path, avatarCallback)).start();
            } else {
                // Cache hit: the decoded file is shown without any network request.
                portrait.setImageBitmap(bitmap);
            }
        } else {
            Glide.with(getApplicationContext()).load(account.avatarUrl).apply(getAvatarOptions()).into(portrait);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onTokenRefreshed() {
        requestAuthCode();
    }

    @Override
    public void onLoginTimeout() {
        // Same handoff as the logged-out branch of onCreate: the user signs in again and the same
        // request id is carried along.
        Intent intent = new Intent(PalmPrevActivity.this, LoginActivity.class);
        intent.putExtra("isFinish", true);
        intent.putExtra("source", authRequest.getAuthParam().getPkgName());
        intent.putExtra("auth_request", authRequest.getAuthRequestId());
        startActivity(intent);
        finish();
    }

    @Override
    public void onLoginError(int errcode, String message) {
        if (authRequest != null) {
            authRequest.setException(errcode, message);
        }
        finish();
    }

    @Override
    public void onStop() {
        // Hides the loading indicator shown by requestAuthCode, so it does not stay up once the
        // activity is no longer visible.
        super.onStop();
        hideLoading();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (authRequest != null) {
            // Written under the key that onCreate reads first.
            outState.putString("auth_request", authRequest.getAuthRequestId());
        }
    }

    @Override
    public void onBackPressed() {
        // The base class handles the back press first. The request is then marked cancelled, so
        // the caller receives a cancellation rather than a result.
        super.onBackPressed();
        if (authRequest != null) {
            authRequest.onCancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.view = null;
        }
    }


    /**
     * Set on the first 40055 response and never reset in this class. A second 40055 is therefore
     * reported as an error instead of triggering another refresh.
     */
    public boolean retried = false;

    /**
     * Checks connectivity, builds headers from the stored token and the caller's parameters, and
     * sends the request through the presenter. The response JSON decides whether this ends in an
     * error, a token exchange, a finished result or the scopes screen.
     */
    public final void requestAuthCode() {
        boolean isNetAvailable = false;
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        if (manager != null){
            try {
                // From API 23, a network counts as usable if its active network has a Wi-Fi,
                // cellular, VPN or Ethernet transport. Older releases rely on
                // NetworkInfo.isConnected. An exception leaves the flag false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = manager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            ) {
                                isNetAvailable = true;
                            }
                        }
                    }
                } else {
                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        isNetAvailable = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!isNetAvailable) {
            // No network is reported as error 40103 before any request is built.
            onLoginError(40103, "network unavailable");
            return;
        }
        PalmAuthParam param = authRequest.getAuthParam();
        Map<String, String> headers = new HashMap<>();
        // The bearer token comes from the secure store. Client-ID, AppSign and AppPackage identify
        // the calling app from its auth parameters. Language is an empty string if resources are
        // unavailable.
        headers.put("Authorization", "Bearer " + SecureAccountStore.Holder.instance.getToken());
        headers.put("Language", getResources() != null ? getResources().getString(R.string.xn_language) : "");
        headers.put("Client-ID", param.getAppid());
        headers.put("AppSign", param.getAppSign());
        headers.put("AppPackage", param.getPkgName());

        Map<String, String> paramsMap = param.toMap();
        // The caller's parameters are sent with fixed grant_type and response_type values, which
        // ask the server for an authorization code.
        paramsMap.put("grant_type", "authorization_code");
        paramsMap.put("response_type", "code");

        showLoading(getString(R.string.xn_loading_login));

        mPresenter.getWithHeaders(headers, paramsMap, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Transport failure: the error is reported as 40104, and a failure event carrying
                // the same code is submitted.
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
                onLoginError(40104, e.getMessage());

                Bundle extra = new Bundle();
                extra.putString("appid", authRequest.getAuthParam().getAppid());
                extra.putString("version", "1.0.1.01");
                extra.putString("result", "failure");
                extra.putInt("errcode", 40104);
                new AthenaCust("sdk_auth_scope_result", 7710).trackCommon(extra, null).submit();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    int respCode = response.code();
                    // The body is read once as a string. Non-200 responses are logged but still
                    // parsed, so the JSON fields, not the HTTP status, decide the outcome.
                    String data = response.body().string();
                    Log.d("com.palm.id.log", "onResponse code = " + respCode);
                    if (respCode != 200) {
                        Log.d("com.palm.id.log", "onResponse body = " + data);
                    }
                    JSONObject resp = new JSONObject(data);
                    int errCode = resp.optInt("errorCode", 0);
                    // errorCode takes priority over code. For example, {"errorCode":5} ends with
                    // onLoginError(5, error_description). The first {"code":40055} starts a token
                    // refresh, and a later one ends with onLoginError(40055, message). Each of
                    // these submits a failure event, including the refresh case.
                    if (errCode > 0 || resp.optInt("code") > 0) {
                        if (errCode > 0) {
                            onLoginError(errCode, resp.optString("error_description"));
                        } else {
                            errCode = resp.optInt("code");
                            if (errCode == 40055 && !retried) {
                                retried = true;
                                mPresenter.refreshToken(PalmPrevActivity.this);
                            } else {
                                onLoginError(errCode, resp.optString("message"));
                            }
                        }
                        Bundle extra = new Bundle();
                        extra.putString("appid", authRequest.getAuthParam().getAppid());
                        extra.putString("version", "1.0.1.01");
                        extra.putString("result", "failure");
                        extra.putInt("errcode", errCode);
                        new AthenaCust("sdk_auth_scope_result", 7710).trackCommon(extra, null).submit();
                        return;
                    }

                    // getString throws if state is missing, and the outer catch turns that into
                    // 40104. A state that does not match the caller's state value is also
                    // rejected.
                    String state = resp.getString("state");
                    if (!TextUtils.equals(state, param.getState())) {
                        onLoginError(40104, "state data error");
                        return;
                    }

                    // A code that optInt reads as a positive number was handled as an error above.
                    // Reaching here means the value was not such a number, and it is taken as the
                    // authorization code.
                    if (resp.has("code")) { // auth code
                        // Callers that asked for a token get the code exchanged through
                        // requestToken. Otherwise the code is returned directly in the result
                        // bundle.
                        if (param.isReqToken()) {
                            requestToken(PalmPrevActivity.this, resp.getString("code"));
                        } else {
                            AccountRes account = SecureAccountStore.Holder.instance.loadAccount();
                            Bundle authResult = new Bundle();
                            // a failure while filling the result fails the request
                            try {
                                if (account != null) {
                                    JSONObject user = new JSONObject();
                                    user.put("nickName", account.nickname)
                                            .put("userName", account.username)
                                            .put("avatarUrl", account.avatarUrl);

                                    authResult.putString("user_info", user.toString());
                                    // linked_id is the decimal string of the id's hashCode, so it
                                    // can be negative, such as "-1024".
                                    authResult.putString("linked_id", String.valueOf(account.xuanniaoId.hashCode()));
                                    authResult.putString("linked_pkg", getPackageName());
                                }
                                JSONObject token = new JSONObject();
                                // token_info is always present. user_info, linked_id and
                                // linked_pkg are added only when a stored account exists.
                                token.put("auth_code", resp.getString("code"))
                                        .put("open_id", resp.optString("open_id"));
                                authResult.putString("token_info", token.toString());
                            } catch (Exception e) {
                                Log.d("com.palm.id.log", Log.getStackTraceString(e));
                                throw e;
                            }

                            Bundle extra = new Bundle();
                            extra.putString("appid", authRequest.getAuthParam().getAppid());
                            extra.putString("version", "1.0.1.01");
                            extra.putString("result", "success");
                            new AthenaCust("sdk_auth_result", 7710).trackCommon(extra, null).submit();

                            // The result is set on the request before the activity finishes.
                            authRequest.setResult(authResult);
                            finish();
                        }
                    } else if (resp.has("scopes")) { // need user permissions
                        Bundle extra = new Bundle();
                        extra.putString("appid", authRequest.getAuthParam().getAppid());
                        extra.putString("version", "1.0.1.01");
                        extra.putString("result", "success");
                        new AthenaCust("sdk_auth_scope_result", 7710).trackCommon(extra, null).submit();

                        Intent intent = new Intent(PalmPrevActivity.this, PalmAuthActivity2.class);
                        intent.putExtra("scopes", resp.toString());
                        intent.putExtra("auth_request", authRequest.getAuthRequestId());
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    // Any exception, whether a parse failure, a missing state or a rethrow from
                    // building the result, ends the request with 40104 and the exception message.
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                    onLoginError(40104, e.getMessage());
                }
            }
        });
    }

    /**
     * Exchanges an authorization code for a token after repeating the connectivity check. The
     * activity is passed in because this method is static. AuthResultCallback3 receives the code
     * along with the response type.
     */
    public static void requestToken(PalmPrevActivity activity, String authCode) {
        boolean isNetAvailable = false;
        ConnectivityManager manager = (ConnectivityManager) activity.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        if (manager != null){
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = manager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            ) {
                                isNetAvailable = true;
                            }
                        }
                    }
                } else {
                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        isNetAvailable = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!isNetAvailable) {
            activity.onLoginError(40103, "network unavailable");
            return;
        }
        Map<String, String> params = activity.authRequest.getAuthParam().toMap();
        // The caller's parameters are sent again, with the code added and grant_type set for the
        // exchange.
        params.put("code", authCode);
        params.put("grant_type", "authorization_code");
        try {
            activity.mPresenter.requestAuthToken(
                    activity,
                    params,
                    new AuthResultCallback3(activity, activity, AuthTokenRes.class, authCode));
        }catch (Exception e) {
            activity.onLoginError(40104, e.getMessage());

            Bundle extra = new Bundle();
            extra.putString("appid", activity.authRequest.getAuthParam().getAppid());
            extra.putString("version", "1.0.1.01");
            extra.putString("result", "failure");
            extra.putInt("errcode", 40104);
            new AthenaCust("sdk_auth_result", 7710).trackCommon(extra, null).submit();
        }
    }

    public final RequestOptions getAvatarOptions() {
        // One default portrait is used while loading, for a null URL (Glide's fallback case) and
        // on load error, so the view never stays empty.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.xn_palm_portrait_default)
                .fallback(R.drawable.xn_palm_portrait_default)
                .error(R.drawable.xn_palm_portrait_default);
        return options;
    }

}
