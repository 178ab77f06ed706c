package com.obtenor.paint.gson.material;

/** The pen settings a fun pen saves as its info JSON. */
public class FunPenInfo {
    public int color;
    public float width;
    public int alpha = 255;
}
