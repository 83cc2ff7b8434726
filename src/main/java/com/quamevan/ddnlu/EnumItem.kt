package com.quamevan.ddnlu

/** 单个枚举成员（值 + 说明）。 */
data class EnumItem(val value: Int, val label: String)
