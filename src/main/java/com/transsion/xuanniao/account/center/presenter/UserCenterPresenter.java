package com.transsion.xuanniao.account.center.presenter;

import com.transsion.xuanniao.account.center.view.UserCenterActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;

import seltalio.auth.flow.AuthManager;

public class UserCenterPresenter extends BasePresenter<UserCenterActivity> {
    /** Signs out, only on this device when {@code force}, and closes the user center. */
    public void logout(boolean force) {
        AuthManager.getInstance().logout(view, force);
        view.finish();
    }
}
