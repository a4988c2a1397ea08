package com.transsion.xuanniao.account.center.view;

import app.account.dialog.AgreementDialog;

/** The user center's agreement listener: its field {@code activity} is the user center that signs out on "deny". */
public class UserCenterAgreementListener implements AgreementDialog.Listener {
    /**
     * Final, so the listener stays bound to the one user center that created it.
     */
    public final UserCenterActivity activity;

    public UserCenterAgreementListener(UserCenterActivity activity) {
        this.activity = activity;
    }
}
