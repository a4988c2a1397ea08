// Stand-in for the Palm ID SDK (com.transsion.palmsdk): the OAuth parameters of a host's request.
package com.transsion.palmsdk;

import java.util.HashMap;
import java.util.Map;

public class PalmAuthParam {
    private final String appid;
    private final String appSign;
    private final String pkgName;
    private final String redirectUri;
    private final String scope;
    private final String state;
    private final boolean reqToken;

    public PalmAuthParam(String appid, String appSign, String pkgName, String redirectUri, String scope,
                         String state, boolean reqToken) {
        this.appid = appid;
        this.appSign = appSign;
        this.pkgName = pkgName;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.state = state;
        this.reqToken = reqToken;
    }

    public String getAppid() {
        return appid;
    }

    public String getAppSign() {
        return appSign;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getState() {
        return state;
    }

    public boolean isReqToken() {
        return reqToken;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("client_id", appid);
        map.put("redirect_uri", redirectUri);
        map.put("scope", scope);
        map.put("state", state);
        return map;
    }
}
