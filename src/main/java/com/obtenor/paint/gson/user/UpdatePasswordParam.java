/*
 * Request body with the old password, the new one and surePassword as three independent Strings;
 * the class never compares password with surePassword.
 */
package com.obtenor.paint.gson.user;

/**
 * update-pwd request.
 */
public class UpdatePasswordParam {
    private String oldPassword;
    private String password;
    private String surePassword;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSurePassword(String surePassword) {
        this.surePassword = surePassword;
    }
}
