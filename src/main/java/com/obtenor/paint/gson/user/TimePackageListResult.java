/*
 * Reuses the month package list shape unchanged, adding no fields of its own.
 */
package com.obtenor.paint.gson.user;

public class TimePackageListResult extends MonthPackageListResult {
}
