package com.obtenor.paint.gson.user;

/**
 * The envelope of every account-server reply: code is CODE_SUCCESS when the call was served, msg
 * says why not.
 */
public class BaseResult {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_FAILED = 500;

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public static boolean isSuccess(int code) {
        return code == CODE_SUCCESS;
    }

    public boolean isSuccess() {
        return isSuccess(code);
    }
}
