package com.obtenor.paint.gson.user;

/**
 * Google Play purchase sent to /order/gg_pay.
 */
public class GooglePayOrder {
}
