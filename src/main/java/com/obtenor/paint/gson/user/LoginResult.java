/*
 * Reply to a login, made of a top-level id plus a nested result bean that pairs the account's
 * profile with an access grant. getToken walks down that nesting with null checks so callers can
 * reach the token in one call, and RegisterResult reuses the whole shape unchanged.
 */
package com.obtenor.paint.gson.user;

/**
 * Reply to login and the WeChat, Huawei and Honor logins; register answers the same way.
 */
public class LoginResult extends BaseResult {
    /**
     * Top-level id, a long, kept apart from the int id inside userInfo; the class never relates
     * the two.
     */
    private long id;
    /**
     * Null until set; getToken checks it before reaching into accessInfo.
     */
    private ResultBean result;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Body of the reply, holding profile and access grant side by side. Either half can be null,
     * and only getToken guards against that.
     */
    public static class ResultBean {
        private UserInfoBean userInfo;
        private AccessInfoBean accessInfo;

        public UserInfoBean getUserInfo() {
            return userInfo;
        }

        public void setUserInfo(UserInfoBean userInfo) {
            this.userInfo = userInfo;
        }

        public AccessInfoBean getAccessInfo() {
            return accessInfo;
        }

        public void setAccessInfo(AccessInfoBean accessInfo) {
            this.accessInfo = accessInfo;
        }

        /**
         * Profile fields of the logged-in account, each null or 0 until set; none is checked or
         * derived from another.
         */
        public static class UserInfoBean {
            private int id;
            private String username;
            private String mobile;
            private String email;
            private String headImgUrl;
            /**
             * Stored exactly as set; the class adds no handling of its own.
             */
            private String notePassword;
            private String honorId;
            /**
             * A bare int code; the class defines no names for its values.
             */
            private int role;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getMobile() {
                return mobile;
            }

            public void setMobile(String mobile) {
                this.mobile = mobile;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public String getHeadImgUrl() {
                return headImgUrl;
            }

            public void setHeadImgUrl(String headImgUrl) {
                this.headImgUrl = headImgUrl;
            }

            public String getNotePassword() {
                return notePassword;
            }

            public void setNotePassword(String notePassword) {
                this.notePassword = notePassword;
            }

            public String getHonorId() {
                return honorId;
            }

            public void setHonorId(String honorId) {
                this.honorId = honorId;
            }

            public int getRole() {
                return role;
            }

            public void setRole(int role) {
                this.role = role;
            }
        }

        /**
         * Access grant: the token string plus expire, a long whose unit the class does not fix.
         */
        public static class AccessInfoBean {
            private String accessToken;
            private long expire;

            public String getAccessToken() {
                return accessToken;
            }

            public void setAccessToken(String accessToken) {
                this.accessToken = accessToken;
            }

            public long getExpire() {
                return expire;
            }

            public void setExpire(long expire) {
                this.expire = expire;
            }
        }
    }

    /**
     * Returns the access token, or null when result or accessInfo is missing. A present bean with
     * a null token also yields null, so a non-null answer always means a token was sent.
     */
    public String getToken() {
        return result == null || result.accessInfo == null ? null : result.accessInfo.accessToken;
    }
}
