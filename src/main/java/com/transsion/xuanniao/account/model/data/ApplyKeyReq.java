/*
 * Key upload request: three public string fields, each null until assigned.
 */
package com.transsion.xuanniao.account.model.data;

public class ApplyKeyReq {
    public String publicKey1061;
    public String keyId;
    public String deviceId;
}
