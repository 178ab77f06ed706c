/*
 * Reply type carrying only the inherited code and msg.
 */
package com.obtenor.paint.gson.user;

public class UserInfo extends BaseResult {
}
