package app.account.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.account.security.SecureAccountStore;

import com.google.gson.Gson;
import com.transsion.gslb.GslbSdk;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build();

    /** Posts {@code params} as JSON and waits for the answer; null when the server can't be reached. */
    public Response execute(Context context, String url, Object params) {
        try {
            return CLIENT.newCall(newRequest(url).post(jsonBody(params)).build()).execute();
        } catch (IOException e) {
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            return null;
        }
    }

    /** Posts {@code body} (null allowed) as JSON; the answer goes to the callback. */
    public void send(Context context, String url, Object body, ApiCallback callback) {
        CLIENT.newCall(newRequest(url).post(jsonBody(body)).build()).enqueue(callback);
    }

    /** A request to {@code url} that carries the signed-in user's access token. */
    public static Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder().url(GslbSdk.getDomain(url, true));
        String token = SecureAccountStore.Holder.instance.getToken();
        if (!TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    public static RequestBody jsonBody(Object body) {
        return RequestBody.create(body == null ? "{}" : new Gson().toJson(body), JSON);
    }
}
