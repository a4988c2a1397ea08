/*
 * Issues the captcha fetch and the SMS send and verify calls for one scene through ApiClient. The
 * scene travels as a query parameter on each call.
 */
package app.service.request;

import android.content.Context;

import app.account.http.ApiCallback;
import app.account.http.ApiClient;

import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.VerifyCodeReq;

import java.util.HashMap;
import java.util.Map;

/** The verification requests of one scene (e.g. RESET_PASSWORD). */
public class RequestTask {
    public final String scene;

    public RequestTask(String scene) {
        this.scene = scene;
    }

    public void fetchCaptcha(Context context, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        // ApiClient.get turns this map into the query scene=value.
        params.put("scene", scene);
        new ApiClient(context).get("/sdk/captcha/get", params, callback);
    }

    public void submit(Context context, AcquireCodeReq request, ApiCallback callback) {
        // The scene is appended without URL encoding, so it must hold only characters that are
        // valid in a query.
        new ApiClient(context).post("/sdk/sms/send-code?scene=" + scene, request, callback);
    }

    /**
     * The overloads pick the endpoint by request type: AcquireCodeReq sends a code and
     * VerifyCodeReq checks one.
     */
    public void submit(Context context, VerifyCodeReq request, ApiCallback callback) {
        new ApiClient(context).post("/sdk/sms/verify-code?scene=" + scene, request, callback);
    }
}
