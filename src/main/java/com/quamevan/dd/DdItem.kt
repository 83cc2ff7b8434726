/*
 * Mutable holder for one menu row as shown or edited: identity, label, value text, unit, help and
 * status flags, with gridRow marking GRID placeholder rows.
 */
package com.quamevan.dd

/**
 * 规范化的 DD 菜单项。
 */
class DdItem {
    @JvmField
    var type: Int = 0

    @JvmField
    var id: Int = 0

    @JvmField
    var label: String = ""

    /** 显示/编辑用的值文本。 */
    @JvmField
    var value: String = ""

    @JvmField
    var unit: String = ""

    @JvmField
    var bitMask: Int = 0

    @JvmField
    var help: String = ""

    @JvmField
    var writable: Boolean = false

    @JvmField
    var edited: Boolean = false

    @JvmField
    var inited: Boolean = false

    /**
     * Holds one of the WRITABILITY_* constants below; a new item starts read-only.
     */
    @JvmField
    var writableState: Int = WRITABILITY_READ_ONLY

    @JvmField
    var dynamic: Boolean = false

    @JvmField
    var engineIndex: Int = 0

    @JvmField
    var handling: Int = 0

    /**
     * GRID 占位行的 0 基行号；普通菜单项为 -1。
     */
    @JvmField
    var gridRow: Int = -1

    companion object {
        /** 只读。 */
        const val WRITABILITY_READ_ONLY = 0

        /** 可写。 */
        const val WRITABILITY_WRITABLE = 1

        /** 写入被阻止。 */
        const val WRITABILITY_BLOCKED = 2
    }
}
