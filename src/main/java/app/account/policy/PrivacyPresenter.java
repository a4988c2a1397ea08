/*
 * Fetches the policy response for the privacy-center screen on every call, with no caching. It
 * sends the same type and language parameters to the same endpoint as the other policy requests.
 * The caller's key goes into the callback, and on success the data plus the msg value are handed
 * to showPrivacyPolicy. Retry and success both stop if the view has been detached.
 */
package app.account.policy;

import android.text.TextUtils;

import app.account.api.ApiUrls;
import app.account.http.ApiCallback;
import app.account.http.ApiClient;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.help.view.PrivacyCenterActivity;
import com.transsion.xuanniao.account.model.data.PolicyRes;

import java.util.HashMap;

public class PrivacyPresenter extends BasePresenter<PrivacyView> {

    public void fetchPrivacyPolicy(final String key) {
        getPrivacyActivity().showLoading(getPrivacyActivity().getString(R.string.xn_loading));
        PrivacyCenterActivity activity = getPrivacyActivity();
        String language = ApiUrls.getLanguage(getPrivacyActivity());
        String type = TextUtils.equals(getPrivacyActivity().getPackageName(), "tech.palm.id") ? "seltaLio" : "sdk";

        // Unlike PolicyPresenter, the key is passed as the callback's second argument.
        ApiCallback<PolicyRes> policyApiCallback = new ApiCallback<PolicyRes>(getPrivacyActivity(),key,PolicyRes.class) {
            @Override
            public void retry() {
                if (!isViewAttached()) {
                    return;
                }
                // Retry repeats the request with the same key.
                fetchPrivacyPolicy(key);
            }

            @Override
            public void onSuccess(int code, PolicyRes data, String msg) {
                // A detached view leaves the loading indicator as it is and discards the data.
                if (!isViewAttached()) {
                    return;
                }
                getPrivacyActivity().hideLoading();
                view.showPrivacyPolicy(data,msg);
            }
        };
        HashMap params = new HashMap<>();
        params.put("type", type);
        params.put("language", language.replaceAll("\\+", "-"));
        new ApiClient(activity).get("/app/policy/get", params, policyApiCallback);
    }

    /**
     * view.getActivity() must be a PrivacyCenterActivity, or this cast fails.
     */
    public final PrivacyCenterActivity getPrivacyActivity() {
        return (PrivacyCenterActivity) view.getActivity();
    }
}
