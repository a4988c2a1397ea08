/*
 * Shows the user agreement and privacy policy entries and wires them only once the policy has been
 * fetched; until showPolicy runs, tapping them does nothing. Each entry opens WebViewActivity with
 * a title resource and the matching URL from the policy.
 */
package com.transsion.xuanniao.account.help.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.account.policy.PolicyPresenter;
import app.account.policy.PolicyView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.PolicyRes;

/** The help center: the user agreement and privacy policy entries, from the policy fetched when it opens. */
public class HelpCenterActivity extends BaseActivity implements PolicyView {
    public PolicyPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_policy);
        presenter = new PolicyPresenter();
        presenter.view = this;
        // The fetch starts on every creation, and its result arrives through showPolicy.
        presenter.fetchPolicy();
    }

    @Override
    public void showPolicy(PolicyRes policy) {
        // The listeners capture this policy; a later showPolicy replaces them.
        findViewById(R.id.userAgreement).setOnClickListener(v -> openPage(R.string.xn_user_agreement, policy.usageUrl));
        findViewById(R.id.privacyPolicy).setOnClickListener(v -> openPage(R.string.xn_privacy_policy, policy.privacyUrl));
    }

    public void openPage(int title, String url) {
        // title is passed as an int resource id, not as text.
        startActivity(new Intent(this, WebViewActivity.class).putExtra("title", title).putExtra("url", url));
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
