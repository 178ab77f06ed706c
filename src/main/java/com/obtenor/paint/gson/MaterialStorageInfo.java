/*
 * Holds one material's name, start, count and info under the long field names, and converts itself
 * into the short-named record with the same values.
 */
package com.obtenor.paint.gson;

/** The older, long-named form of {@link MaterialStorageInfoShort}. */
public class MaterialStorageInfo {
    private String name;
    private long start;
    private long count;
    private String info;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Returns a new short record on each call, assigning name to n, start to s, count to c and
     * info to i. The String references are shared, and nulls carry over as nulls.
     */
    public MaterialStorageInfoShort toShort() {
        MaterialStorageInfoShort s = new MaterialStorageInfoShort();
        s.setN(name);
        s.setS(start);
        s.setC(count);
        s.setI(info);
        return s;
    }
}
