package com.transsion.xuanniao.account.model.data;

import android.content.Context;
import android.util.Base64;

import app.account.security.AppConfig;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/** The encrypted request body: the request's JSON under the AppConfig's key and IV, with what the server needs to read it. */
public class CommReq {
    public String data;
    public String key;
    public String iv;

    public static CommReq generateReq(Context context, AppConfig config, Object req) throws Exception {
        CommReq commReq = new CommReq();
        byte[] json = new Gson().toJson(req).getBytes(StandardCharsets.UTF_8);
        commReq.data = Base64.encodeToString(config.doFinal(Cipher.ENCRYPT_MODE, json), Base64.NO_WRAP);
        commReq.key = Base64.encodeToString(config.key, Base64.NO_WRAP);
        commReq.iv = Base64.encodeToString(config.iv, Base64.NO_WRAP);
        return commReq;
    }
}
