/*
 * Shows a consent screen for a pending third-party authorization request and sends the user's
 * choice to the server. onCreate finds the request by id and sends signed-out users to
 * LoginActivity. Otherwise it shows the account's avatar and name, the calling app's label and
 * icon, and a checkbox list of scopes parsed from the "scopes" JSON extra. Agree posts the
 * approvals through submitAuthorization. The response then either triggers one token refresh and
 * resubmit, hands off to requestToken for a code exchange, or builds a result bundle for
 * authRequest.setResult. Reject, back and up cancel the request.
 */
package com.transsion.xuanniao.account.auth.view;

import account.sdk.core.impl.auth.data.ScopeRequest;
import app.auth.callback.AvatarLoader;
import app.auth.callback.AuthResultCallback2;
import app.account.api.ApiUrls;
import app.account.avatar.AvatarDownloadTask;
import app.account.security.SecureAccountStore;
import app.auth.presenter.LoginPresenter;
import app.auth.presenter.LoginView;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.transsion.athenacust.AthenaCust;
import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.widget.RoundImageView;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LoginView so LoginPresenter can call back into onTokenRefreshed, onLoginTimeout and
 * onLoginError, and reaches the presenter's client for the consent POST.
 */
public class PalmAuthActivity2 extends BaseActivity implements LoginView {

