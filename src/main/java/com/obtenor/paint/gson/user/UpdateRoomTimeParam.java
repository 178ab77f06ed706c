/*
 * Request body naming a room and an int minutes count, both set through setters; minutes is 0
 * until set.
 */
package com.obtenor.paint.gson.user;

/**
 * updateTimeConsum request.
 */
public class UpdateRoomTimeParam {
    private String room;
    private int minutes;

    public void setRoom(String room) {
        this.room = room;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
