/*
 * Five Strings filled by setters: account, password, app, terminal and messageCode. Unset ones
 * stay null, and nothing in the class reads them back.
 */
package com.obtenor.paint.gson.user;

/**
 * Login and register request.
 */
public class UserRequest {
    private String account;
    private String password;
    private String app;
    private String terminal;
    private String messageCode;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }
}
