/*
 * View contract that receives a fetched policy with the key of the requested page.
 */
package app.account.policy;

import android.app.Activity;

import com.transsion.xuanniao.account.model.data.PolicyRes;

public interface PrivacyView {
    void showPrivacyPolicy(PolicyRes policy, String key);

    Activity getActivity();
}
