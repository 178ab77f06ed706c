/*
 * Order request body of orderType, packageType and targetId, written through setters and never
 * read back in the class.
 */
package com.obtenor.paint.gson.user;

/**
 * beginOrder and sponsorOrderPayment request; packageType is "month" or "time".
 */
public class OrderParam {
    private String orderType;
    private String packageType;
    private int targetId;

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    /**
     * Same effect as setOrderType("normal"); whichever of the two runs last decides orderType.
     */
    public void setOrderNormal() {
        this.orderType = "normal";
    }
}
