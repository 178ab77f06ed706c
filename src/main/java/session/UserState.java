/*
 * Holds the account as plain public fields with no behavior; loggedIn starts false and the rest
 * keep Java defaults until assigned.
 */
package session;

/**
 * The signed-in account as PanelUserManager keeps it.
 */
public class UserState {
    public boolean loggedIn = false;
    public String loginMethod;
    public String token;
    public long expireTime;
    public int userId;
    public String username;
    public String mobile;
    public String email;
    public String headImgUrl;
    public String notePassword;
    public String honorId;
    public int role;
    public boolean bindWechat;
    public boolean huaweiBound;
    public boolean roomAbility;
}
