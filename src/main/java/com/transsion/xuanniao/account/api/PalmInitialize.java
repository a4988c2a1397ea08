/*
 * When this class is first initialized, its static block registers one anonymous account provider
 * with the XNManager singleton; nothing is registered until something loads the class. The
 * provider ties that registry to local account state: the "AccountPrefs" preferences hold the
 * login flags and the refresh time, the SecureAccountStore holder instance holds the tokens,
 * signing keys and cached account, and AuthManager runs the network authorization flows. setToken
 * writes the "is_logged_in" flag that isLogged reads back. applyKey sets the namespace and then,
 * at most until one success, uploads the signature public key. Requests go through ApiClient with
 * callbacks, so their results arrive later and never reach the caller directly.
 */
package com.transsion.xuanniao.account.api;

import seltalio.auth.flow.AccountCallback;
import seltalio.auth.flow.AuthConfig;
import seltalio.auth.flow.AuthManager;

import app.account.api.ApiUrls;
import app.account.http.ApiCallback;
import app.account.http.ApiClient;
import app.broadcast.BroadcastAction;
import app.broadcast.BroadcastSender;
import app.account.security.AppConfig;
import app.account.security.SecureAccountStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.ApplyKeyReq;
import com.transsion.xuanniao.account.model.data.CommReq;

import java.io.Serializable;
import java.util.HashMap;

import tech.palm.lib.athena.AthenaImpl;
import tech.palm.lib.net.BaseModeApp;

public class PalmInitialize implements Serializable {