    public static int requestCode;
    /**
     * Null only when the id is unknown, and onCreate then finishes at once, which is why the
     * lifecycle handlers below check for null.
     */
    public PalmAuthRequest authRequest;
    /**
     * view is set to this in onCreate and cleared in onDestroy; its client sends the consent
     * request.
     */
    public LoginPresenter presenter;
    /**
     * Limits a 40055 response to a single refresh-and-resubmit cycle; once true, another 40055 is
     * reported through onLoginError.
     */
    public boolean reauthorized = false;
    /**
     * Built from the "scopes" extra; it stays null when that extra is empty or fails to parse, and
     * setupListeners is then never called.
     */
    public ScopeRequest scopeRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String requestId = null;
        // Saved state is read first so a recreated activity keeps the request id written by
        // onSaveInstanceState; the Intent extra is the fallback.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getString("auth_request");
        }
        if (requestId == null){
            requestId = getIntent().getStringExtra("auth_request");
        }
        authRequest = PalmAuthManager.getInstance(this).getAuthRequest(requestId);
        // An unknown id yields null; the activity finishes without reporting anything to a
        // request.
        if (authRequest == null) {
            finish();
            return;
        }

        presenter = new LoginPresenter();
        presenter.view = this;
        // 首先判断是否已登录，若未登录，则跳转至登录页面
        SharedPreferences sharedPreferences = getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, so it counts as signed out.
        boolean loggedIn = sharedPreferences.getBoolean("is_logged_in", false);
        if (!loggedIn){
            // Hands the same request id and caller package to LoginActivity and finishes; no
            // cancel or result is sent to authRequest on this path.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("isFinish", true);
            intent.putExtra("source", authRequest.getAuthParam().getPkgName());
            intent.putExtra("auth_request", authRequest.getAuthRequestId());
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.xn_activity_palm_auth2);

            // Configure the action bar title
            ActionBar actionBar = getActionBar();
            // The mask covers custom, home and title but the options set only custom, so the
            // custom bar view is shown and the default home and title are cleared.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM , ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            // Taps on this up arrow reach onOptionsItemSelected as android.R.id.home, which
            // cancels the request.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.xn_action_bar);
            TextView titleTv = actionBar.getCustomView().findViewById(R.id.title);
            titleTv.setText(R.string.sdk_text_actionbar);
            View iv = actionBar.getCustomView().findViewById(R.id.questionImage);
            iv.setVisibility(View.GONE);

            AccountRes account = SecureAccountStore.Holder.instance.loadAccount();
            // With no stored account the avatar and name views keep their layout defaults.
            if (account != null) {
                RoundImageView portrait = findViewById(R.id.portrait);
                boolean isAvailable = ApiUrls.isStorageAvailable(this);
                // Without usable storage Glide loads the URL directly, with the default portrait
                // as placeholder, fallback and error image.
                if (!isAvailable) {
                    Glide.with(getApplicationContext()).load(account.avatarUrl).apply(avatarOptions()).into(portrait);
                } else {
                    Bitmap bitmap = null;
                    if(!TextUtils.isEmpty(account.avatarUrl) && ApiUrls.isStorageAvailable(this)) {
                        String fileName = account.avatarUrl.substring(account.avatarUrl.lastIndexOf("/"));
                        String savePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/" + fileName;
                        //判断是否存在缓存文件；
                        try {
                            // decodeFile returns null for a missing or undecodable file, which
                            // leads into the download branch below.
                            bitmap = BitmapFactory.decodeFile(savePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // On a cache miss the whole avatar directory is removed first, clearing files
                    // cached for earlier avatar URLs.
                    if (bitmap == null) {
                        //查看是否有过期缓存文件需要删除
                        if (ApiUrls.isStorageAvailable(this)) {
                            File avatarDirectory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/");
                            if (avatarDirectory.exists()) {
                                ApiUrls.delete(avatarDirectory);
                            }
                        }
                        String path = account.avatarUrl;
                        AvatarLoader avatarLoader = new AvatarLoader(this, account, portrait);
                        if (!TextUtils.isEmpty(path) && path.lastIndexOf("/") != -1 &&  ApiUrls.isStorageAvailable(this)) {
                            //使用头像下载接口：头像缓存到本地路径 files/Pictures/OriPicture/avatar/
                            String fileName = path.substring(path.lastIndexOf("/"));
                            File avatarFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/" + fileName);
                            // The directory was just deleted, so the parent folders are recreated
                            // before the download writes there.
                            if (!avatarFile.exists()) {   //缓存文件夹不存在，创建文件夹
                                avatarFile.getParentFile().mkdirs();
                            }
                            final String localPath = avatarFile.getPath();
                            // The download runs on a plain background thread, with avatarLoader
                            // passed to the task as its callback.
                            new Thread(new AvatarDownloadTask(path, localPath, avatarLoader)).start();
                        } else {
                            // With no usable URL or storage, avatarLoader is told on the main
                            // thread that nothing was downloaded.
                            avatarLoader.onDownloaded(null);
                        }
                    } else {
                        portrait.setImageBitmap(bitmap);
                    }
                }
                TextView nickName = findViewById(R.id.nickName);
                // An empty or null nickname falls back to the username.
                if(TextUtils.isEmpty(account.nickname)){
                    nickName.setText(account.username);
                }else {
                    nickName.setText(account.nickname);
                }
            }


            /**
             * 填充应用信息UI区域
             */
            String pkgName = authRequest.getAuthParam().getPkgName();
            PackageManager packageManager = getPackageManager();
            try {
                // If the package cannot be resolved, the exception is only logged and the app
                // name, icon and declaration keep their layout values.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                CharSequence appLabel = packageManager.getApplicationLabel(applicationInfo);
                ((TextView) findViewById(R.id.tvAppName)).setText(getString(R.string.sdk_text_auth_tips, appLabel));
                ((ImageView) findViewById(R.id.ivAppIcon)).setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
                ((TextView) findViewById(R.id.tvDeclare)).setText(getString(R.string.sdk_text_declare, appLabel));
            } catch (Exception e) {
                Log.d("com.palm.id.log" , Log.getStackTraceString(e));
            }

            /**
             * 处理认证scopes请求
             */
            String json = getIntent().getStringExtra("scopes"); // 从Intent中获取JSON数据
            // A missing or empty extra finishes without calling onCancel; the show event below is
            // still recorded.
            if (TextUtils.isEmpty(json)) {
                finish();
            } else {
                try {
                    // 解析JSON数据
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing "scopes" array or request id throws into the catch below, leaving
                    // scopeRequest null and both buttons without listeners.
                    JSONArray scopesArray = jsonObject.getJSONArray("scopes");
                    List<ScopeRequest.ScopeItem> scopeItems = new ArrayList<>();
                    for (int i = 0; i < scopesArray.length(); i++) {
                        JSONObject scopeObj = scopesArray.getJSONObject(i);
                        // 构建ScopeItem对象
                        ScopeRequest.ScopeItem scopeItem = new ScopeRequest.ScopeItem(scopeObj);
                        scopeItems.add(scopeItem);
                    }
                    // 构建ScopeRequest对象
                    String authRequestId = jsonObject.getString("authorization_request_id");
                    scopeRequest = new ScopeRequest(authRequestId, scopeItems);
                    // Called only after scopeRequest exists, because both the adapter and the
                    // Agree handler dereference it.
                    setupListeners();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        //埋点
        Bundle bundle = new Bundle();
        bundle.putString("appid", authRequest.getAuthParam().getAppid());
        bundle.putString("version", "1.0.1.01");
        new AthenaCust("sdk_auth_show", 7710).trackCommon(bundle,null).submit();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The adapter holds scopeRequest.scopes itself, so checkbox toggles change the same items that
     * toApprovalMap later turns into the approval parameters.
     */
    public void setupListeners(){
        // 初始化列表
        ListView listView = findViewById(R.id.listView);
        ScopeAdapter adapter = new ScopeAdapter(this, scopeRequest.scopes);
        listView.setAdapter(adapter);

        // 设置按钮点击事件
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //埋点
                Bundle bundle = new Bundle();
                bundle.putString("appid", authRequest.getAuthParam().getAppid());
                bundle.putString("version", "1.0.1.01");
                bundle.putString("button", "allow");
                new AthenaCust("sdk_auth_cl", 7710).trackCommon(bundle,null).submit();

                // An empty or null approval map makes submitAuthorization cancel the request,
                // exactly as Reject does.
                submitAuthorization(scopeRequest.toApprovalMap());
            }
        });

        findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //埋点
                Bundle bundle = new Bundle();
                bundle.putString("appid", authRequest.getAuthParam().getAppid());
                bundle.putString("version", "1.0.1.01");
                bundle.putString("button", "reject");
                new AthenaCust("sdk_auth_cl", 7710).trackCommon(bundle,null).submit();
                // Cancel is reported before finishing so the caller gets an outcome.
                authRequest.onCancel();
                finish();
            }
        });
    }

    /**
     * Token成功，继续提交授权
     * */
    @Override
    public void onTokenRefreshed() {
        // Runs after the single 40055-triggered refresh; reauthorized stays true, so a further
        // 40055 ends in onLoginError.
        submitAuthorization(scopeRequest.toApprovalMap());
    }
    @Override
    public void onLoginTimeout() {
        // Same redirect as the signed-out branch of onCreate, used when the presenter reports a
        // timed-out login.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isFinish", true);
        intent.putExtra("source", authRequest.getAuthParam().getPkgName());
        intent.putExtra("auth_request", authRequest.getAuthRequestId());
        startActivity(intent);
        finish();
    }

    @Override
    public void onLoginError(int errCode, String errorMsg) {
        // Also reached from OkHttp's callback thread through submitAuthorization's Callback; the
        // error code and message are passed to the request before finishing.
        if (authRequest != null) {
            authRequest.setException(errCode, errorMsg);
        }
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the loading dialog that submitAuthorization shows, so it does not stay up after
        // the screen is no longer visible.
        hideLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (authRequest != null) {
            // Stores the id that onCreate reads first on recreation.
            outState.putString("auth_request", authRequest.getAuthRequestId());
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the request is then cancelled so the caller is not left
        // without an outcome.
        super.onBackPressed();
        if (authRequest != null){
            authRequest.onCancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up arrow cancels and finishes; the call still falls through to super.
        if(item.getItemId() == android.R.id.home){
            if (authRequest != null) {
                authRequest.onCancel();
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the presenter's reference to this activity once it is destroyed.
        if (presenter != null) {
            presenter.view = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the same default portrait while loading, for a null URL and on failure.
     */
    public final RequestOptions avatarOptions() {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.xn_portrait_default)
                .fallback(R.drawable.xn_portrait_default)
                .error(R.drawable.xn_portrait_default);
        return requestOptions;
    }

    // 判断当前是否有可用网络（WiFi、蜂窝、VPN、以太网）
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities == null) {
                    return false;
                }
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the consent form to the authorize_confirm endpoint with bearer token, language, app
     * signature and package headers. The async Callback decides between error reporting, one token
     * refresh, a token exchange via requestToken, or returning the auth code directly.
     */
    public final void submitAuthorization(Map<String, Object> params) {
        // Offline means no request is sent and the flow ends with code 40103.
        if (!isNetworkConnected(this)) {
            onLoginError(40103, "network unavailable");
            return;
        }
        // Nothing approved is treated as a refusal: cancel and finish.
        if (params == null || params.isEmpty()) {
            authRequest.onCancel();
            finish();
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + SecureAccountStore.Holder.instance.getToken());
        headers.put("Language", getResources() != null?getResources().getString(R.string.xn_language):"");

        // 添加认证参数
        final PalmAuthParam authParam = authRequest.getAuthParam();
        headers.put("AppSign", authParam.getAppSign());
        headers.put("AppPackage", authParam.getPkgName());
        // Copies the approvals so the caller's map is untouched; the two fixed fields are put last
        // and override the same keys if present.
        HashMap<String, Object> param = new HashMap<>(params);
        param.put("user_oauth_approval", true);
        param.put("authorization_request_id", scopeRequest.authRequestId);
        showLoading(getString(R.string.xn_loading_login));
        Callback callback = new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("com.palm.id.log" , Log.getStackTraceString(e));
                onLoginError(40104, e.getMessage());
                //埋点
                Bundle bundle = new Bundle();
                bundle.putString("appid", authRequest.getAuthParam().getAppid());
                bundle.putString("version", "1.0.1.01");
                bundle.putString("result", "failure");
                new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle,null).submit();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    // The HTTP status is only logged; the outcome depends solely on the JSON
                    // fields, and non-JSON bodies throw into the outer catch as 40104.
                    int code = response.code();
                    String responseBody = response.body().string();
                    Log.d("com.palm.id.log", "onResponse code = " + code);
                    if (code != 200) {
                        Log.d("com.palm.id.log", "onResponse body = " + responseBody);
                    }
                    JSONObject json = new JSONObject(responseBody);
                    int errorCode = json.optInt("errorCode", 0);
                    // Two error shapes are accepted: errorCode with error_description, checked
                    // first, or code with message. A non-numeric auth code reads as 0 through
                    // optInt, so a success body like {"state":"s1","code":"Xy9"} reaches the else
                    // branch.
                    if (errorCode > 0 || json.optInt("code", 0) > 0) {
                        String errorMsg;
                        if (errorCode > 0) {
                            errorMsg = json.optString("error_description");
                            onLoginError(errorCode, errorMsg);
                        } else {
                            errorCode = json.optInt("code", 0);
                            errorMsg = json.optString("message");
                            // For code 40055 the first time, the token is refreshed and the
                            // presenter later calls onTokenRefreshed, which resubmits; the failure
                            // event below is still recorded for that attempt.
                            if(errorCode == 40055 && !reauthorized){
                                reauthorized = true;
                                presenter.refreshToken(PalmAuthActivity2.this);
                            }else {
                                onLoginError(errorCode, errorMsg);
                            }
                        }
                        //埋点
                        Bundle bundle = new Bundle();
                        bundle.putString("appid", authRequest.getAuthParam().getAppid());
                        bundle.putString("version", "1.0.1.01");
                        bundle.putString("result", "failure");
                        bundle.putInt("errcode", errorCode);
                        new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle,null).submit();
                    }else {
                        // The returned state must equal the caller's original state; getString
                        // throws when "state" is absent, which the outer catch reports as 40104.
                        String state = json.getString("state");
                        if(!TextUtils.equals(state,authParam.getState())){
                            onLoginError(40104, "state data error");
                            return;
                        }
                        if(!json.has("code")){
                            onLoginError(40104, "code data error");
                            return;
                        }
                        // Callers asking for a token get a code exchange through requestToken; the
                        // rest receive the raw auth code in the result bundle.
                        if(authParam.isReqToken()) {
                            //请求 token 进行交换
                            requestToken(PalmAuthActivity2.this, json.getString("code"));
                        }else {
                            //获取授权信息
                            Bundle bundle = new Bundle();
                            try {
                                AccountRes accountRes = SecureAccountStore.Holder.instance.loadAccount();
                                if (accountRes != null) {
                                    JSONObject userInfo = new JSONObject();
                                    userInfo.put("nickName", accountRes.nickname);
                                    userInfo.put("userName", accountRes.username);
                                    userInfo.put("avatarUrl", accountRes.avatarUrl);
                                    bundle.putString("user_info", userInfo.toString());
                                    // Only the hash of the id string is exposed, e.g. "abc"
                                    // becomes "96354"; a null id throws and ends in the catch
                                    // below.
                                    bundle.putString("linked_id", String.valueOf(accountRes.xuanniaoId.hashCode()));  // 用来标识对应的xuanniao帐号
                                    bundle.putString("linked_pkg", getPackageName());                                       // 用来标识对应的xuanniao包
                                }
                                JSONObject tokenInfo = new JSONObject();
                                tokenInfo.put("auth_code", json.getString("code"));
                                // optString yields "" when the response has no open_id.
                                tokenInfo.put("open_id", json.optString("open_id"));
                                bundle.putString("token_info", tokenInfo.toString());
                            } catch (Exception e){
                                Log.d("com.palm.id.log" , Log.getStackTraceString(e));
                                // Rethrown so the outer catch reports it as 40104 instead of
                                // returning a partial bundle.
                                throw e;
                            }
                            //埋点
                            Bundle b = new Bundle();
                            b.putString("appid", authRequest.getAuthParam().getAppid());
                            b.putString("version", "1.0.1.01");
                            b.putString("result", "success");
                            new AthenaCust("sdk_auth_result", 7710).trackCommon(b,null).submit();

                            // The result bundle is delivered before the activity finishes.
                            authRequest.setResult(bundle);
                            finish();
                        }
                    }
                }catch (Exception e){
                    Log.d("com.palm.id.log" , Log.getStackTraceString(e));
                    onLoginError(40104, e.getMessage());
                }
            }
        };
        String url = GslbSdk.getDomain(ApiUrls.url("/oauth/authorize_confirm"), true);
        Log.d("com.palm.id.log", "url = " + url);
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Headers with empty keys or values are skipped, e.g. an empty Language string or
                // a null AppSign.
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (param.size() > 0) {
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                // Values are sent as their toString, so the approval flag goes out as "true".
                formBuilder.add(entry.getKey(), entry.getValue().toString());
            }
        }
        requestBuilder.post(formBuilder.build());
        // enqueue returns at once; both Callback methods then run on an OkHttp worker thread.
        presenter.client.newCall(requestBuilder.build()).enqueue(callback);
    }


    /**
     * Exchanges the auth code for a token, using the caller's auth parameters plus code and
     * grant_type=authorization_code. AuthResultCallback2 handles the asynchronous outcome; only
     * exceptions thrown while starting the request are reported here, as 40104 with a failure
     * event.
     */
    public static void requestToken(PalmAuthActivity2 activity, String code) {
        if (!isNetworkConnected(activity)) {
            activity.onLoginError(40103, "network unavailable");
            return;
        }
        Map<String, String> map = activity.authRequest.getAuthParam().toMap();
        map.put("code", code);
        map.put("grant_type", "authorization_code");
        try {
            //请求token
            AuthResultCallback2 callback = new AuthResultCallback2(activity, activity, AuthTokenRes.class,code);
            activity.presenter.requestAuthToken(activity, map, callback);
        }catch (Exception e){
            activity.onLoginError(40104, e.getMessage());

            //埋点
            Bundle bundle = new Bundle();
            bundle.putString("appid", activity.authRequest.getAuthParam().getAppid());
            bundle.putString("version", "1.0.1.01");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40104);
            new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle,null).submit();
        }
    }


    /**
     * Renders each scope as a title plus checkbox, reusing rows through the ScopeViewHolder stored
     * in the view tag.
     */
    public static class ScopeAdapter extends BaseAdapter {

        public static class ScopeViewHolder {
            public TextView title;
            public CheckBox checkBox;
        }

        public final LayoutInflater inflater;
        public final List<ScopeRequest.ScopeItem> scopes;

        public ScopeAdapter(Context context, List<ScopeRequest.ScopeItem> scopes) {
            this.inflater = LayoutInflater.from(context);
            this.scopes = scopes;
        }

        @Override
        public int getCount() {
            // A null scope list shows an empty list.
            return scopes == null ? 0 : scopes.size();
        }

        @Override
        public Object getItem(int position) {
            return scopes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScopeViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.xn_item_scope, parent, false);
                holder = new ScopeViewHolder();
                holder.title = convertView.findViewById(R.id.tvTitle);
                holder.checkBox = convertView.findViewById(R.id.cbChecked);
                convertView.setTag(holder);
            } else {
                holder = (ScopeViewHolder) convertView.getTag();
            }

            ScopeRequest.ScopeItem item = scopes.get(position);
            holder.title.setText(item.title);
            // Required scopes are disabled and always shown checked, whatever their stored checked
            // flag holds.
            holder.checkBox.setEnabled(!item.required);
            // The old listener is removed before setChecked, so a recycled row does not write this
            // item's state into the item it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.required || item.checked);

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The toggle is written onto the item object shared with scopeRequest.scopes,
                    // so it is what Agree submits.
                    item.checked = isChecked;
                }
            });

            return convertView;
        }
    }

}
