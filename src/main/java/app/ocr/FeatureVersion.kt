package app.ocr

/** The .ncc format versions, in the order the features came in; a file records the one it was written with. */
enum class FeatureVersion(val value: Int) {
    unknown(0), base(1), addMoveBackground(2), addActionManager(3), newNoteInfoStruct(4), jsonVersion(5), onlyMaterials(6);

    val version: Int
        get() = value

    fun isAtLeast(other: FeatureVersion): Boolean = value >= other.value

    companion object {
        @JvmField
        val latest = onlyMaterials

        /** A value above [latest] reads as [latest]. */
        @JvmStatic
        fun fromValue(value: Int): FeatureVersion = entries.lastOrNull { it.value in 1..value } ?: unknown
    }
}
