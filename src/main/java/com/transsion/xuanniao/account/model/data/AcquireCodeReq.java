/*
 * Collects the captcha answer, captcha ticket and phone for an SMS code request. The fields are
 * write-only: they have setters but no getters.
 */
package com.transsion.xuanniao.account.model.data;

public class AcquireCodeReq {
    private String captchaCode;
    private String captchaTicket;
    private String phone;

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public void setCaptchaTicket(String captchaTicket) {
        this.captchaTicket = captchaTicket;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
