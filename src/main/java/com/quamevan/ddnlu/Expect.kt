package com.quamevan.ddnlu

/** 展开期望：kind + id，或 anyOf 中任一。 */
internal data class Expect(
    val kind: String? = null,
    val id: Int? = null,
    val anyOf: List<Expect> = emptyList()
)
