package com.quamevan.dd

/** A chunk of enum details: either conditional or direct. */
sealed class EnumChunk {
    /** A conditional chunk with its expression and branches. */
    data class Conditional(
        val kind:     CondKind,
        val expr:     List<ExprToken>,
        val branches: List<EnumBranch>
    ) : EnumChunk()

    /** Direct enumerations. */
    data class Direct(val enums: List<VariableEnum>) : EnumChunk()
}
