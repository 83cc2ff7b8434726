/*
 * Parses four-hex-digit stems into two byte revisions and picks one, preferring stems whose first
 * byte equals the requested device revision. Among candidates, the highest second byte wins.
 */
package com.quamevan.dd

object XddVersionSelector {

    data class Version(val stem: String, val devRev: Int, val ddRev: Int)

    fun parse(stem: String): Version? {
        if (stem.length != 4) return null
        val dev = hexByte(stem, 0) ?: return null
        val dd = hexByte(stem, 2) ?: return null
        return Version(stem, dev, dd)
    }

    fun select(stems: Iterable<String>, devRev: Int): Version? {
        val versions = stems.mapNotNull(::parse)
        if (versions.isEmpty()) return null

        // Ranks by ddRev, then devRev, then stem text, so 0102 (dd 2) beats 0201 (dd 1) when
        // neither matches devRev.
        val preferred = compareBy<Version>({ it.ddRev }, { it.devRev }, { it.stem })

        val matching = versions.filter { it.devRev == devRev }
        if (matching.isNotEmpty()) return matching.maxWith(preferred)
        return versions.maxWith(preferred)
    }

    private fun hexByte(text: String, offset: Int): Int? {
        var value = 0
        for (i in offset until offset + 2) {
            val digit = Character.digit(text[i], 16)
            if (digit < 0) return null
            value = (value shl 4) or digit
        }
        return value
    }
}
