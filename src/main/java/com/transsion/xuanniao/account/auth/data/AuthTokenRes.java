/*
 * Public fields of a token answer; expiresIn stays zero until set.
 */
package com.transsion.xuanniao.account.auth.data;

public class AuthTokenRes {
    public String accessToken;
    public String refreshToken;
    public long expiresIn;
    public String openId;
}
