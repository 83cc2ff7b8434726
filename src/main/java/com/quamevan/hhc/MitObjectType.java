/*
 * Integer codes for menu item kinds, compared with DdMenuItem.type to decide how a tapped row
 * behaves.
 */
package com.quamevan.hhc;

/**
 * 菜单项类型常量。
 */
class MitObjectType {
    public static final int MENU = 0;
    public static final int VAR = 1;
    public static final int COMMAND = 2;
    public static final int METHOD = 3;
    public static final int BITVALUE = 6;
    public static final int LOCAL_VAR = 10;
    public static final int GRID_ROW = 0x0B;
}
