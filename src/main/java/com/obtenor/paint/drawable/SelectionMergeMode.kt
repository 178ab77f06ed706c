/*
 * Lists the two modes for merging lines in a selection.
 */
package com.obtenor.paint.drawable

enum class SelectionMergeMode {
    /**
     * 合并直线
     */
    MERGE_LINE,

    /**
     * 合并相距很近的直线
     */
    MERGE_NEAR_LINE;

}
