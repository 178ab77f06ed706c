package com.obtenor.paint.gson;

/**
 * /v1/cdkey reply (XService).
 */
public class RegisterInfo {
}
