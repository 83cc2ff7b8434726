package com.quamevan.ddnlu

/** The prompt text together with the lookup tables of its entries and menus. */
data class PromptPack(
    val deviceKey: String,
    val lang: String,
    val rootLabel: String,
    val text: String,
    val hash: String,
    val entries: Map<Pair<ObjectKind, Int>, PackEntry>,
    val menus: Map<Int, PackEntry>,
    val tokenEstimate: Int
) {
    /** Looks up an entry by kind and id; null if there is none. */
    fun entry(kind: ObjectKind, id: Int): PackEntry? = entries[kind to id]
}
