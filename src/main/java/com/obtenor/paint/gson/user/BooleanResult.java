/*
 * Reply that adds one boolean result to the inherited code and msg; result is false until set.
 */
package com.obtenor.paint.gson.user;

public class BooleanResult extends BaseResult {
    private boolean result;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
