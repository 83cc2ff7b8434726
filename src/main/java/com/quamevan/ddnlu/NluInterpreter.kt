/*
 * Turns a user's question into device actions by asking the model client, using a system prompt
 * built from a PromptPack, and parsing the JSON reply with Gson. A per-kind validator checks each
 * proposed card against the pack's entries. The card is then either kept as a typed NluCard, with
 * label and path taken from the pack, or logged as a RejectedCard with a reason. A clarify block
 * is filtered the same way, and interpret then fills in a missing intent and message before
 * packing everything, including the raw reply, into an NluResult. The validators share only the
 * cards, rejected and warnings lists that interpret passes in.
 */
package com.quamevan.ddnlu

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 由设备标识生成 NLU userId：把所有非 [A-Za-z0-9_-] 字符替换为 '-'，并截断到 512 个字符。
 */
private val NON_USER_ID_CHARS = Regex("[^A-Za-z0-9_-]")

/**
 * For example, a key of "dev 01/A" becomes "dev-01-A".
 */
fun nluUserId(deviceKey: String): String =
    NON_USER_ID_CHARS.replace(deviceKey, "-").take(512)

class NluInterpreter(private val client: DeepSeekClient) {

    // Bad model output does not throw here: a reply that is not a JSON object returns an error
    // result at once, and every other problem is recorded in rejected or warnings instead.
    fun interpret(pack: PromptPack, question: String): NluResult {
        val call = client.interpret(
            system = NluPrompt.system(pack),
            user = question,
            userId = nluUserId(pack.deviceKey)
        )

        val warnings = mutableListOf<String>()
        val rejected = mutableListOf<RejectedCard>()
        // asJsonObject also throws when the reply is valid JSON but not an object, such as an
        // array, so that case lands in the same error result.
        val root = try {
            JsonParser.parseString(call.content).asJsonObject
        } catch (e: Exception) {
            return NluResult(
                message = "模型返回的内容不是合法 JSON",
                intent = "error",
                confidence = null,
                cards = emptyList(),
                clarify = null,
                rejected = emptyList(),
                warnings = listOf(e.message ?: "JSON 解析失败"),
                rawJson = call.content,
                usage = call.usage,
                latencyMs = call.latencyMs
            )
        }

        val message = strOr(root, "message").trim()
        var intent = strOr(root, "intent").trim().lowercase()
        val confidence = doubleOrNull(root, "confidence")

        val cards = mutableListOf<NluCard>()
        // A missing or non-array cards field simply yields no cards; each element is dispatched on
        // its lowercased kind, so "Write" and "write" are treated alike.
        val cardsArr = root.get("cards")?.takeIf { it.isJsonArray }?.asJsonArray
        if (cardsArr != null) {
            for (el in cardsArr) {
                if (!el.isJsonObject) {
                    rejected.add(RejectedCard("invalid", null, "cards 里有非对象元素"))
                    continue
                }
                val obj = el.asJsonObject
                val kind = strOr(obj, "kind").trim().lowercase()
                // Unknown kinds are rejected under their own name, or "?" when blank, together
                // with the generic id if one is present.
                when (kind) {
                    "write" -> validateWrite(pack, obj, cards, rejected, warnings)
                    "read" -> validateRead(pack, obj, cards, rejected)
                    "method" -> validateMethod(pack, obj, cards, rejected)
                    "navigate" -> validateNavigate(pack, obj, cards, rejected)
                    "edit" -> validateEdit(pack, obj, cards, rejected)
                    else -> rejected.add(
                        RejectedCard(
                            kind = kind.ifBlank { "?" },
                            id = intOrNull(obj, "id"),
                            reason = "未知卡片类型"
                        )
                    )
                }
            }
        }

        val clarifyObj = objOrNull(root, "clarify")
        val clarify = parseClarify(clarifyObj, pack, rejected, warnings)

        // These checks only add warnings; they never drop cards or clarify options that have
        // already been validated.
        if (intent == "unsupported" && cards.isNotEmpty()) {
            warnings.add("模型标了 unsupported，但又返回了卡片；卡片仍按清单校验后保留")
        }
        if (intent == "clarify" && describeOptions(clarify).isEmpty()) {
            warnings.add("模型要求澄清，但没有给出清单内的候选项")
        }
        // A blank intent is inferred: the first kept card's kind wins (a Write card gives
        // "write"), then "clarify" if a clarify block survived, else "unsupported".
        if (intent.isBlank()) {
            intent = when {
                cards.isNotEmpty() -> kindName(cards.first())
                clarify != null -> "clarify"
                else -> "unsupported"
            }
        }

        // Fallback text; for example, three kept cards with no model message show "找到 3 个可执行项".
        val shownMessage = when {
            message.isNotBlank() -> message
            cards.isNotEmpty() -> "找到 ${cards.size} 个可执行项"
            clarify != null -> clarify.question
            else -> "该设备菜单中没有匹配项"
        }

        // warnings is deduplicated here because the validators may append identical text more than
        // once, e.g. the same unit mismatch from two write cards for one variable.
        return NluResult(
            message = shownMessage,
            intent = intent,
            confidence = confidence,
            cards = cards,
            clarify = clarify,
            rejected = rejected,
            warnings = warnings.distinct(),
            rawJson = call.content,
            usage = call.usage,
            latencyMs = call.latencyMs
        )
    }

