package com.obtenor.paint.gson;

/**
 * /v1/check and /v1/gv_check reply (XService).
 */
public class CheckInfo {
}
