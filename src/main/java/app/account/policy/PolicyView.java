/*
 * View contract that receives a fetched policy and exposes its activity.
 */
package app.account.policy;

import android.app.Activity;

import com.transsion.xuanniao.account.model.data.PolicyRes;

public interface PolicyView {
    void showPolicy(PolicyRes policy);

    Activity getActivity();
}
