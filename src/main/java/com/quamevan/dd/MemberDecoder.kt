package com.quamevan.dd

import org.w3c.dom.Element

/**
 * Binds texts, objects and lang so decoding needs only the element.
 */
internal class MemberDecoder(
    private val texts: Map<String, String>,
    private val objects: Map<Int, DdObject>,
    private val lang: String,
) : (Element) -> List<CollectionMember> {
    override fun invoke(el: Element): List<CollectionMember> =
        decodeMembers(texts, objects, lang, el)
}

/**
 * The MEMBER children of [el]: member id, position, name, and the description (its own text, else
 * the label of the member's target) with the member's references.
 */
internal fun decodeMembers(
    texts: Map<String, String>,
    objects: Map<Int, DdObject>,
    lang: String,
    el: Element,
): List<CollectionMember> = DdTextLoader.elements(el, "MEMBER").mapIndexed { i, m ->
    val refs = DdTextLoader.refsOf(m, texts, lang, objects)
    val desc = m.getAttribute("desc").takeIf { it.isNotEmpty() }?.let { DdTextLoader.text(texts, lang, it) }
        ?: refs.lastOrNull()?.let { objects[it.id]?.label } ?: ""
    CollectionMember(m.getAttribute("id").toIntOrNull() ?: 0, i, m.getAttribute("name"), desc, refs)
}
