/*
 * Request body pairing a double amount with an orderSns String; amount is 0.0 until set.
 */
package com.obtenor.paint.gson.user;

/**
 * submitInvoice request.
 */
public class SumbitInvoiceParam {
    private double amount;
    private String orderSns;

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setOrderSns(String orderSns) {
        this.orderSns = orderSns;
    }
}
