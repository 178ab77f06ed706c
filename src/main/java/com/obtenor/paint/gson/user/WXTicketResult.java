/*
 * Holds a WeChat ticket reply: an int error code, which is 0 when never set, and the ticket
 * string.
 */
package com.obtenor.paint.gson.user;

public class WXTicketResult {
    private int errcode;
    private String ticket;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
