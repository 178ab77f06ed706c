/*
 * Invoice request body of six Strings covering the title, tax number, delivery contact and the
 * orders concerned. Each is written by its own setter and stays null until set.
 */
package com.obtenor.paint.gson.user;

/**
 * applyInvoices request.
 */
public class InvoiceParam {
    private String invoiceTitle;
    private String taxNumber;
    private String consignee;
    private String shippingAddress;
    private String consigneeMobile;
    /**
     * orderSns is one String; the class does no joining or splitting of order numbers.
     */
    private String orderSns;

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public void setConsigneeMobile(String consigneeMobile) {
        this.consigneeMobile = consigneeMobile;
    }

    public void setOrderSns(String orderSns) {
        this.orderSns = orderSns;
    }
}
