/*
 * Holds three strings for a mind-map node, topic, label and note, each exposed through a property
 * backed by a private field that starts empty.
 */
package com.obtenor.paint.drawable

class MindMapTarget {

    /**
     * 思维导图中的子节点的附注
     */
    private var noteValue:String = ""

    /**
     * 思维导图中的子节点主题，相对于树状导图、思维导图中的每一个主题文字
     */
    private var topicValue:String = ""

    /**
     * 单独的 ( 括号外面的 ) label 文字的存储
     */
    private var labelValue:String = ""

    /**
     * 思维导图中的子节点主题，相对于树状导图、思维导图中的每一个主题文字
     */
    var topic:String
        get() { return topicValue }
        set(value) { topicValue = value }

    /**
     * 单独的 ( 括号外面的 ) label 文字的存储
     */
    var label:String
        get() {return labelValue}
        set(value) {labelValue = value}

    /**
     * 思维导图中的子节点的附注
     */
    var note:String
        get() {return noteValue}
        set(value) {noteValue = value}
}
