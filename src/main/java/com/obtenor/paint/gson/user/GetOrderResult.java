/*
 * Reply type that adds nothing to the inherited code and msg.
 */
package com.obtenor.paint.gson.user;

public class GetOrderResult extends BaseResult {
}
