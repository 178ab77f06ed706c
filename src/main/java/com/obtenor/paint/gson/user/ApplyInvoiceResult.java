/*
 * Reply type that adds no fields of its own, so only the inherited code and msg carry data.
 */
package com.obtenor.paint.gson.user;

public class ApplyInvoiceResult extends BaseResult {
}
