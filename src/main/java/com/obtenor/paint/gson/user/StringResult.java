/*
 * Reply that adds one String result to the inherited code and msg; result is null until set.
 */
package com.obtenor.paint.gson.user;

public class StringResult extends BaseResult {
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
