/*
 * Room-creation request body of five Strings and an int targetId, filled through setters only;
 * nothing in the class reads the values back.
 */
package com.obtenor.paint.gson.user;

/**
 * insertRoom request.
 */
public class CreateRoomParam {
    private String roomId;
    private String roomName;
    private String roomOwnDevice;
    private String roomOwnIp;
    private String packageType;
    /**
     * Unlike the String fields, which stay null, targetId is 0 when it is never set.
     */
    private int targetId;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRoomOwnDevice(String roomOwnDevice) {
        this.roomOwnDevice = roomOwnDevice;
    }

    public void setRoomOwnIp(String roomOwnIp) {
        this.roomOwnIp = roomOwnIp;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }
}
