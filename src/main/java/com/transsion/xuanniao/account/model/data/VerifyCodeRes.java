package com.transsion.xuanniao.account.model.data;

/** The answer of a verified code; the presenter reads nothing from it. */
public class VerifyCodeRes {
}
