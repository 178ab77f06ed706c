/*
 * Room membership request body naming the room plus the user's IP and device, three Strings set
 * separately and null until set.
 */
package com.obtenor.paint.gson.user;

/**
 * joinRoom and leaveRoom request.
 */
public class RoomMembersParam {
    private String roomName;
    private String userIp;
    private String userDevice;

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public void setUserDevice(String userDevice) {
        this.userDevice = userDevice;
    }
}
