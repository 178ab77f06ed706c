/*
 * Profile update request body of three Strings and an int sex code. The class defines no names for
 * the sex values; unset Strings stay null and sex stays 0.
 */
package com.obtenor.paint.gson.user;

/**
 * updateApiUserMess request.
 */
public class UpdateUserParam {
    private String username;
    private String nickname;
    private String addr;
    private int sex;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
