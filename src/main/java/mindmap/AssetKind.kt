/*
 * Asset kinds, each giving a file-name prefix and extension.
 */
package mindmap

enum class AssetKind {
    IMAGE {
        override fun prefix(): String = "img_"
        override fun extension(): String = ".png"
    };

    abstract fun prefix(): String
    abstract fun extension(): String
}
