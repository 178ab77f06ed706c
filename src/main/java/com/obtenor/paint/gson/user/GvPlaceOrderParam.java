/*
 * Request body with a mac String and an int targetId, written through setters and never read back
 * in the class.
 */
package com.obtenor.paint.gson.user;

/**
 * gv placeOrder request.
 */
public class GvPlaceOrderParam {
    private String mac;
    private int targetId;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }
}
