/*
 * A token request whose five private fields are filled one by one through setters; the class has
 * no getters, so its values leave it only through reflection, as with a field-based JSON
 * serializer.
 */
package com.transsion.xuanniao.account.auth.data;

public class AuthTokenReq {
    private String clientId;
    private String redirectUri;
    private String scope;
    private String code;
    private String grantType;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * No field has a default, so any setter left uncalled leaves its field null.
     */
    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }
}
