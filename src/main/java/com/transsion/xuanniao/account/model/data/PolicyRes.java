/*
 * Two public page links, usage and privacy, each null until set.
 */
package com.transsion.xuanniao.account.model.data;

public class PolicyRes {
    public String usageUrl;
    public String privacyUrl;
}
