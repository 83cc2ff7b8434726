package com.quamevan.dd

data class DdModel(
    val sourceName: String,
    val texts: Map<String, String>,
    val objects: Map<Int, DdObject>,
    val collections: Map<Int, CollectionDef>,
    val arrays: Map<Int, ArrayDef>,
    val variables: Map<Int, VariableInfo>,
    val commands: List<CommandInfo>,
    val methods: Map<Long, DdMethodDefinition>,
    val dictionary: Map<Long, String>,
    val readCommands: Map<Int, Set<Long>>,
    val writeCommands: Map<Int, Set<Long>>,
    val readRefs: Map<Int, Set<CommandTxRef>> = emptyMap(),
    /** (var, command ref) → txIndex → custom element index. */
    val readIndexOverrides: Map<Int, Map<CommandTxRef, Map<Int, Int>>> = emptyMap(),
    val writeRefs: Map<Int, Set<CommandTxRef>> = emptyMap(),
    val unitRelations: Map<Int, Int>,
    val refreshRelations: Map<Int, List<Int>> = emptyMap(),
    val editDisplays: Map<Int, EditDisplayDef>,
    val grids: Map<Int, GridDef> = emptyMap(),
    val deviceIdentity: DdDeviceIdentity? = null,
    val rootIndexVariableIds: Set<Int> = emptySet(),
) {
    fun elementsFor(arrayId: Int, store: DdVariableStore): List<ArrayElement> {
        val def = arrays[arrayId] ?: return emptyList()
        // Without sections, the condition is never evaluated and the static elements are returned
        // as they are.
        if (def.sections.isEmpty()) return def.elements
        val cond = def.condition
        // A condition referencing a variable that has no value in the store
        // yet is treated as unresolved, so all sections are kept.
        val unresolved = cond != null && DdCondition.collectVarIds(cond).any { store.get(it) == null }
        val truth = when {
            cond == null -> null
            unresolved -> null
            else -> DdCondition.truthValue(cond.expr, store)
        }
        val chosen = when (truth) {
            true -> def.sections.filter { it.whenTrue == true }
            false -> def.sections.filter { it.whenTrue == false }
            null -> def.sections
        }
        // The order sort is stable and distinctBy keeps the first hit, so when two sections list
        // the same index, the lower-order section's element wins.
        val resolved = chosen.sortedBy { it.order }.flatMap { it.elements }.distinctBy { it.index }
        if (resolved.isNotEmpty()) return resolved
        // When the matching branch is empty, union every branch — silently
        // hiding the array would be worse than showing candidates.
        val all = def.sections.sortedBy { it.order }.flatMap { it.elements }.distinctBy { it.index }
        // This is reached only when every section is empty, so the static elements are the last
        // fallback.
        return if (all.isNotEmpty()) all else def.elements
    }

    fun displayFormatFor(info: VariableInfo, store: DdVariableStore): String? {
        val node = info.displayFormatNode
        val resolved = node?.let { resolveFormat(it, store) }
        return if (!resolved.isNullOrEmpty()) resolved else info.displayFormat
    }

    /** Resolves a conditional format tree; when the picked branches yield
     *  nothing, every branch is tried in order before giving up. */
    private fun resolveFormat(node: FormatNode, store: DdVariableStore): String? { return when (node) {
        is FormatNode.Text -> node.value
        is FormatNode.Conditional -> {
            val truth = DdCondition.truthValue(node.expr, store)
            val matching = when (truth) {
                true -> node.branches.filter { it.whenTrue == true }
                false -> node.branches.filter { it.whenTrue == false }
                null -> node.branches
            }
            // An empty Text is a non-null result, so it ends the search. displayFormatFor then
            // treats the empty string as missing and uses info.displayFormat.
            matching.sortedBy { it.order }.firstNotNullOfOrNull { resolveFormat(it.node, store) }
                ?: node.branches.sortedBy { it.order }.firstNotNullOfOrNull { resolveFormat(it.node, store) }
        }
        is FormatNode.Selected -> {
            var fallback: String? = null
            for (c in node.cases.sortedBy { it.order }) {
                // Only the first case with an empty whenExpr becomes the default. A matching case
                // returns at once, even if it comes after the default.
                if (c.whenExpr.isEmpty()) { if (fallback == null) fallback = c.text }
                else if (DdCondition.selectMatches(node.selector, c.whenExpr, store)) return c.text
            }
            // defaultText is used only when no case has an empty whenExpr.
            fallback ?: node.defaultText
        }
    } }

    /** Recursive resolver for conditional enum sections. Sections that
     *  resolve to an empty list are skipped in favour of the next one.
     *  If the condition can't be evaluated, every leaf is pooled instead. */
    private fun resolveEnumSections(cond: CondVal?, sections: List<EnumSection>, store: DdVariableStore): List<VariableEnum> {
        if (cond == null) {
            for (s in sections.sortedBy { it.order }) {
                val r = resolveEnumSection(s, store)
                if (r.isNotEmpty()) return r
            }
            return emptyList()
        }
        // An unevaluable condition pools every leaf. A missing condition instead takes the first
        // non-empty section in order.
        val truth = DdCondition.truthValue(cond.expr, store) ?: return allEnumLeaves(sections)
        for (s in sections.filter { it.whenTrue == truth }.sortedBy { it.order }) {
            val r = resolveEnumSection(s, store)
            if (r.isNotEmpty()) return r
        }
        return emptyList()
    }

    /** Flattens the whole conditional-enum tree in section order and
     *  dedupes the leaves by value. */
    private fun allEnumLeaves(sections: List<EnumSection>): List<VariableEnum> {
        val out = mutableListOf<VariableEnum>()
        fun walk(list: List<EnumSection>) {
            for (s in list.sortedBy { it.order }) {
                out += s.enums
                // Children are walked whatever their own condition says, so unreachable branches
                // still contribute leaves.
                if (s.childSections.isNotEmpty()) walk(s.childSections)
            }
        }
        walk(sections)
        // The first copy of a value wins here, so a later described copy is already gone before
        // dedupEnums runs.
        return out.distinctBy { it.value }
    }

    private fun resolveEnumSection(section: EnumSection, store: DdVariableStore): List<VariableEnum> {
        // The child condition is applied only together with childSections. Otherwise the section's
        // own enums are returned, and nested sections are ignored.
        section.child?.let { child ->
            if (section.childSections.isNotEmpty()) {
                return resolveEnumSections(child, section.childSections, store)
            }
        }
        return section.enums
    }

    /** Label lookup; empty when the object is unknown. A conditional label
     *  that resolves to a non-empty string wins over the plain label. */
    fun objLabel(objId: Int, store: DdVariableStore): String {
        val obj = objects[objId] ?: return ""
        return obj.labelCond?.let { DdValueResolver.resolve(it, store)?.takeIf(String::isNotEmpty) } ?: obj.label
    }

    fun objHelp(objId: Int, store: DdVariableStore): String {
        val obj = objects[objId] ?: return ""
        return obj.helpCond?.let { DdValueResolver.resolve(it, store)?.takeIf(String::isNotEmpty) } ?: obj.help
    }

    fun variableLabel(info: VariableInfo, store: DdVariableStore): String {
        // objLabel returns an empty string for an unknown object as well, so the variable's own
        // label is used then too.
        val obj = objLabel(info.id, store)
        return if (obj.isNotEmpty()) obj else info.label
    }

    /** Conditional UNIT resolution. */
    fun unitFor(info: VariableInfo, store: DdVariableStore): String? {
        val cond = info.unitCond
        // A null or empty resolution falls back to the static unit.
        return if (cond != null) DdValueResolver.resolve(cond, store)?.takeIf(String::isNotEmpty) ?: info.unit
        else info.unit
    }

    /** Conditional CLASS bits; falls back to `info.classBits` when the
     *  condition doesn't resolve. */
    fun classBitsFor(info: VariableInfo, store: DdVariableStore): Long {
        val cond = info.classCond
        // Unlike the string lookups, any resolved value is used here, including zero.
        return if (cond != null) DdValueResolver.resolve(cond, store) ?: info.classBits
        else info.classBits
    }

    fun scalingExprFor(info: VariableInfo, store: DdVariableStore): List<ExprToken>? {
        val cond = info.scalingCond ?: return info.scalingExpr
        return DdValueResolver.resolve(cond, store) ?: info.scalingExpr
    }

    fun membersFor(collectionId: Int, store: DdVariableStore): List<CollectionMember> {
        val def = collections[collectionId] ?: return emptyList()
        val cond = def.membersCond ?: return def.members
        return DdValueResolver.resolve(cond, store) ?: def.members
    }

    fun rcodesFor(trans: CommandTransaction, store: DdVariableStore): List<CommandResponseCode> {
        val cond = trans.rcodesCond ?: return trans.rcodes
        return DdValueResolver.resolve(cond, store) ?: trans.rcodes
    }

    /** Conditional ACTION lists take precedence over the static ones. */
    fun actionsFor(info: VariableInfo, tag: String, store: DdVariableStore): List<Long> {
        // A conditional list that fails to resolve yields an empty list. It does not fall back to
        // the static actions for the tag.
        info.actionConds[tag]?.let { return DdValueResolver.resolve(it, store) ?: emptyList() }
        return info.actions[tag] ?: emptyList()
    }

    fun actionsFor(def: EditDisplayDef, tag: String, store: DdVariableStore): List<Long> {
        def.actionConds[tag]?.let { return DdValueResolver.resolve(it, store) ?: emptyList() }
        return def.actions[tag] ?: emptyList()
    }

    /** A conditional menu label that resolves to a non-empty string wins
     *  over the plain label. */
    fun menuLabel(node: MenuNode, store: DdVariableStore): String? {
        val cond = node.labelCond ?: return node.label
        return DdValueResolver.resolve(cond, store)?.takeIf(String::isNotEmpty) ?: node.label
    }

    fun enumsFor(variableId: Int, store: DdVariableStore): List<VariableEnum> {
        val info = variables[variableId] ?: return emptyList()
        // Enum chunks drive the picker completely when present; otherwise
        // try the conditional sections, then the selector cases, then the
        // static enums as a last resort.
        if (info.enumChunks.isNotEmpty()) {
            // The chunk result is returned as is, with no dedupEnums pass, even when it is empty.
            return DdEnumResolver.resolve(info.enumChunks, store)
        }
        if (info.enumSections.isNotEmpty()) {
            val resolved = resolveEnumSections(info.enumCondition, info.enumSections, store)
            if (resolved.isNotEmpty()) return dedupEnums(resolved)
            val broad = allEnumLeaves(info.enumSections)
            return dedupEnums(if (broad.isEmpty()) info.enums else broad)
        }
        val selector = info.enumSelector
        if (selector != null && info.enumCases.isNotEmpty()) {
            var fallback: List<VariableEnum>? = null
            for (c in info.enumCases.sortedBy { it.order }) {
                // Only the first empty-whenExpr case is kept as the default. Later ones are
                // skipped, and `continue` keeps them from being tested as selectors.
                if (c.whenExpr.isEmpty()) { if (fallback == null) fallback = c.enums; continue }
                if (DdCondition.selectMatches(selector, c.whenExpr, store)) {
                    if (c.enums.isNotEmpty()) return dedupEnums(c.enums)
                    // Cases after the first match are never tested.
                    break  // matched an empty case → use the default case found so far
                }
            }
            if (fallback != null && fallback.isNotEmpty()) return dedupEnums(fallback)
            // Every case is unioned, including the default, in case order.
            val broad = info.enumCases.sortedBy { it.order }.flatMap { it.enums }
            return dedupEnums(if (broad.isEmpty()) info.enums else broad)
        }
        return dedupEnums(info.enums)
    }

    /** Dedupes enums by VALUE; the first occurrence keeps its position, but
     *  a later copy with a description replaces one without. */
    private fun dedupEnums(items: List<VariableEnum>): List<VariableEnum> {
        if (items.size <= 1) return items
        val seen = HashMap<Int, Int>()
        val out = ArrayList<VariableEnum>()
        for (e in items) {
            // For values [1 "", 2 "b", 1 "a"], the output is [1 "a", 2 "b"]: value 1 keeps its
            // first position but takes the described copy.
            val idx = seen[e.value]
            if (idx == null) { seen[e.value] = out.size; out += e }
            else if (out[idx].desc.isEmpty() && e.desc.isNotEmpty()) out[idx] = e  // keep the labeled copy
        }
        return out
    }
}
