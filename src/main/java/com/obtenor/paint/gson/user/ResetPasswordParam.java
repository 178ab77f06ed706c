/*
 * Request body holding the account, the new password and a validation code as Strings, each
 * written by its own setter and never read back in the class.
 */
package com.obtenor.paint.gson.user;

/**
 * reset-pwd request.
 */
public class ResetPasswordParam {
    private String account;
    private String password;
    private String validCode;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setValidCode(String validCode) {
        this.validCode = validCode;
    }
}
