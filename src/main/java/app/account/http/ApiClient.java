/*
 * Sends API calls through HttpClient, with the path resolved by ApiUrls and the answer delivered
 * asynchronously to the ApiCallback. GET turns a parameter object into the query string; POST
 * sends it as JSON.
 */
package app.account.http;

import android.content.Context;

import app.account.api.ApiUrls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import okhttp3.HttpUrl;

public class ApiClient {
    public final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /** GET with the fields of {@code params} (a map or a request object) as the query. */
    public void get(String path, Object params, ApiCallback callback) {
        HttpUrl.Builder url = HttpUrl.get(ApiUrls.url(path)).newBuilder();
        // Gson flattens params into a JSON object and leaves null fields out by default. Each
        // value must be a primitive, because getAsString throws on nested objects or arrays, and a
        // null params fails at getAsJsonObject.
        for (Map.Entry<String, JsonElement> entry : new Gson().toJsonTree(params).getAsJsonObject().entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue().getAsString());
        }
        HttpClient.CLIENT.newCall(HttpClient.newRequest(url.toString()).get().build()).enqueue(callback);
    }

    public void post(String path, Object body, ApiCallback callback) {
        new HttpClient().send(context, ApiUrls.url(path), body, callback);
    }
}
