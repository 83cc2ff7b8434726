/*
 * Integer codes for menu item kinds; values 4, 5 and 7 to 9 have no constant here.
 */
package com.quamevan.dd

/**
 * DD ITEM_TYPE 常量。
 */
object DdItemType {
    const val OTHER = -2
    const val MENU = 0
    const val VAR = 1
    const val COMMAND = 2
    const val METHOD = 3
    const val BITVALUE = 6
    const val LOCAL_VAR = 10

    /** GRID 占位行。 */
    const val GRID_ROW = 11
}
