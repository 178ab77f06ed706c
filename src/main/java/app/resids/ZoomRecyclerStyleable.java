/*
 * Pairs an attribute id array with index constants, where each index is a position in that array;
 * for example, ZoomRecyclerView_zoom_duration (3) selects 2130969258.
 */
package app.resids;

/**
 * ZoomRecyclerView 的可样式化属性及其下标
 */
public final class ZoomRecyclerStyleable {
    public static final int[] ZoomRecyclerView = {
            2130968806, 2130969017, 2130969021, 2130969258
    };
    public static final int ZoomRecyclerView_default_scale = 0;
    public static final int ZoomRecyclerView_max_scale = 1;
    public static final int ZoomRecyclerView_min_scale = 2;
    public static final int ZoomRecyclerView_zoom_duration = 3;
}
