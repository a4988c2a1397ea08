package com.transsion.xuanniao.account.center.view;

import app.account.dialog.AgreementDialog;

/** The user center's agreement listener: its field {@code val$a} is the user center that signs out on "deny". */
public class UserCenterActivity$a implements AgreementDialog.Listener {
    public final UserCenterActivity val$a;

    public UserCenterActivity$a(UserCenterActivity activity) {
        this.val$a = activity;
    }
}
