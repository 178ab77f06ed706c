package com.obtenor.paint.webrtc;

/**
 * The name tile of a meeting member: AvatarView, or GvAvatarView on goodview devices.
 */
public interface UserTitleInterface {
    void setAvatarColor(int color);

    void setName(String name);

    void setNameColor(int color);
}
