/*
 * Offers the same two entries as the help center but fetches the policy on each tap. The presenter
 * gets the key usage or privacy and hands it back with the policy to showPrivacyPolicy, which
 * picks the title and the URL. Both entries open WebViewActivity.
 */
package com.transsion.xuanniao.account.help.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.account.policy.PrivacyPresenter;
import app.account.policy.PrivacyView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.PolicyRes;

/** The privacy center: each entry fetches the policy and opens the page of its key. */
public class PrivacyCenterActivity extends BaseActivity implements PrivacyView {
    public PrivacyPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_policy);
        presenter = new PrivacyPresenter();
        presenter.view = this;
        // The key passed here comes back unchanged in showPrivacyPolicy.
        findViewById(R.id.userAgreement).setOnClickListener(v -> presenter.fetchPrivacyPolicy("usage"));
        findViewById(R.id.privacyPolicy).setOnClickListener(v -> presenter.fetchPrivacyPolicy("privacy"));
    }

    @Override
    public void showPrivacyPolicy(PolicyRes policy, String key) {
        // Any key other than usage opens the privacy policy; for example, privacy gives
        // xn_privacy_policy and privacyUrl.
        boolean usage = "usage".equals(key);
        // title goes as an int resource id, as in the help center.
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("title", usage ? R.string.xn_user_agreement : R.string.xn_privacy_policy)
                .putExtra("url", usage ? policy.usageUrl : policy.privacyUrl));
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the activity from the presenter.
        presenter.view = null;
    }
}
