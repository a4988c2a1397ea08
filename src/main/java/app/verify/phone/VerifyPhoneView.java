/*
 * View contract for phone verification: it supplies the phone number and the entered codes, and
 * receives captcha, countdown, error and success results.
 */
package app.verify.phone;

import android.content.Context;
import android.graphics.Bitmap;

public interface VerifyPhoneView {
    Context getHostContext();

    String getPhone();

    String getCaptchaCode();

    String getVerificationCode();

    void showCaptcha(Bitmap captcha);

    void onCaptchaFailed();

    void onCaptchaError();

    /**
     * counting tells whether the countdown is running; time is the value left on it.
     */
    void onCountdown(boolean counting, long time);

    void showPhoneError(boolean show);

    void showAccountNotice();

    void onSmsLimitReached();

    void onIpSmsLimitReached();

    void onCodeSent();

    void onVerifyCodeError();

    void onVerified();
}
