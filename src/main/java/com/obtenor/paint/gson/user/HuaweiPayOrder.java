package com.obtenor.paint.gson.user;

/**
 * Huawei purchase sent to /order/huawei_pay.
 */
public class HuaweiPayOrder {
}
