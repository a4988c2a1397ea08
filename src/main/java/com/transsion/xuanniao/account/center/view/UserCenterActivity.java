package com.transsion.xuanniao.account.center.view;

import android.os.Bundle;

import app.account.dialog.AgreementDialog;

import com.transsion.xuanniao.account.center.presenter.UserCenterPresenter;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

/** The user center: asks for the user agreement and privacy policy when it opens. */
public class UserCenterActivity extends BaseActivity {
    public UserCenterPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets its view before the dialog shows, so isViewAttached is already true
        // when the dialog answers.
        presenter = new UserCenterPresenter();
        presenter.view = this;
        // The dialog shows on every creation, so a recreated user center asks again.
        new AgreementDialog(this, new UserCenterAgreementListener(this)).show();
    }
}
