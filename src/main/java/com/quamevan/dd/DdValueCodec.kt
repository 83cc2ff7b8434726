/*
 * Turns user-entered text into a stored variable value according to the variable's type. applyText
 * parses the text, divides by any scaling factor from the model and writes through the store. It
 * returns false when parsing or lookup fails, and otherwise the store's write result. The helpers
 * for time ticks and dates are also public.
 */
package com.quamevan.dd

object DdValueCodec {
    fun applyText(
        info: VariableInfo,
        text: String?,
        model: DdModel,
        store: DdVariableStore,
    ): Boolean {
        // Null text counts as empty. String types store the untrimmed input, and every other type
        // parses the trimmed form.
        val input = text ?: ""
        val trimmed = input.trim()
        return when (info.type) {
            "vT_TimeValue" -> {
                val ticks = parseTimeValueTicks(info, trimmed) ?: return false
                store.writeInt(info.id, ticks)
            }

            "vT_Double", "vT_FloatgPt" -> {
                val value = trimmed.toDoubleOrNull() ?: return false
                // The stored value is the shown value divided by the factor, so 50.0 with factor
                // 2.0 stores 25.0.
                val factor = scalingFactor(info, model, store)
                store.writeFloat(info.id, value / factor)
            }

            "vT_Ascii",
            "vT_Password",
            "vT_EUC",
            "vT_VisibleString",
            "vT_PackedAscii",
            "vT_OctetString",
            -> store.writeString(info.id, input)

            "vT_HartDate" -> {
                // normalizeHartDate always yields year-month-day, so the split parts are read in
                // that order.
                val normalized = normalizeHartDate(trimmed) ?: return false
                val parts = normalized.split("-")
                val year = parts[0].toIntOrNull() ?: return false
                val month = parts[1].toIntOrNull() ?: return false
                val day = parts[2].toIntOrNull() ?: return false
                // Packed as day << 16 | month << 8 | (year - 1900)
                val packed = (day.toLong() shl 16) or (month.toLong() shl 8) or (year - 1900).toLong()
                store.writeInt(info.id, packed)
            }

            "vT_Index" -> {
                // A blank entry never matches, because empty descriptions are skipped, and it then
                // fails the numeric parse.
                val index = model.elementsFor(info.indexArrayId, store)
                    .firstOrNull { it.desc.isNotEmpty() && it.desc == trimmed }
                if (index != null) {
                    store.writeInt(info.id, index.index.toLong())
                } else {
                    val parsed = trimmed.toLongOrNull() ?: return false
                    store.writeInt(info.id, parsed)
                }
            }

            "vT_Enumerated", "vT_BitEnumerated" -> {
                // A number is written as is, without checking it against the enum list. Only
                // non-numeric text is looked up by description.
                val numeric = trimmed.toLongOrNull()
                if (numeric != null) {
                    store.writeInt(info.id, numeric)
                } else {
                    val value = model.enumsFor(info.id, store)
                        .firstOrNull { it.desc != null && it.desc == trimmed }
                        ?: return false
                    store.writeInt(info.id, value.value.toLong())
                }
            }

            else -> {
                // An integer shown scaled (a factor other than 1 and an f, e or g format) is typed
                // back as shown: 12.34 with factor 0.01 is stored as 1234.
                val factor = scalingFactor(info, model, store)
                if (factor != 1.0 && (info.type == "vT_Integer" || info.type == "vT_Unsigned") &&
                    DdMenuSession.isFloatFormat(model.displayFormatFor(info, store))
                ) {
                    val value = trimmed.toDoubleOrNull() ?: return false
                    return store.writeInt(info.id, Math.round(value / factor))
                }
                // Unscaled integer types need a whole number, so text such as 1.5 fails.
                val numeric = trimmed.toLongOrNull() ?: return false
                store.writeInt(info.id, numeric)
            }
        }
    }

    /**
     * A missing expression, an unevaluable one or one that evaluates to zero all give 1.0, so
     * callers never divide by zero.
     */
    private fun scalingFactor(info: VariableInfo, model: DdModel, store: DdVariableStore): Double {
        val expr = model.scalingExprFor(info, store) ?: return 1.0
        return DdCondition.numberValue(expr, store)?.takeIf { it != 0.0 } ?: 1.0
    }

    /**
     * Null or non-numeric text gives null. Otherwise 1.5 with the seconds flag becomes 1.5 × 32000
     * = 48000 ticks.
     */
    fun parseTimeValueTicks(info: VariableInfo, text: String?): Long? {
        val trimmed = text?.trim() ?: return null
        val value = trimmed.toDoubleOrNull() ?: return null
        return Math.round(value * timeValueTicksPerUnit(info))
    }

    // Time values count in 1/32 ms ticks; the scale flags select hours, minutes or seconds as the unit
    fun timeValueTicksPerUnit(info: VariableInfo): Long {
        val flags = info.timeScale
        // Flags are checked from the largest unit down, so hours wins when several bits are set. A
        // negative or zero value means raw ticks.
        return when {
            flags < 0 -> 1L
            (flags and 0x04) != 0 -> 60L * 60L * 32L * 1000L
            (flags and 0x02) != 0 -> 60L * 32L * 1000L
            (flags and 0x01) != 0 -> 32L * 1000L
            else -> 1L
        }
    }

    /**
     * Finds a year-first or month-day-year date anywhere in the text, with - or / separators,
     * trying year-first before the other. Leading zeros are dropped in the result.
     */
    fun normalizeHartDate(text: String?): String? {
        if (text == null) return null
        val trimmed = text.trim()
        val iso = Regex("""(\d{4})[-/](\d{1,2})[-/](\d{1,2})""").find(trimmed)
        if (iso != null) {
            val year = iso.groupValues[1].toInt()
            val month = iso.groupValues[2].toInt()
            val day = iso.groupValues[3].toInt()
            return normalizedDate(year, month, day)
        }

        val hart = Regex("""(\d{1,2})[-/](\d{1,2})[-/](\d{4})""").find(trimmed)
        if (hart != null) {
            val month = hart.groupValues[1].toInt()
            val day = hart.groupValues[2].toInt()
            val year = hart.groupValues[3].toInt()
            return normalizedDate(year, month, day)
        }

        return null
    }

    private fun normalizedDate(year: Int, month: Int, day: Int): String? {
        // Only the ranges are checked, so day 31 passes for any month.
        if (month !in 1..12 || day !in 1..31) return null
        return "${year}-${month}-${day}"
    }
}
