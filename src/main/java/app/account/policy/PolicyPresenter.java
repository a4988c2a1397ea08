/*
 * Loads the policy response for the help-center screen and keeps it in policy. A second
 * fetchPolicy then shows the cached data with no loading view or request. On the first call it
 * shows loading, issues the GET, and on success hides loading, caches and displays the data. Both
 * callbacks do nothing once the view is detached.
 */
package app.account.policy;

import android.text.TextUtils;

import app.account.api.ApiUrls;
import app.account.http.ApiCallback;
import app.account.http.ApiClient;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.help.view.HelpCenterActivity;
import com.transsion.xuanniao.account.model.data.PolicyRes;

import java.util.HashMap;

public class PolicyPresenter extends BasePresenter<PolicyView> {

    /**
     * Null until the first successful response; after that it is never refetched by this
     * presenter.
     */
    public PolicyRes policy;

    public void fetchPolicy() {
        if (policy != null) {
            view.showPolicy(policy);
            return;
        }
        getHelpActivity().showLoading(getHelpActivity().getString(R.string.xn_loading));
        HelpCenterActivity activity = getHelpActivity();
        String language = ApiUrls.getLanguage(getHelpActivity());
        String type = TextUtils.equals(getHelpActivity().getPackageName(), "tech.palm.id") ? "seltaLio" : "sdk";

        ApiCallback<PolicyRes> policyApiCallback = new ApiCallback<PolicyRes>(getHelpActivity(), PolicyRes.class) {
            @Override
            public void retry() {
                // A detached view stops the retry before fetchPolicy touches getHelpActivity or
                // the view.
                if (!isViewAttached()) {
                    return;
                }
                fetchPolicy();
            }

            @Override
            public void onSuccess(int code, PolicyRes data, String msg) {
                // When detached, the response is dropped entirely: loading is not hidden and
                // nothing is cached, so the next fetchPolicy goes back to the network.
                if (!isViewAttached()) {
                    return;
                }
                getHelpActivity().hideLoading();
                PolicyPresenter.this.policy = data;
                PolicyPresenter.this.view.showPolicy(data);
            }
        };
        HashMap params = new HashMap<>();
        params.put("type", type);
        params.put("language", language.replaceAll("\\+", "-"));
        new ApiClient(activity).get("/app/policy/get", params, policyApiCallback);
    }

    /**
     * view.getActivity() must return a HelpCenterActivity, or this cast throws.
     */
    public final HelpCenterActivity getHelpActivity() {
        return (HelpCenterActivity) view.getActivity();
    }
}
