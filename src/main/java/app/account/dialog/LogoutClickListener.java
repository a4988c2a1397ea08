/*
 * Handles the deny button of the agreement dialog. It first reports a "deny" event with the stored
 * user agreement and privacy versions, which fall back to bundled resource strings when none were
 * saved. Then, if the dialog has a listener, it asks the user-center presenter to log out, forced
 * or not according to a boolean resource.
 */
package app.account.dialog;

import android.content.DialogInterface;

import app.account.prefs.AccountPrefs;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.center.view.UserCenterActivity;
import com.transsion.xuanniao.account.center.view.UserCenterAgreementListener;

import tech.palm.lib.athena.AthenaImpl;

/**
 * 协议弹窗"拒绝"按钮点击事件监听器
 * 功能：处理用户拒绝协议的逻辑
 * 1. 记录用户点击操作（用于数据统计）
 * 2. 通知用户中心执行登出操作
 */
public class LogoutClickListener implements DialogInterface.OnClickListener {
    // 对话框引用，用于获取上下文和回调
    public final AgreementDialog dialog;

    /**
     * 构造函数
     *
     * @param dialog 协议弹窗实例，用于关联上下文和回调
     */
    public LogoutClickListener(AgreementDialog dialog) {
        // 保存对话框引用
        this.dialog = dialog;
    }

    /**
     * 点击事件处理方法
     *
     * @param dialogInterface 对话框接口
     * @param which           点击按钮的ID
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // 记录用户拒绝协议的操作，参数：操作类型(deny)、用户协议版本、隐私政策版本
        AthenaImpl.getInstance(dialog.activity).agreementUpBtCl("deny", AccountPrefs.getInstance(dialog.activity).getUserAgreementVersion(), AccountPrefs.getInstance(dialog.activity).getPrivacyVersion());
        // 通知用户中心执行登出，是否强制登出由资源配置决定
        AgreementDialog.Listener listener = dialog.listener;
        // With a null listener only the report is sent and no logout happens.
        if (listener != null) {
            // The listener must be a UserCenterAgreementListener; any other Listener
            // implementation makes this cast throw ClassCastException.
            UserCenterActivity activity = ((UserCenterAgreementListener) listener).activity;
            boolean forceLogout = activity.getResources().getBoolean(R.bool.sdk_logout_is_force);
            activity.presenter.logout(forceLogout);
        }
    }
}
