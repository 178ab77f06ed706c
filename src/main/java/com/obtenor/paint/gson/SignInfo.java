package com.obtenor.paint.gson;

/**
 * /v1/sign and /v1/check_sign reply (XService).
 */
public class SignInfo {
}
