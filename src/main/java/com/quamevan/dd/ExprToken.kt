package com.quamevan.dd

/**
 * A flattened, typed conditional-expression token. For literals the value is in
 * [intValue]/[floatValue], for variable references it is in [varId] + [text].
 */
data class ExprToken(
    val kind:       Int,
    val op:         Int = 0,
    val intValue:   Long? = null,
    val floatValue: Double? = null,
    val varId:      Int = 0,
    val text:       String? = null
)
