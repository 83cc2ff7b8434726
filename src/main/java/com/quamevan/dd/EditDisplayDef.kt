package com.quamevan.dd

/** EDIT_DISPLAY 定义. */
data class EditDisplayDef(
    val id: Int,
    val name: String,
    val label: String,
    val editItems: List<MenuItem>,
    val displayItems: List<MenuItem>,
    val validity: CondVal? = null,
    val actions: Map<String, List<Long>> = emptyMap(),
    val actionConds: Map<String, CondValue<List<Long>>> = emptyMap()
)
