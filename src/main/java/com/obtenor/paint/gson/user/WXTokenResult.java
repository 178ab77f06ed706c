/*
 * Holds a WeChat access-token reply, keeping the underscored names access_token and expires_in for
 * both the fields and their accessors.
 */
package com.obtenor.paint.gson.user;

public class WXTokenResult {
    private String access_token;
    private int expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }
}
