/*
 * Carries the phone, ticket and entered SMS code for a code check. The fields are write-only, set
 * through setters.
 */
package com.transsion.xuanniao.account.model.data;

public class VerifyCodeReq {
    private String phone;
    private String ticket;
    private String verificationCode;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
