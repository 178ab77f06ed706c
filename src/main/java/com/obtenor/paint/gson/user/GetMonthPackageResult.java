/*
 * Reply type with no fields beyond the inherited code and msg.
 */
package com.obtenor.paint.gson.user;

public class GetMonthPackageResult extends BaseResult {
}
