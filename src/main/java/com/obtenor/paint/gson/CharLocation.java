/*
 * A Gson-serializable rectangle with int edges that converts to and from android.graphics.Rect.
 * withWidthHeight turns a size into edges: left 10, top 20, width 30, height 40 gives right 40 and
 * bottom 60. toString prints the Gson JSON of the four fields.
 */
package com.obtenor.paint.gson;

import android.graphics.Rect;

import com.obtenor.paint.utils.Utils;

public class CharLocation {
    public int left = 0;        // 矩形区域的左边缘位置
    public int right = 0;       // 矩形区域的右边缘位置
    public int top = 0;         // 矩形区域的顶部边缘位置
    public int bottom = 0;      // 矩形区域的底部边缘位置

    public static CharLocation fromRect(Rect r) {
        return new CharLocation(r.left, r.top, r.right, r.bottom);
    }

    public static CharLocation withWidthHeight(int left, int top, int width, int height) {
        return new CharLocation(left, top, left + width, top + height);
    }

    public CharLocation() {
    }

    public CharLocation(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(Rect r) {
        this.left = r.left;
        this.top = r.top;
        this.right = r.right;
        this.bottom = r.bottom;
    }

    public Rect toRect() {
        return new Rect(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return Utils.gsonToString(this);
    }
}
