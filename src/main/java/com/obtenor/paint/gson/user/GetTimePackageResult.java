/*
 * Reply type whose only data is the code and msg it inherits.
 */
package com.obtenor.paint.gson.user;

public class GetTimePackageResult extends BaseResult {
}
