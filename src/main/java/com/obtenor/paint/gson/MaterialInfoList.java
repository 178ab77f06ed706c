package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

/** The material index at the end of a page file: ms in the current format, materials in the older one. */
public class MaterialInfoList {
    private List<MaterialStorageInfoShort> ms = new ArrayList<>();
    private List<MaterialStorageInfo> materials = new ArrayList<>();

    public List<MaterialStorageInfoShort> getMs() {
        return ms;
    }

    public void setMs(List<MaterialStorageInfoShort> ms) {
        this.ms = ms;
    }

    public List<MaterialStorageInfo> getMaterials() {
        return materials;
    }
}
