/*
 * Collects items either at a requested position or appended in order, and toList merges both into
 * one list. Positioned items sit in a TreeMap sorted by index, and appended items keep their
 * order.
 */
package app.diagnostics

import java.util.TreeMap

/**
 * 有序插入列表，按索引顺序插入项
 *
 * @param capacity 初始容量
 *
 * @property insertMap 按索引排序的插入项
 * @property appendList 普通追加项
 */
class OrderedInsertList<E>(
    capacity: Int = DEFAULT_CAPACITY,
) {

    /** 取得项总数(插入项 + 追加项) */
    public val size: Int get() = count

    /** 取得项总数(插入项 + 追加项) */
    public val count: Int get() = insertMap.size + appendList.size

    /** 伴生对象 */
    companion object {

        /** 默认初始容量 */
        private const val DEFAULT_CAPACITY = 128
    }

    ///// Fields的区域 /////

    /** 按索引排序的插入项 */
    private val insertMap = TreeMap<Int, E>()

    /** 普通追加项 */
    private val appendList = ArrayList<E>(capacity)


    ///// Public Methods的区域 /////

    /** 按指定索引插入项 */
    public fun put(index: Int, item: E) {
        // A repeated index replaces the earlier item, so count does not grow.
        insertMap[index] = item
    }

    /** 插入项 */
    public fun add(item: E) {
        appendList.add(item)
    }

    /** 转换为有序列表 - 合并插入项和普通列表 */
    public fun toList(): List<E> {
        val result = ArrayList<E>(this.size)  // 预分配大小

        // currentIndex tracks the output position. For example, appended [a,b,c] with put(1,X) and
        // put(5,Y) yields [a,X,b,c,Y]: Y lands at 4 because the appended items ran out.
        var currentIndex = 0
        var appendIndex = 0

        // 遍历所有索引，合并插入列表和普通列表
        for ((insertIndex, item) in insertMap) {
            // 先添加到插入索引位置之前的普通列表项
            while (currentIndex < insertIndex && appendIndex < appendList.size) {
                result.add(appendList[appendIndex])
                appendIndex++
                currentIndex++
            }

            // 插入当前插入项
            result.add(item)
            currentIndex++
        }

        // 添加剩余的普通列表项
        while (appendIndex < appendList.size) {
            // Appended items past the last positioned index go at the end, and so do all of them
            // when nothing was put.
            result.add(appendList[appendIndex])
            appendIndex++
        }

        return result
    }
}
