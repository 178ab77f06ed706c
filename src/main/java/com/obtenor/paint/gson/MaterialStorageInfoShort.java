package com.obtenor.paint.gson;

/** Where a material lies in a page file: class name n, start s, byte count c, info i. */
public class MaterialStorageInfoShort {
    private String n;
    private long s;
    private long c;
    private String i;

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public long getS() {
        return s;
    }

    public void setS(long s) {
        this.s = s;
    }

    public long getC() {
        return c;
    }

    public void setC(long c) {
        this.c = c;
    }

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }
}
