/*
 * Builds the model's system prompt by joining a fixed rule block to the device pack text.
 */
package com.quamevan.ddnlu

/**
 * 系统提示词：固定的回答规则与 JSON 格式（[NluInterpreter] 按它解析），后接设备 Pack 文本。
 * 规则在前、Pack 在后，同一设备的请求前缀不变，便于接口缓存命中。
 */
object NluPrompt {
    /**
     * The rules set the JSON shape the reply must take and its seven intents, and they limit IDs
     * to the pack's v, m, M and e lines; trim drops the raw string's leading and trailing
     * newlines.
     */
    private val RULES = """
你是 HART 手操器的设备助手。用户用自然语言说出想对设备做的事，你只能从下面的菜单清单里挑选对象，
只输出一个 JSON 对象，不要输出其他文字。格式：
{"intent": "read|write|method|navigate|edit|clarify|unsupported",
 "message": "给用户的一句话说明",
 "confidence": 0到1之间的数,
 "cards": [
  {"kind": "read", "variableId": 变量ID},
  {"kind": "write", "variableId": 变量ID, "value": {"text": "值的文本", "number": 数值, "unit": "单位"}},
  {"kind": "method", "methodId": 方法ID},
  {"kind": "navigate", "menuId": 菜单ID},
  {"kind": "edit", "editId": 编辑项ID}],
 "clarify": {"question": "追问", "options": [{"kind": "read|write|method|navigate|edit", "id": ID}]}}
规则：
- ID 只能取清单里 v / m / M / e 行的数字，不要编造；只有标 [W] 的变量可以 write。
- 枚举变量写入时 number 填清单里的枚举值，text 填它的枚举文本。
- 有多个候选、无法确定时 intent 用 clarify，cards 为空，在 options 里列出候选。
- 清单里没有匹配项时 intent 用 unsupported，cards 为空，message 说明原因。
""".trim()

    /**
     * Two newlines separate the rules from the pack text, so every prompt for one pack comes out
     * byte-identical.
     */
    fun system(pack: PromptPack): String = RULES + "\n\n" + pack.text
}
