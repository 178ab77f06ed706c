/*
 * Request body with an email and a captcha, two Strings set independently and null until set.
 */
package com.obtenor.paint.gson.user;

/**
 * setEmail request.
 */
public class UserSetEmailParam {
    private String email;
    private String captcha;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
