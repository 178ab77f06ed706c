package com.obtenor.paint.gson;

/**
 * /v1/apk, /v1/office_so and /v1/kt reply (XService).
 */
public class ApkVersionInfo {
}
