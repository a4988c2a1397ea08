/*
 * Acts as the passive view for VerifyPhonePresenter. It points the presenter's view field at
 * itself and forwards each button tap to a presenter call. It also supplies trimmed input text and
 * the display callbacks the presenter uses. On create it requests a captcha and starts a countdown
 * from a stored limit, and while counting, taps on the captcha image are ignored. On destroy it
 * detaches from the presenter and cancels any countdown the presenter holds.
 */
package com.transsion.xuanniao.account.verify.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.prefs.AccountPrefs;
import app.verify.phone.VerifyPhonePresenter;
import app.verify.phone.VerifyPhoneView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

/** Verifies a phone number for a password reset: captcha, SMS code, code check; closes with RESULT_OK. */
public class VerifyPhoneActivity extends BaseActivity implements VerifyPhoneView {
    public VerifyPhonePresenter presenter;
    public ImageView captchaImage;
    public TextView message;
    public TextView countdown;
    /**
     * Mirrors the last state passed to onCountdown. While it is true, captcha refresh taps do
     * nothing.
     */
    public boolean counting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_verify_phone);
        presenter = new VerifyPhonePresenter();
        // Set before requestCaptcha and startCountdown run below, so the presenter has a view from
        // its first call.
        presenter.view = this;
        captchaImage = findViewById(R.id.ivCaptcha);
        message = findViewById(R.id.tvMessage);
        countdown = findViewById(R.id.tvCountdown);
        ((TextView) findViewById(R.id.tvDialCode)).setText(presenter.getDialCode());
        captchaImage.setOnClickListener(v -> {
            if (!counting) {
                presenter.requestCaptcha();
            }
        });
        findViewById(R.id.btnGetCode).setOnClickListener(v -> presenter.requestCode());
        findViewById(R.id.btnVerify).setOnClickListener(v -> presenter.verifyCode());
        presenter.requestCaptcha();
        // Reads the stored value under key_captcha_limit_reset_pwd, or 0 when none is saved.
        presenter.startCountdown(AccountPrefs.getInstance(this).prefs.getLong("key_captcha_limit_reset_pwd", 0));
    }

    @Override
    public Context getHostContext() {
        return this;
    }

    public String text(int id) {
        // Surrounding spaces are trimmed, so " 0803 " reads as "0803". The id must name an
        // EditText, or the cast fails.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public String getPhone() {
        return text(R.id.etPhone);
    }

    @Override
    public String getCaptchaCode() {
        return text(R.id.etCaptcha);
    }

    @Override
    public String getVerificationCode() {
        return text(R.id.etCode);
    }

    @Override
    public void showCaptcha(Bitmap captcha) {
        captchaImage.setImageBitmap(captcha);
    }

    @Override
    public void onCaptchaFailed() {
        captchaImage.setImageDrawable(null);
    }

    @Override
    public void onCaptchaError() {
        message.setText(R.string.xn_captcha_error);
    }

    @Override
    public void onCountdown(boolean counting, long time) {
        this.counting = counting;
        // Remaining milliseconds are rounded up to whole seconds: 1001 ms shows 2 and 1000 ms
        // shows 1, so a running countdown never shows 0. Stopping clears the text.
        countdown.setText(counting ? getString(R.string.xn_countdown, (time + 999) / 1000) : "");
    }

    @Override
    public void showPhoneError(boolean show) {
        findViewById(R.id.tvPhoneError).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAccountNotice() {
        message.setText(R.string.xn_account_notice);
    }

    @Override
    public void onSmsLimitReached() {
        message.setText(R.string.xn_sms_limit);
    }

    @Override
    public void onIpSmsLimitReached() {
        message.setText(R.string.xn_ip_sms_limit);
    }

    @Override
    public void onCodeSent() {
        message.setText(R.string.xn_code_sent);
    }

    @Override
    public void onVerifyCodeError() {
        message.setText(R.string.xn_code_error);
    }

    @Override
    public void onVerified() {
        // Any loading indicator is hidden before the activity returns RESULT_OK to its caller and
        // closes.
        hideLoading();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the presenter's reference so it no longer points at this destroyed activity.
        presenter.view = null;
        // The countdown field may be null when the presenter created none.
        if (presenter.countdown != null) {
            presenter.countdown.cancel();
        }
    }
}
