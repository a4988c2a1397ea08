/*
 * Holds an account's identity and profile display fields as public values, with no logic.
 */
package com.transsion.xuanniao.account.model.data;

public class AccountRes {
    public String xuanniaoId;
    public String nickname;
    public String username;
    public String avatarUrl;
}
