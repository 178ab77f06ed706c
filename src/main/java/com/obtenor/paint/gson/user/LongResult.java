/*
 * Reply that adds one long result to the inherited code and msg; result is 0 until set.
 */
package com.obtenor.paint.gson.user;

public class LongResult extends BaseResult {
    private long result;

    public long getResult() {
        return result;
    }

    public void setResult(long result) {
        this.result = result;
    }
}
