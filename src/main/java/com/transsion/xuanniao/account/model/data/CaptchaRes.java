/*
 * Captcha answer with a ticket and a Base64 image string, both read-only and null until filled.
 */
package com.transsion.xuanniao.account.model.data;

public class CaptchaRes {
    private String captchaTicket;
    private String captchaBase64;

    public String getCaptchaTicket() {
        return captchaTicket;
    }

    public String getCaptchaBase64() {
        return captchaBase64;
    }
}