    // ---- per-kind validation ----

    private fun validateWrite(
        pack: PromptPack, o: JsonObject,
        cards: MutableList<NluCard>, rejected: MutableList<RejectedCard>,
        warnings: MutableList<String>
    ) {
        // The specific variableId field is preferred and the generic id is the fallback; every
        // validator below uses this pattern with its own field.
        val id = intOrNull(o, "variableId") ?: intOrNull(o, "id")
        if (id == null) {
            rejected.add(RejectedCard("write", null, "缺少 variableId")); return
        }
        val e = pack.entry(ObjectKind.VARIABLE, id)
        if (e == null) {
            rejected.add(RejectedCard("write", id, "菜单中没有这个变量 ID")); return
        }
        // Only write cards require a writable entry; validateRead accepts the same ID without this
        // check.
        if (!e.writable) {
            rejected.add(RejectedCard("write", id, "变量是只读(${e.label})")); return
        }

        val value = objOrNull(o, "value")
        // The number comes from value.number; if Gson cannot convert it, the raw element is read
        // as a string and parsed again.
        var number = if (value != null) doubleOrNull(value, "number") else null
        if (number == null && value != null) {
            val raw = value.get("number")
            if (raw != null) number = asStringSafe(raw).toDoubleOrNull()
        }
        // strOr returns an empty string, not null, for missing keys, so textRaw is null only when
        // the value object itself is absent.
        val textRaw = if (value != null) strOr(value, "text") else null
        var text = (textRaw ?: "").trim()
        // Text is resolved in order: value.text, then the formatted number (12.0 becomes "12"),
        // then a top-level valueText field.
        if (text.isEmpty() && number != null) text = formatNumber(number)
        if (text.isEmpty()) text = strOr(o, "valueText").trim()
        val unitRaw = if (value != null) strOr(value, "unit") else null
        var unit = (unitRaw ?: "").trim()

        var matchedEnumValue: Int? = null
        if (text.isEmpty() && number == null) {
            rejected.add(RejectedCard("write", id, "write 卡缺少 value")); return
        }

        if (e.enums.isNotEmpty()) {
            if (number != null) {
                // Only whole numbers match: 2.0 matches enum value 2, but 2.5 is rejected even
                // though toInt() gives 2.
                val hit = e.enums.find { it.value == number.toInt() && number % 1.0 == 0.0 }
                if (hit == null) {
                    rejected.add(RejectedCard(
                        "write", id,
                        "枚举值 ${number} 不在清单里（${e.label}）"
                    )); return
                }
                matchedEnumValue = hit.value
                // Text that is empty or merely echoes the number is replaced by the enum label;
                // e.g. number 1 with text "1" becomes the label of value 1.
                if (text.isEmpty() || text == formatNumber(number)) {
                    text = hit.label.ifBlank { formatNumber(number) }
                }
            } else {
                // Text is matched after norm, exact first and then by containment in either
                // direction, taking the first enum in list order; e.g. "high speed" matches a
                // label "High Speed".
                val n = norm(text)
                val hit = e.enums.find { n.isNotEmpty() && norm(it.label) == n }
                    ?: e.enums.find {
                        val nl = norm(it.label)
                        n.isNotEmpty() && nl.isNotEmpty() && (nl.contains(n) || n.contains(nl))
                    }
                if (hit == null) {
                    rejected.add(RejectedCard(
                        "write", id,
                        "文本“${text}”匹配不到枚举（${e.label}）"
                    )); return
                }
                matchedEnumValue = hit.value
                if (hit.label.isNotBlank()) text = hit.label
            }
        }

        // A unit mismatch, compared case-insensitively, only warns; the card keeps the model's
        // unit and falls back to the entry's unit when the model gave none.
        if (unit.isNotEmpty() && e.unit.isNotEmpty() && !unit.equals(e.unit, ignoreCase = true)) {
            warnings.add("写入单位“${unit}”与清单单位“${e.unit}”不一致（${e.label}）")
        }

        // valueNumber falls back to the matched enum value, so enum writes given only as text
        // still carry a number.
        cards.add(NluCard.Write(
            label = e.label,
            path = e.path,
            variableId = id,
            valueText = text,
            valueNumber = number ?: matchedEnumValue?.toDouble(),
            unit = unit.ifBlank { e.unit },
            variableType = e.type,
            enumValue = matchedEnumValue
        ))
    }

