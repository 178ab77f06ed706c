/*
 * Holds one participant's identity (name, user id, rtcId), display color, and mic, camera and
 * speaker flags, plus a link to the UserView showing the participant and an arbitrary tag. Two
 * overloads compare participants by userId. toJson writes only identity and color, and toString
 * formats the same four values for logging.
 */
package com.obtenor.paint.webrtc;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public String userName = "";
    public String userId = "";
    public int rtcId = 0;
    private int color = Color.WHITE; //个人颜色
    private UserView userView = null;

    private Object tag;

    /**
     * All three device flags start as on.
     */
    private boolean mic = true; //麦克风开关
    private boolean video = true; //摄像头开关
    private boolean speaker = true;//扬声器开关

    public int viewId = 0;

    /**
     * These overloads do not override equals(Object), so collections and other code calling
     * equals(Object) still compare by reference. A null argument here yields false.
     */
    public boolean equals(UserInfo info){
        if(info==null)
            return false;
        return info.userId.equals(userId);
    }

    public boolean equals(String id){
        return userId.equals(id);
    }

    public int getColor() {
        return color;
    }

    /**
     * Returns at most the first three chars: "abcdef" gives "abc" and "ab" stays "ab". A null name
     * gives an empty string.
     */
    public String getShortName(){
        if(userName == null)
            return "";
        return userName.substring(0, userName.length()>3?3:userName.length());
    }

    public Object getTag() {
        return tag;
    }

    public String getUserName() {
        return userName;
    }

    public UserView getUserView() {
        return userView;
    }

    public boolean isMic() {
        return mic;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public boolean isVideo() {
        return video;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMic(boolean mic) {
        this.mic = mic;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setUserView(UserView userView) {
        this.userView = userView;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * 转换json对象
     */
    public JSONObject toJson() throws JSONException {
        // The device flags, tag and view are not written, so a receiver of this object gets only
        // name, id, rtcId and color.
        JSONObject object = new JSONObject();
        object.put("name", userName);
        object.put("id", userId);
        object.put("rtcId", rtcId);
        object.put("color", color);

        return object;
    }

    @Override
    public String toString() {
        // %x prints the color as unsigned hex, so Color.WHITE appears as ffffffff.
        String tostr = String.format("UserInfo: "
                +"name=%s, "
                + "user id=%s, "
                + "rtcId=%d, "
                + "color=%x", userName, userId, rtcId, color);
        return tostr;
    }
}
