/*
 * Shows a prompt whose message turns the user agreement and privacy policy names into tappable
 * links, with a deny button that leads to logout and an agree button that only dismisses. Tapping
 * a link calls showAgreement with a type string, "usage" or "privacy", set in addLink.
 * showAgreement shows a loading view and requests the policy URLs from the server. The success
 * callback picks the matching URL and opens WebViewActivity with it. The activity and listener
 * fields are read by LogoutClickListener, so the deny path goes through this object.
 */
package app.account.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.account.api.ApiUrls;
import app.account.http.ApiCallback;
import app.account.http.ApiClient;

import com.transsion.widgetslib.dialog.PromptDialog;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.help.view.WebViewActivity;
import com.transsion.xuanniao.account.model.data.PolicyRes;

import java.util.HashMap;

/**
 * Description: 用户协议与隐私政策弹窗对话框
 * 功能：提供隐私政策和用户协议的查看功能，以及拒绝协议后的登出回调
 */
public class AgreementDialog {
    // 提示弹窗
    public PromptDialog promptDialog;
    // 当前Activity上下文，用于UI操作和网络请求
    public BaseActivity activity;
    // 事件监听器，用于处理登出操作的回调
    public Listener listener;

    /**
     * 构造函数
     *
     * @param activity 当前Activity上下文
     * @param listener 事件监听器，用于处理用户操作回调
     */
    public AgreementDialog(BaseActivity activity, Listener listener) {
        // 保存Activity上下文
        this.activity = activity;
        // 保存事件监听器引用
        this.listener = listener;
    }

    /**
     * 事件监听器接口
     */
    public interface Listener {
    }

    /**
     * 构建并显示协议弹窗：用户协议与隐私政策链接，"拒绝"登出，"同意"关闭弹窗
     */
    public void show() {
        String usage = activity.getString(R.string.xn_user_agreement);
        String privacy = activity.getString(R.string.xn_privacy_policy);
        // The formatted tip contains both names, which is what lets addLink find them later by
        // text search; the names must therefore be inserted into the message unchanged.
        SpannableString message = new SpannableString(activity.getString(R.string.xn_agreement_tips, usage, privacy));
        addLink(message, usage, "usage");
        addLink(message, privacy, "privacy");
        promptDialog = new PromptDialog(activity);
        promptDialog.setMessage(message);
        // Passing this gives the deny handler access to the activity and listener fields, rather
        // than copies of them.
        promptDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.xn_deny), new LogoutClickListener(this));
        promptDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.xn_agree), (dialog, which) -> dialog.dismiss());
        // show() must come before findViewById, because the message TextView is only reachable
        // once the dialog is shown. Without LinkMovementMethod the ClickableSpans render but
        // ignore taps.
        promptDialog.show();
        ((TextView) promptDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    // 协议名称可点击，点击后显示对应协议
    private void addLink(SpannableString message, String name, final String type) {
        // Only the first occurrence of the name gets the span. For example, with the message "Read
        // A and B" and name "A", start is 5 and the span covers 5 to 6. EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge out of the link.
        int start = message.toString().indexOf(name);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The type captured here, "usage" or "privacy", is the value that later decides
                // which URL the success callback opens.
                showAgreement(type);
            }
        }, start, start + name.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 显示用户协议或隐私政策
     *
     * @param type 协议类型标识
     */
    public void showAgreement(final String type) {
        // 显示加载中对话框
        activity.showLoading(activity.getString(R.string.xn_loading));
        // 获取当前语言环境
        String language = ApiUrls.getLanguage(activity);
        // 确定应用类型（palmId或sdk）
        String appType = TextUtils.equals(activity.getPackageName(), "tech.palm.id") ? "seltaLio" : "sdk";
        // 创建API回调处理器，处理请求成功和失败的情况
        ApiCallback<PolicyRes> policyApiCallback = new ApiCallback<PolicyRes>(activity, type, PolicyRes.class) {
            /**
             * 重试方法
             * 重新发起请求
             * */
            @Override
            public void retry() {
                // Retrying re-enters showAgreement with the same type, so the loading view and app
                // type are set again before the new request.
                showAgreement(type);
            }

            /**
             * 请求成功回调方法
             * 处理协议数据，跳转到网页查看协议内容
             *
             * @param code   响应码
             * @param data   协议数据
             * @param tag    协议标识（用于区分隐私政策和用户协议）
             */
            @Override
            public void onSuccess(int code, PolicyRes data, String tag) {
                // 隐藏加载中对话框
                activity.hideLoading();
                // 创建跳转到WebView的Intent
                Intent intent = new Intent(activity, WebViewActivity.class);
                // 类型为用户协议，否则为隐私政策
                if ("usage".equals(tag)) {
                    // 设置标题和URL
                    intent.putExtra("title", R.string.xn_user_agreement);
                    // One response carries both usageUrl and privacyUrl, so the branch only
                    // chooses between them; any tag other than "usage" falls to the privacy URL.
                    // The title extra is a resource id int, not text.
                    intent.putExtra("url", data.usageUrl);
                } else {
                    // 隐私政策处理
                    intent.putExtra("title", R.string.xn_privacy_policy);
                    intent.putExtra("url", data.privacyUrl);
                }
                // 启动WebView Activity显示协议内容
                activity.startActivity(intent);
            }
        };
        // 发起请求获取协议内容
        HashMap params = new HashMap<>();
        // One specific package name gets its own type value, and every other host app reports
        // "sdk".
        params.put("type", appType);
        // replaceAll takes a regex, hence the escaped plus sign. Every plus sign becomes a hyphen,
        // so "x+y" is sent as "x-y".
        params.put("language", language.replaceAll("\\+", "-"));
        // This is the same endpoint and parameters as the presenters use; the result reaches
        // policyApiCallback.
        new ApiClient(activity).get("/app/policy/get", params, policyApiCallback);
    }

}
