/*
 * Request body for setting the account's mobile number, carrying the number together with its
 * captcha.
 */
package com.obtenor.paint.gson.user;

/**
 * setMobile request.
 */
public class UserSetMobileParam {
    private String mobile;
    private String captcha;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
