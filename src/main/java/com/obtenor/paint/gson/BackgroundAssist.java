/*
 * Background helper choice, serialized by Gson as its ordinal string; get maps an int to a value,
 * falling back to nothing when out of range.
 */
package com.obtenor.paint.gson;

import com.google.gson.annotations.SerializedName;

public enum BackgroundAssist {
    @SerializedName("0")nothing,
    @SerializedName("1")cornell;
    public static BackgroundAssist get(int index) {
        BackgroundAssist[] values = values();
        if (index >= 0 && index < values.length)
            return values[index];
        return nothing;
    }
}