    // The read, method, navigate and edit validators only confirm that the ID exists under their
    // ObjectKind; label and path come from the pack entry, not from the model.
    private fun validateRead(
        pack: PromptPack, o: JsonObject,
        cards: MutableList<NluCard>, rejected: MutableList<RejectedCard>
    ) {
        val id = intOrNull(o, "variableId") ?: intOrNull(o, "id")
        if (id == null) {
            rejected.add(RejectedCard("read", null, "缺少 variableId")); return
        }
        val e = pack.entry(ObjectKind.VARIABLE, id)
        if (e == null) {
            rejected.add(RejectedCard("read", id, "菜单中没有这个变量 ID")); return
        }
        cards.add(NluCard.Read(label = e.label, path = e.path, variableId = id))
    }

    private fun validateMethod(
        pack: PromptPack, o: JsonObject,
        cards: MutableList<NluCard>, rejected: MutableList<RejectedCard>
    ) {
        val id = intOrNull(o, "methodId") ?: intOrNull(o, "id")
        if (id == null) {
            rejected.add(RejectedCard("method", null, "缺少 methodId")); return
        }
        val e = pack.entry(ObjectKind.METHOD, id)
        if (e == null) {
            rejected.add(RejectedCard("method", id, "菜单中没有这个方法 ID")); return
        }
        cards.add(NluCard.Method(label = e.label, path = e.path, methodId = id, help = e.help))
    }

    private fun validateNavigate(
        pack: PromptPack, o: JsonObject,
        cards: MutableList<NluCard>, rejected: MutableList<RejectedCard>
    ) {
        val id = intOrNull(o, "menuId") ?: intOrNull(o, "id")
        if (id == null) {
            rejected.add(RejectedCard("navigate", null, "缺少 menuId")); return
        }
        val e = pack.entry(ObjectKind.MENU, id)
        if (e == null) {
            rejected.add(RejectedCard("navigate", id, "菜单中没有这个菜单 ID")); return
        }
        cards.add(NluCard.Navigate(label = e.label, path = e.path, menuId = id))
    }

    private fun validateEdit(
        pack: PromptPack, o: JsonObject,
        cards: MutableList<NluCard>, rejected: MutableList<RejectedCard>
    ) {
        val id = intOrNull(o, "editId") ?: intOrNull(o, "id")
        if (id == null) {
            rejected.add(RejectedCard("edit", null, "缺少 editId")); return
        }
        val e = pack.entry(ObjectKind.EDIT, id)
        if (e == null) {
            rejected.add(RejectedCard("edit", id, "菜单中没有这个编辑项 ID")); return
        }
        cards.add(NluCard.Edit(label = e.label, path = e.path, editId = id))
    }

