package com.transsion.xuanniao.account.login.view;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

/**
 * The sign-in screen that the authorization screens open (extras isFinish, source, auth_request) when no user is
 * signed in or the sign-in timed out. The sign-in itself is not part of this module's code.
 */
public class LoginActivity extends BaseActivity {
}
