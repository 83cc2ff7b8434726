/*
 * Expands placeholders in method UI prompts into variable values, labels or units. format picks
 * the text fields of each request subtype, and formatBytes decodes them as UTF-8 and hands them to
 * formatText. formatText scans for `%` sequences, maps a placeholder index through itemIds to a
 * variable id, and looks that id up in model.variables and store. formatPlaceholder then chooses
 * display text, label or unit from the optional `[spec]`. Value display is delegated to
 * DdMenuSession.formatDisplayValue, and units come from the model or from an enum variable.
 */
package com.quamevan.dd

import com.quamevan.dd.method.MethodUiRequest

object DdPromptFormatter {

    /**
     * Each request is rebuilt with copy and only its text fields are rewritten; Select also
     * expands its choices, and Menu requests pass through unchanged.
     */
    fun format(
        request: MethodUiRequest,
        model: DdModel,
        store: DdVariableStore,
        fallback0: String? = null,
    ): MethodUiRequest = when (request) {
        is MethodUiRequest.Message -> request.copy(
            text = formatBytes(request.text, request.itemIds, model, store, fallback0),
        )
        is MethodUiRequest.Acknowledge -> request.copy(
            text = formatBytes(request.text, request.itemIds, model, store, fallback0),
        )
        is MethodUiRequest.Select -> request.copy(
            text = formatBytes(request.text, request.itemIds, model, store, fallback0),
            choices = formatBytes(request.choices, request.itemIds, model, store, fallback0),
        )
        is MethodUiRequest.Input -> request.copy(
            title = formatBytes(request.title, request.itemIds, model, store, fallback0),
            text = formatBytes(request.text, request.itemIds, model, store, fallback0),
        )
        is MethodUiRequest.Menu -> request
    }

