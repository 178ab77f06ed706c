/*
 * Same shape as LoginResult, inheriting its id, result bean and getToken, with nothing added.
 */
package com.obtenor.paint.gson.user;

public class RegisterResult extends LoginResult {
}
