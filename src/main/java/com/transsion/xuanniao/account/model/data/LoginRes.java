/*
 * Only nests the token pair type; the outer class has no fields of its own.
 */
package com.transsion.xuanniao.account.model.data;

public class LoginRes {
    public static class SdkToken {
        public String accessToken;
        public String refreshToken;
    }
}
