/*
 * Background styles of a page, serialized by Gson so that each constant's SerializedName equals
 * its position. get(index) turns a stored int back into a style, and any index outside 0 to 10,
 * such as -1 or 11, yields grid.
 */
package com.obtenor.paint.gson;

import com.google.gson.annotations.SerializedName;

/**
 * 背景样式
 */
public enum BackgroundType {
    @SerializedName("0")grid,          //方格
    @SerializedName("1")line,          //横线
    @SerializedName("2")lattice,       //点阵
    @SerializedName("3")empty,         //空白
    @SerializedName("4")custom, //自定义 后面的是新加 ，不要插入
    @SerializedName("5")crossGrid,     //网格
    @SerializedName("6")intervalGrid,  //间隔布局的
    @SerializedName("7")intervalLattice,//间隔布局的
    @SerializedName("8")rect,          //矩形框
    @SerializedName("9")image,       //图片
    @SerializedName("10")pdf,
    ;


    public static BackgroundType get(int index) {
        BackgroundType[] values = values();
        if (index >= 0 && index < values.length)
            return values[index];
        return grid;
    }

}