    // Returns null when there is no clarify object, or when it has neither a question nor any
    // option that survived validation; otherwise a blank question gets a default prompt.
    private fun parseClarify(
        obj: JsonObject?, pack: PromptPack,
        rejected: MutableList<RejectedCard>, warnings: MutableList<String>
    ): Clarify? {
        if (obj == null) return null
        val question = strOr(obj, "question").trim()
        val options = mutableListOf<ClarifyOption>()
        val optsArr = obj.get("options")?.takeIf { it.isJsonArray }?.asJsonArray
        if (optsArr != null) {
            for (el in optsArr) {
                // Non-object options are skipped silently, unlike non-object cards, which are
                // recorded as rejected.
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                val kind = strOr(o, "kind").trim().lowercase()
                // Unlike cards, the generic id is tried first here, then each specific ID field in
                // turn.
                val id = intOrNull(o, "id")
                    ?: intOrNull(o, "variableId")
                    ?: intOrNull(o, "methodId")
                    ?: intOrNull(o, "menuId")
                    ?: intOrNull(o, "editId")
                if (id == null) {
                    rejected.add(RejectedCard(kind.ifBlank { "option" }, null, "澄清选项缺少 ID")); continue
                }
                // Both card kinds and object kinds are accepted: "read" and "write" map to
                // VARIABLE and "navigate" to MENU; a blank or other kind is rejected.
                val objectKind: ObjectKind? = when (kind) {
                    "variable", "read", "write" -> ObjectKind.VARIABLE
                    "method" -> ObjectKind.METHOD
                    "edit" -> ObjectKind.EDIT
                    "menu", "navigate" -> ObjectKind.MENU
                    else -> null
                }
                if (objectKind == null) {
                    rejected.add(RejectedCard(kind.ifBlank { "option" }, id, "未知的澄清选项类型")); continue
                }
                val e = pack.entry(objectKind, id)
                if (e == null) {
                    rejected.add(RejectedCard(kind, id, "澄清选项不在菜单里")); continue
                }
                // The option keeps the model's own kind string, so an option sent as "read" stays
                // "read".
                val optionKind = when {
                    kind.isNotBlank() -> kind
                    objectKind == ObjectKind.VARIABLE -> "write"
                    objectKind == ObjectKind.METHOD -> "method"
                    objectKind == ObjectKind.MENU -> "navigate"
                    else -> "edit"
                }
                options.add(
                    ClarifyOption(
                        kind = optionKind,
                        id = id,
                        label = e.label,
                        path = e.path
                    )
                )
            }
        }
        if (question.isBlank() && options.isEmpty()) return null
        if (options.isEmpty()) warnings.add("clarify 没有清单内选项")
        return Clarify(question.ifBlank { "请选择要操作的项目" }, options)
    }

    // Treats a null clarify as having no options; interpret uses this for its clarify-intent
    // check.
    private fun describeOptions(clarify: Clarify?): List<ClarifyOption> {
        return clarify?.options ?: emptyList()
    }

    // ---- JSON helpers ----

    private fun strOr(o: JsonObject, k: String): String {
        // Missing keys, JSON null, and values Gson cannot turn into a string, such as objects, all
        // become an empty string, because runCatching absorbs the throw.
        val el = o.get(k) ?: return ""
        return if (el.isJsonNull) "" else runCatching { el.asString }.getOrDefault("")
    }

    private fun intOrNull(o: JsonObject, k: String): Int? {
        val el = o.get(k) ?: return null
        // Gson converts numeric strings as well; any conversion failure yields null rather than an
        // exception.
        return if (el.isJsonNull) null else runCatching { el.asInt }.getOrNull()
    }

    private fun doubleOrNull(o: JsonObject, k: String): Double? {
        val el = o.get(k) ?: return null
        return if (el.isJsonNull) null else runCatching { el.asDouble }.getOrNull()
    }

    private fun objOrNull(o: JsonObject, k: String): JsonObject? {
        val el = o.get(k) ?: return null
        return if (el.isJsonNull || !el.isJsonObject) null else el.asJsonObject
    }

    private fun asStringSafe(el: JsonElement): String {
        return if (el.isJsonNull) "" else runCatching { el.asString }.getOrDefault("")
    }

    // Yields the same lowercase names the model uses for card kinds, so an inferred intent matches
    // those kind strings.
    private fun kindName(card: NluCard): String = when (card) {
        is NluCard.Write -> "write"
        is NluCard.Read -> "read"
        is NluCard.Method -> "method"
        is NluCard.Navigate -> "navigate"
        is NluCard.Edit -> "edit"
    }

    // norm("  Auto Mode ") gives "automode": all whitespace is removed, not just collapsed.
    private fun norm(s: String): String = s.trim().lowercase().replace(Regex("\\s+"), "")

    // Whole values print without a decimal part (5.0 gives "5"); others use Kotlin's default, so
    // 5.25 stays "5.25".
    private fun formatNumber(n: Double): String =
        if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()
}