    static {
        XNManager.getInstance().setAccountProvider(new XNManager.AccountProvider() {
            @Override
            public void applyKey(Context context, String key,boolean save) {
                // If reading the test-mode property throws, the error is only logged; the
                // namespace assignment and key upload below still run.
                try{
                    // Switch to the test server
                    if(save || ApiUrls.getBooleanProperty(context, "debug.palmsdk.test_mode", false)){
                        // Both mode fields become 2 together when save or the property is true;
                        // otherwise they keep whatever values they already had and are not reset.
                        BaseModeApp.MODE = 2;
                        PalmConstants.SERVER_MODE = 2;
                    }
                } catch (Exception e){
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                }
                AuthConfig.ConfigHolder.instance.namespace = key;
                // Only onSuccess sets the uploaded flag, so a failed or unanswered request leaves
                // it false and the next applyKey call tries again.
                if (SecureAccountStore.Holder.instance.ready && !SecureAccountStore.Holder.instance.isKeyUploaded()) {
                    boolean isNetworkConnected = false;
                    // A null context or missing service leaves isNetworkConnected false, which
                    // skips the upload.
                    if(context != null){
                        ConnectivityManager connectivityManager = (ConnectivityManager)(context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
                        if(connectivityManager != null){
                            try{
                                // On API 23 and later the active network counts as connected if it
                                // has any one of the four listed transports; older releases use
                                // NetworkInfo.isConnected instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    Network network = connectivityManager.getActiveNetwork();
                                    if(network != null) {
                                        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                                        if ((nc != null) && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                                            isNetworkConnected = true;
                                        }
                                    }
                                } else {
                                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                    if ((networkInfo != null) && networkInfo.isConnected()) {
                                        isNetworkConnected = true;
                                    }
                                }
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    if (isNetworkConnected) {
                        ApplyKeyReq req = new ApplyKeyReq();
                        req.publicKey1061 = SecureAccountStore.Holder.instance.getSignaturePublicKey(context);
                        req.keyId = SecureAccountStore.Holder.instance.getSignatureHash(context);
                        // retry is empty, so nothing is resent automatically; a success only
                        // records that the key is uploaded.
                        ApiCallback callback = new ApiCallback(context, "", BaseData.class){
                            @Override
                            public void retry() {
                            }
                            @Override
                            public void onSuccess(int code, Object data, String msg) {
                                SecureAccountStore.Holder.instance.setKeyUploaded(true);
                            }
                        };
                        // All three request fields are filled before the post is sent.
                        req.deviceId = ApiUrls.getDeviceId(context);
                        new ApiClient(context).post("/sdk/config/apply-key", req, callback);
                    }
                }
            }

            @Override
            public boolean isLogged(Context context) {
                // The flag defaults to false when setToken has never stored it.
                SharedPreferences sp =  context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE);
                boolean isLoggedIn = sp.getBoolean("is_logged_in", false);
                // As a side effect of a true result, the cached account's id is added to the
                // AthenaImpl headers; any exception there is ignored and does not change the
                // returned value.
                if(isLoggedIn){
                    try {
                        AccountRes accountRes = SecureAccountStore.Holder.instance.loadAccount();
                        if(accountRes!=null){
                            AthenaImpl.getInstance(context).addHeadAccountId(accountRes.xuanniaoId);
                        }
                    } catch (Exception e){
                    }
                }
                return isLoggedIn;
            }

            @Override
            public boolean refreshToken(Context context, String key, boolean save) {
                try {
                    long curTime = System.currentTimeMillis();
                    // A missing time defaults to 0, so the first call sees a huge gap and goes
                    // ahead.
                    long lastTime = context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).getLong("key_refresh_time", 0);
                    // Refresh at most once every seven days
                    if (7 * 24 * 60 * 60 * 1000 >= Math.abs(curTime-lastTime)) {
                        return false;
                    }
                    // AuthManager's result is returned as is; any exception above ends in false.
                    return AuthManager.getInstance().refreshToken(context, key, save);
                }catch (Exception e){
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                }
                return false;
            }

            @Override
            public void setToken(Context context, String accessToken, String refreshToken) {
                // A null or empty access token records the user as logged out. The same edit
                // always clears the login-timeout flag, and apply writes asynchronously.
                SecureAccountStore.Holder.instance.saveTokens(accessToken, refreshToken);
                boolean isLoggedIn = accessToken!=null&&accessToken.length()>0;
                context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("is_logged_in", isLoggedIn)
                        .putBoolean("is_login_time_out", false).apply();
                // Listeners receive notify=true and the new login state.
                Bundle bundle = new Bundle();
                bundle.putBoolean("notify", true);
                bundle.putBoolean("is_login", isLoggedIn);
                BroadcastSender.send(context, BroadcastAction.ACCOUNT_CHANGED, bundle);
            }

            @Override
            public String getAccountInfo(Context context) {
                // A cached account is returned at once as JSON.
                AccountRes accountRes = SecureAccountStore.Holder.instance.loadAccount();
                if(accountRes!=null){
                    return new Gson().toJson(accountRes);
                }
                // With no cached account, a profile fetch starts and null is returned; the
                // response goes to the AccountCallback, not to this caller.
                AuthManager authManager = AuthManager.getInstance();
                try {
                    AccountCallback callback = new AccountCallback(authManager, context, null, AccountRes.class);
                    ApiClient client = new ApiClient(context);
                    AppConfig cryptoKey = SecureAccountStore.Holder.instance.getOrCreateCryptoParams();
                    // The callback gets the same crypto parameters that are used to build the
                    // request.
                    callback.appConfig = cryptoKey;
                    HashMap params = new HashMap<>();
                    params.put("sign", "sign");
                    Object request = CommReq.generateReq(context, cryptoKey, params);
                    // An encrypted request is built in both cases, but only the ready path sends
                    // it; otherwise the raw params go to the plain endpoint.
                    if (SecureAccountStore.Holder.instance.ready) {
                        client.post("/sdk/account/get-profile-crypt", request, callback);
                    } else {
                        client.post("/sdk/account/get-profile", params, callback);
                    }
                } catch (Exception e) {
                    // Only the exception message is logged, and the method still returns null.
                    Log.d("com.palm.id.log", "getAccountFromNet e = " + e.getMessage());
                }
                return null;
            }

            @Override
            public void silentLogin(Context context, String key) {
                try{
                    // Failures are only logged; nothing is reported back to the caller.
                    AuthManager.getInstance().authorize(context, key);
                } catch (Exception e){
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                }
            }

            @Override
            public void silentLogout(Context context, boolean offline) {
                try{
                    // The offline flag is passed to AuthManager unchanged, and any exception is
                    // logged.
                    AuthManager.getInstance().logout(context, offline);
                } catch (Exception e){
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                }
            }
        });
    }
}
