/*
 * Turns an OkHttp response into a typed result or a BaseData error and posts it to the main
 * thread. onResponse reads the body once and decrypts it with appConfig when one is set, then
 * parses it with Gson. A failed status or any parse or decrypt exception becomes a BaseData, whose
 * code defaults to the HTTP status.
 */
package app.account.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import app.account.security.AppConfig;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import seltalio.auth.flow.AuthManager;

/**
 * Parses an answer into {@code resClass} and hands it on on the main thread: {@link #onSuccess} for a success,
 * {@link #onFailure(BaseData, String)} for an error body or an I/O failure. An answer 40055 (access token expired)
 * refreshes the token once and then calls {@link #retry()}.
 */
public abstract class ApiCallback<T> implements Callback {
    public final Context context;
    public final String tag;
    public final Class<T> resClass;
    /** Set for an encrypted request: the answer is decrypted with it. */
    public AppConfig appConfig;
    /**
     * Guards the single token refresh. It stays true afterwards, so a second 40055 on the same
     * instance goes to onFailure.
     */
    public boolean tokenRefreshed;

    public ApiCallback(Context context, Class<T> resClass) {
        this(context, null, resClass);
    }

    public ApiCallback(Context context, String tag, Class<T> resClass) {
        this.context = context;
        this.tag = tag;
        this.resClass = resClass;
    }

    public abstract void retry();

    public abstract void onSuccess(int code, T data, String tag);

    /**
     * The default handling only shows a toast, and only for a non-empty message.
     */
    public void onFailure(BaseData data, String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        BaseData data = new BaseData();
        // I/O failures are reported as code 40104 with the exception's message.
        data.code = 40104;
        data.message = e.getMessage();
        runOnMain(() -> onFailure(data, data.message));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final int httpCode = response.code();
        // A body can be read only once, so it is kept as a string for both the success path and
        // the error path.
        String body = response.body() == null ? "" : response.body().string();
        BaseData error = null;
        try {
            if (response.isSuccessful()) {
                if (appConfig != null) {
                    // An encrypted answer carries its ciphertext as Base64 in the JSON field data;
                    // it is decrypted to UTF-8 JSON and then parsed like a plain body.
                    byte[] data = Base64.decode(JsonParser.parseString(body).getAsJsonObject().get("data").getAsString(), Base64.NO_WRAP);
                    body = new String(appConfig.doFinal(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
                }
                // An empty body parses to null data here; a decryption or parse exception falls to
                // the catch.
                final T data = new Gson().fromJson(body, resClass);
                runOnMain(() -> onSuccess(httpCode, data, tag));
                return;
            }
            error = new Gson().fromJson(body, BaseData.class);
        } catch (Exception e) {
            error = new BaseData();
            error.message = e.getMessage();
        }
        // Gson returns null for an empty body, so an empty BaseData stands in.
        if (error == null) {
            error = new BaseData();
        }
        // A body without its own code takes the HTTP status. For example, a 500 with body {} gives
        // code 500, and a decryption failure on a 200 gives code 200.
        if (error.code == 0) {
            error.code = httpCode;
        }
        // Only the first 40055 triggers a refresh. If refreshToken returns false, the error still
        // goes to onFailure.
        if (error.code == 40055 && !tokenRefreshed) {
            tokenRefreshed = true;
            if (AuthManager.getInstance().refreshToken(context, null, true)) {
                runOnMain(this::retry);
                return;
            }
        }
        final BaseData failure = error;
        runOnMain(() -> onFailure(failure, failure.message));
    }

    public static void runOnMain(Runnable runnable) {
        // Each call binds a new Handler to the main looper, so it can be called from any thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