    private fun formatBytes(
        raw: ByteArray,
        itemIds: LongArray,
        model: DdModel,
        store: DdVariableStore,
        fallback0: String? = null,
    ): ByteArray {
        // An empty array is returned as is, with no decode or encode round trip.
        if (raw.isEmpty()) return raw
        return formatText(String(raw, Charsets.UTF_8), itemIds, model, store, fallback0)
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Expands `%%`, `%n` and `%{n}` placeholders, each optionally preceded by a `[spec]` block.
     * Unresolvable placeholders are copied verbatim.
     */
    fun formatText(
        prompt: String,
        itemIds: LongArray,
        model: DdModel,
        store: DdVariableStore,
        fallback0: String? = null,
    ): String {
        // Prompts without `%` skip the scan and are returned unchanged.
        if ('%' !in prompt) return prompt
        val sb = StringBuilder(prompt.length + 16)
        var i = 0
        while (i < prompt.length) {
            val c = prompt[i]
            if (c != '%') {
                sb.append(c)
                i++
                continue
            }
            // A `%` that is the last character is emitted as a literal `%`.
            if (i + 1 >= prompt.length) {
                sb.append('%')
                break
            }
            var next = i + 1
            var spec: String? = null
            // An optional `[spec]` sits between `%` and the placeholder. Without a closing `]`,
            // only `%` is emitted and the scan resumes at `[`, so the rest is copied as plain
            // text.
            if (prompt[next] == '[') {
                val end = prompt.indexOf(']', next + 1)
                if (end < 0) {
                    sb.append('%')
                    i++
                    continue
                }
                spec = prompt.substring(next + 1, end)
                next = end + 1
            }
            // A spec that runs to the end of the prompt likewise emits only `%`, and the bracket
            // text is copied literally afterwards.
            if (next >= prompt.length) {
                sb.append('%')
                i++
                continue
            }
            when {
                prompt[next] == '%' -> {
                    sb.append('%')
                    i = next + 1
                }
                prompt[next] == '{' -> {
                    val end = prompt.indexOf('}', next + 1)
                    if (end < 0) {
                        sb.append('%')
                        i++
                        continue
                    }
                    // The braced form accepts multi-digit, space-padded indexes, so `%{ 12 }`
                    // reads index 12; a token that is not an integer copies the whole
                    // `%[spec]{...}` through verbatim.
                    val token = prompt.substring(next + 1, end).trim()
                    val idx = token.toIntOrNull()
                    if (idx == null) {
                        sb.append(prompt, i, end + 1)
                    } else {
                        // An index past the end of itemIds falls back to variable id 0: with
                        // itemIds = [42], `%{3}` looks up model.variables[0].
                        val itemId = if (idx < itemIds.size) itemIds[idx].toInt() else 0
                        val info = model.variables[itemId]
                        if (info == null) {
                            // fallback0 is used only for index 0 when no item ids were supplied
                            // and no variable 0 exists; otherwise the placeholder text is kept.
                            if (idx == 0 && itemIds.isEmpty() && fallback0 != null) {
                                sb.append(fallback0)
                            } else {
                                sb.append(prompt, i, end + 1)
                            }
                        } else {
                            sb.append(
                                formatPlaceholder(
                                    info,
                                    store.get(itemId),
                                    model,
                                    store,
                                    spec,
                                ),
                            )
                        }
                    }
                    i = end + 1
                }
                // The bare form reads exactly one digit, so `%12` expands index 1 and leaves `2`
                // as plain text.
                prompt[next].isDigit() -> {
                    val idx = prompt[next] - '0'
                    val itemId = if (idx < itemIds.size) itemIds[idx].toInt() else 0
                    val info = model.variables[itemId]
                    if (info == null) {
                        if (idx == 0 && itemIds.isEmpty() && fallback0 != null) {
                            sb.append(fallback0)
                        } else {
                            sb.append(prompt, i, next + 1)
                        }
                    } else {
                        sb.append(
                            formatPlaceholder(
                                info,
                                store.get(itemId),
                                model,
                                store,
                                spec,
                            ),
                        )
                    }
                    i = next + 1
                }
                else -> {
                    // Any other character after `%` (or after a spec) emits `%` and rescans from
                    // the next character.
                    sb.append('%')
                    i++
                }
            }
        }
        return sb.toString()
    }

    private fun formatPlaceholder(
        info: VariableInfo,
        value: DecodedVariable?,
        model: DdModel,
        store: DdVariableStore,
        spec: String?,
    ): String {
        // Only the text before the first comma counts, after trimming, so `[ L , x ]` selects the
        // label.
        val effective = spec?.trim()?.substringBefore(',')?.trim()
        // With `L`, a blank label falls back to the variable name. Any spec other than D, L or U
        // is passed on as a custom display format.
        return when (effective) {
            null, "", "D", "%D" -> displayText(info, value, model, store, null)
            "L", "%L" -> info.label.ifBlank { info.name }
            "U", "%U" -> unitText(info, model, store)
            else -> displayText(info, value, model, store, effective)
        }
    }

    /**
     * Public entry for the default display text of a single variable, with no prompt parsing.
     */
    fun formatVariableValue(
        info: VariableInfo,
        value: DecodedVariable?,
        model: DdModel,
        store: DdVariableStore,
    ): String = displayText(info, value, model, store, null)

    private fun displayText(
        info: VariableInfo,
        value: DecodedVariable?,
        model: DdModel,
        store: DdVariableStore,
        customFormat: String?,
    ): String =
        DdMenuSession.formatDisplayValue(info, value, model, store, customFormat)

    private fun unitText(info: VariableInfo, model: DdModel, store: DdVariableStore): String {
        // For time values, the unit comes from the timeScale bits, checked from highest to lowest,
        // so a scale of 6 yields "h".
        if (info.type == "vT_TimeValue" && info.timeScale >= 0) {
            val s = info.timeScale
            if (s and 4 != 0) return "h"
            if (s and 2 != 0) return "min"
            if (s and 1 != 0) return "s"
        }
        // A non-empty unit from the model takes precedence over the unit-relation lookup below.
        model.unitFor(info, store)?.takeIf { it.isNotEmpty() }?.let { return it }
        // Otherwise the related unit variable's current integer value is matched to one of its
        // enum entries. Each missing link (no relation, no variable info, no stored value or no
        // matching enum) gives an empty string.
        val ref = model.unitRelations[info.id] ?: return ""
        val unitInfo = model.variables[ref] ?: return ""
        val raw = store.get(ref)?.intValue ?: return ""
        return unitInfo.enums.firstOrNull { it.value.toLong() == raw }?.desc ?: ""
    }
}
