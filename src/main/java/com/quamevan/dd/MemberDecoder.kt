package com.quamevan.dd

import org.w3c.dom.Element

/**
 * Binds texts, objects and lang so decoding needs only the element.
 */
private class MemberDecoder(
    private val texts: Map<String, String>,
    private val objects: Map<Int, DdObject>,
    private val lang: String,
) : (Element) -> List<CollectionMember> {
    override fun invoke(el: Element): List<CollectionMember> =
        decodeMembers(texts, objects, lang, el)
}
