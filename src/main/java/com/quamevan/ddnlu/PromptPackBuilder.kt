/*
 * Builds a compact, line-based text listing of a DD package's user-visible menus and what they
 * contain, plus lookup maps keyed by object kind and id. build combines three sources.
 * DdTextLoader supplies labels, variables and the runtime menu JSON. dd.xml is parsed here for
 * enum UNIT_REF links and raw menu item references. Menus are found by breadth-first traversal
 * from the roots and hotkey menus, then narrowed to those that lead to at least one item. The kept
 * menus are emitted in traversal order, and the joined body gets a SHA-256 hash and a regex-based
 * token estimate.
 */
package com.quamevan.ddnlu

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quamevan.dd.DdModel
import com.quamevan.dd.DdPackage
import com.quamevan.dd.DdTextLoader
import com.quamevan.dd.FileDdPackage
import com.quamevan.dd.VariableInfo
import java.io.File
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * 把 DD 的菜单树压成一段紧凑的"提示词包"。
 *
 * - 只列出可达且有内容的菜单，以及其中的变量、方法、编辑项、数组（标签、单位、读写属性、枚举文本）。
 * - 菜单以可读层级展示：`M <id> <标题> @ <上级> > <标题>`；各对象的层级路径记在 [PackEntry.path]。
 */
object PromptPackBuilder {

    /**
     * Counts each ideograph in the range as one token, each ASCII word run as one, and every other
     * non-space character as one; e.g. "v 12 温度 [W]" gives v, 12, 温, 度, [, W, ] = 7.
     */
    private val TOKEN_RE = Regex("[\\u3400-\\u9fff]|[A-Za-z0-9_]+|[^\\sA-Za-z0-9_\\u3400-\\u9fff]")
    /**
     * The lazy capture with surrounding \s* yields the text between the first pair of tags without
     * edge whitespace, and it cannot contain '<'.
     */
    private val DEVICE_KEY_RE = Regex("<DEVICE_KEY>\\s*([^<]+?)\\s*</DEVICE_KEY>")

    /** 动态引用类型；ITEM 只带一个 REF 子元素时，这些类型不作为菜单项收录。 */
    private val DYNAMIC_REF_TYPES: Set<String> = setOf(
        "VIA_COLLECTION",
        "VIA_ITEM_ARRAY",
        "ITEM_ARRAY",
    )

    /**
     * Wraps a directory as a FileDdPackage and delegates to the package overload.
     */
    fun build(dir: File, lang: String = "zh"): PromptPack =
        build(FileDdPackage(dir), lang)

    /**
     * Menu headers and their items are written in the same pass, so each item line sits under the
     * header of the menu it was found in.
     */
    fun build(pkg: DdPackage, lang: String = "zh"): PromptPack {
        // Fails with IllegalArgumentException before any loading when the package lacks dd.xml.
        require(pkg.exists("dd.xml")) { "DD 包里没有 dd.xml：${pkg.name}" }

        val ddModel = DdTextLoader.loadModel(pkg, lang)
        val runtime = parseRuntime(DdTextLoader.toRuntimeJson(pkg, lang))
        val ddHints = loadDdHints(pkg)
        val unitRefs = ddHints.unitRefs
        val rawMenus = ddHints.rawMenus

        // Falls back to the package name when the tag is missing, blank, or beyond the bytes
        // readHead reads.
        val deviceKey = readDeviceKey(pkg).ifBlank { pkg.name }
        // Only the first root is consulted; a missing menu or blank label leaves root empty, and
        // the header then omits root=.
        val root = runtime.roots.firstOrNull()?.let { rootId -> runtime.menus[rootId]?.label?.takeIf { it.isNotBlank() } }.orEmpty()
        // order is breadth-first order, and parent maps each menu to the menu that first
        // discovered it; start menus have no parent.
        val (reachable, order, parent) = reachableMenus(runtime, rawMenus)
        val contentful = contentfulMenus(runtime, reachable, rawMenus)
        val lines = ArrayList<String>()
        val entriesByKey = HashMap<Pair<ObjectKind, Int>, PackEntry>()
        val entriesById = HashMap<Int, PackEntry>()
        // Ids of variables whose enum list has already been printed anywhere in the pack, so later
        // occurrences print a short placeholder instead.
        val enumShown = HashSet<Int>()

        lines += "# HART DD 菜单清单（用户可见项）"
        lines += "# device=$deviceKey lang=$lang" + if (root.isNotBlank()) " root=$root" else ""
        lines += "# 图例: M 菜单 | > 子菜单 | v 变量 [W/R] [单位] {值=枚举文本} | m 方法 | e 编辑项 {改:可编辑 显示:只读} | a 数组"
        lines += "# 清单包含条件菜单项；具体设备当前是否显示，由 APP 执行前校验。"
        lines += "# 清单之外的对象不存在，不要编造 ID 或名称。"

        // Only menus get entries in entriesById; items are reachable solely through entriesByKey.
        for (menuId in order) {
            if (menuId !in contentful) continue
            val menu = runtime.menus[menuId] ?: continue
            val path = menuPath(menuId, runtime.menus, parent)
            val title = menu.label.ifBlank { menu.name }
            val visibleLabel = path.ifBlank { title }
            // The path ends with the menu's own title, so it equals the title only for a menu
            // without a parent; e.g. parent "Root" gives "M 5 Setup @ Root > Setup".
            lines += if (path.isNotBlank() && path != title) "M $menuId $title @ $path" else "M $menuId $title"
            val entry = PackEntry(ObjectKind.MENU, menuId, title, visibleLabel)
            entriesById[menuId] = entry
            entriesByKey[ObjectKind.MENU to menuId] = entry

            // display_items 之外，补上 dd.xml 原始菜单项里尚未出现的引用。
            val seen = HashSet<String>()
            // Runtime display items keep their original order, and raw dd.xml references are
            // appended after them.
            val candidates = ArrayList<RuntimeDisplay>(menu.displayItems)
            // Seeded with the (dispType, id) pairs already displayed, so a raw reference is added
            // only if neither the runtime nor an earlier raw reference covered it.
            val dispPairs = menu.displayItems.mapTo(HashSet()) { it.dispType to it.uiID }
            rawMenus[menuId]?.forEach { raw ->
                val disp = rawDispType(raw) ?: return@forEach
                if (!dispPairs.add(disp to raw.id)) return@forEach
                // Variables prefer a non-blank variable label over the generic object label; the
                // result later falls back to targetName and then to the numeric id.
                val rawDesc =
                    when (disp) {
                        "dtVar" -> ddModel.variables[raw.id]?.label?.takeIf { it.isNotBlank() }
                            ?: ddModel.objects[raw.id]?.label
                        "dtMenu" -> runtime.menus[raw.id]?.label
                        else -> ddModel.objects[raw.id]?.label
                    }.orEmpty()
                candidates.add(
                    RuntimeDisplay(
                        uiID = raw.id,
                        name = raw.targetName,
                        desc = rawDesc.ifBlank { raw.targetName }.ifBlank { raw.id.toString() },
                        dispType = disp,
                    ),
                )
            }

            // seen dedupes per menu and per kind prefix, so one object appears once under a menu
            // but may reappear under other menus.
            for (display in candidates) {
                // Display types not matched below produce no line and no entry.
                if (display.uiID == 0) continue
                when (display.dispType) {
                    "dtMenu" -> {
                        // A submenu line gets no entry of its own; the target's entry is created
                        // when its own header is reached in order.
                        if (display.uiID !in reachable || display.uiID !in contentful) continue
                        if (!seen.add("M:${display.uiID}")) continue
                        val target = runtime.menus[display.uiID] ?: continue
                        val label = display.desc.ifBlank { target.label.ifBlank { target.name } }
                        lines += "  > ${display.uiID} $label"
                    }
                    "dtEditDisp" -> {
                        if (!seen.add("e:${display.uiID}")) continue
                        val label = display.desc.ifBlank { ddModel.objects[display.uiID]?.label.orEmpty() }
                            .ifBlank { display.name }
                        // The summary lists up to six editable and six display-only variable
                        // labels of the edit display.
                        lines += "  e ${display.uiID} ${singleLine(label, 90)}${editDisplaySummary(display.uiID, ddModel)}"
                        putPreferDeeper(entriesByKey, ObjectKind.EDIT to display.uiID, PackEntry(ObjectKind.EDIT, display.uiID, label, visibleLabel))
                    }
                    "dtVar" -> {
                        if (!seen.add("v:${display.uiID}")) continue
                        val info = ddModel.variables[display.uiID]
                        val label = display.desc.ifBlank { info?.label.orEmpty() }
                            .ifBlank { display.name }
                            .ifBlank { display.uiID.toString() }
                        // Missing info or a null hint counts as read-only.
                        val writable = info?.writableHint == true
                        val unit = (info?.unit ?: "").trim()
                        val enums = resolveEnums(display.uiID, info, unitRefs, ddModel)
                        val flags = if (writable) "W" else "R"
                        val unitText = if (unit.isNotBlank()) " [${singleLine(unit, 24)}]" else ""
                        // Enum text is printed only for writable variables, and in full only once
                        // per pack, capped at 240 values; the entry below carries the enums
                        // whatever the flag.
                        val enumText = when {
                            writable && enums.isNotEmpty() ->
                                if (enumShown.add(display.uiID)) enumText(enums, 240) else " {枚举同上}"
                            else -> ""
                        }
                        lines += "  v ${display.uiID} ${singleLine(label, 90)} [$flags]$unitText$enumText"
                        putPreferDeeper(
                            entriesByKey,
                            ObjectKind.VARIABLE to display.uiID,
                            PackEntry(
                                ObjectKind.VARIABLE,
                                display.uiID,
                                label,
                                visibleLabel,
                                writable = writable,
                                unit = unit,
                                type = info?.type.orEmpty(),
                                enums = enums,
                                help = info?.help.orEmpty(),
                            ),
                        )
                    }
                    "dtMethod" -> {
                        if (!seen.add("m:${display.uiID}")) continue
                        val label = display.desc.ifBlank { ddModel.objects[display.uiID]?.label.orEmpty() }
                            .ifBlank { display.name }
                        // Help comes from the generic object table and is shortened to 100
                        // characters in the line but kept whole in the entry.
                        val help = ddModel.objects[display.uiID]?.help.orEmpty()
                        val helpText = if (help.isNotBlank()) " : ${singleLine(help, 100)}" else ""
                        lines += "  m ${display.uiID} ${singleLine(label, 90)}$helpText"
                        putPreferDeeper(entriesByKey, ObjectKind.METHOD to display.uiID, PackEntry(ObjectKind.METHOD, display.uiID, label, visibleLabel, help = help))
                    }
                    "dtArray" -> {
                        if (!seen.add("a:${display.uiID}")) continue
                        // Unlike the other kinds, an array label has no fallback to the id and can
                        // be blank.
                        val label = display.desc.ifBlank { display.name }
                        lines += "  a ${display.uiID} ${singleLine(label, 90)}"
                        putPreferDeeper(entriesByKey, ObjectKind.ARRAY to display.uiID, PackEntry(ObjectKind.ARRAY, display.uiID, label, visibleLabel))
                    }
                }
            }
        }

        // The hash and token estimate cover exactly this joined text, header lines included.
        val body = lines.joinToString("\n")
        return PromptPack(deviceKey, lang, root, body, sha256(body), entriesByKey, entriesById, estimateTokens(body))
    }

    /**
     * Missing arrays become empty lists, non-integer roots are skipped, and menus with a missing
     * or zero id are dropped; with duplicate ids, toMap keeps the last.
     */
    private fun parseRuntime(json: String): Runtime {
        val o = JsonParser.parseString(json).asJsonObject
        val roots = o.getAsJsonArray("roots")?.mapNotNull { it.asIntOrNull() }.orEmpty()
        val menus =
            o.getAsJsonArray("menus")?.mapNotNull { el ->
                val mo = el.asJsonObject
                val id = mo.intOr("id", 0)
                if (id == 0) return@mapNotNull null
                val items =
                    mo.getAsJsonArray("rawItems")?.map { ie ->
                        val io = ie.asJsonObject
                        RuntimeItem(
                            qual = io.intOr("qual", 0),
                            refs =
                                io.getAsJsonArray("refs")?.map { re ->
                                    val ro = re.asJsonObject
                                    // The integer uType is stored as RuntimeRef.type.
                                    RuntimeRef(ro.intOr("uType", 0), ro.intOr("id", 0), ro.strOr("refTypeName"), ro.strOr("targetName"))
                                }.orEmpty(),
                        )
                    }.orEmpty()
                val display =
                    mo.getAsJsonArray("displayItems")?.map { de ->
                        val dobj = de.asJsonObject
                        RuntimeDisplay(dobj.intOr("uiID", 0), dobj.strOr("name"), dobj.strOr("desc"), dobj.strOr("dispType"))
                    }.orEmpty()
                id to RuntimeMenu(id, mo.strOr("name"), mo.strOr("label"), items, display)
            }?.toMap().orEmpty()
        return Runtime(roots, menus)
    }

    private fun contentfulMenus(
        runtime: Runtime,
        reachable: Set<Int>,
        rawMenus: Map<Int, List<RawMenuRef>>,
    ): Set<Int> {
        // One memo is shared across all reachable menus, so each menu's answer is computed at most
        // once.
        val memo = HashMap<Int, Boolean>()
        return reachable.filterTo(HashSet()) { hasContent(memo, runtime, reachable, rawMenus, it) }
    }

    private fun hasContent(
        memo: HashMap<Int, Boolean>,
        runtime: Runtime,
        reachable: Set<Int>,
        rawMenus: Map<Int, List<RawMenuRef>>,
        menuId: Int,
    ): Boolean {
        // Marking false before recursing makes a cycle end: a menu reached again while still being
        // evaluated reports no content on that path.
        memo[menuId]?.let { return it }
        memo[menuId] = false
        val menu = runtime.menus[menuId] ?: return false
        // Any leaf kind counts at once; a submenu counts only if it is another reachable menu that
        // itself has content.
        var hasContent = menu.displayItems.any { display ->
            when (display.dispType) {
                "dtMenu" -> display.uiID != menuId &&
                    display.uiID in reachable &&
                    hasContent(memo, runtime, reachable, rawMenus, display.uiID)
                "dtEditDisp", "dtVar", "dtMethod", "dtArray" -> true
                else -> false
            }
        }
        // Raw references are only examined when the display items produced nothing.
        if (!hasContent) {
            // 原始引用全部走一遍，子菜单的结果都会记入 memo
            for (raw in rawMenus[menuId].orEmpty()) {
                // Unknown raw types are ignored, and any known non-menu type marks content.
                val disp = rawDispType(raw) ?: continue
                if (disp == "dtMenu" &&
                    (raw.id == menuId || raw.id !in reachable || !hasContent(memo, runtime, reachable, rawMenus, raw.id))
                ) {
                    continue
                }
                hasContent = true
            }
        }
        memo[menuId] = hasContent
        return hasContent
    }

    /** 从根菜单（及热键菜单）出发广度遍历，得到可达菜单、遍历顺序和父菜单映射。 */
    private fun reachableMenus(
        runtime: Runtime,
        rawMenus: Map<Int, List<RawMenuRef>>,
    ): Triple<Set<Int>, List<Int>, Map<Int, Int>> {
        val parent = HashMap<Int, Int>()
        val edges = HashMap<Int, MutableList<Int>>()
        // Ignores zero and self targets and keeps each target once, in first-seen order, which
        // fixes the breadth-first visiting order.
        fun link(from: Int, to: Int) {
            if (to == 0 || to == from) return
            val list = edges.getOrPut(from) { ArrayList() }
            if (to !in list) list.add(to)
        }
        for (menu in runtime.menus.values) {
            // Edges come from runtime raw refs first, then menu display items, then dd.xml raw
            // refs.
            menu.rawItems.forEach { item -> item.refs.forEach { if (it.refTypeName == "MENU" && it.id != 0) link(menu.id, it.id) } }
            menu.displayItems.forEach { if (it.dispType == "dtMenu" && it.uiID != 0) link(menu.id, it.uiID) }
            rawMenus[menu.id]?.forEach { if (it.refTypeName == "MENU" && it.id != 0) link(menu.id, it.id) }
        }
        // Without roots, the starts are menus with no incoming edge, ascending; e.g. menus 1, 2, 3
        // with 1→2 start from 1 and 3.
        val starts = runtime.roots.ifEmpty { runtime.menus.keys.filter { id -> edges.values.none { id in it } }.sorted() }
        val reachable = LinkedHashSet<Int>()
        val order = ArrayList<Int>()
        fun bfs(start: Int) {
            // A start must be a known menu not already reached; discovered children are not
            // checked, so ids without a runtime menu can still enter reachable and order.
            if (start == 0 || start !in runtime.menus || !reachable.add(start)) return
            val queue = ArrayDeque<Int>()
            queue += start
            while (queue.isNotEmpty()) {
                val id = queue.removeFirst()
                order += id
                // The reachable guard enqueues each id once, so putIfAbsent records only the first
                // discoverer.
                for (next in edges[id].orEmpty()) if (reachable.add(next)) {
                    parent.putIfAbsent(next, id)
                    queue += next
                }
            }
        }
        starts.forEach(::bfs)
        // Menus whose name contains "hot" (any case) or whose label contains 热键 are also
        // traversed; already reached ones are no-ops.
        runtime.menus.values.filter { it.name.contains("hot", true) || it.label.contains("热键") }.forEach { bfs(it.id) }
        // If no start led anywhere, for example because the roots are unknown menus, every menu is
        // traversed in ascending id order.
        if (reachable.isEmpty()) runtime.menus.keys.sorted().forEach(::bfs)
        return Triple(reachable, order.distinct(), parent)
    }

    /**
     * Walks up the parent chain, stopping at 0, a repeated id or an unknown menu, then reverses;
     * e.g. 7→3→1 gives "L1 > L3 > L7".
     */
    private fun menuPath(menuId: Int, menus: Map<Int, RuntimeMenu>, parent: Map<Int, Int>): String {
        val labels = ArrayList<String>()
        val visited = HashSet<Int>()
        var current = menuId
        while (current != 0 && visited.add(current)) {
            labels += menus[current]?.let { it.label.ifBlank { it.name } } ?: break
            current = parent[current] ?: 0
        }
        return labels.asReversed().joinToString(" > ")
    }

    /** 从 dd.xml 读取枚举上的 UNIT_REF 映射，以及各菜单 ITEMS 里的原始引用。 */
    private fun loadDdHints(pkg: DdPackage): DdHints {
        val unitRefs = HashMap<Pair<Int, Int>, Pair<Int, Int>>()
        val rawMenus = HashMap<Int, List<RawMenuRef>>()
        val dbf = DocumentBuilderFactory.newInstance()
        // A parser that rejects the feature throws inside runCatching, which then also skips the
        // entity-expansion setting, and parsing proceeds.
        runCatching {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            dbf.isExpandEntityReferences = false
        }
        // Parse errors are not caught and propagate out of build.
        val doc = pkg.open("dd.xml").use { input -> dbf.newDocumentBuilder().parse(input) }

        val varNodes = doc.getElementsByTagName("VARIABLE")
        for (i in 0 until varNodes.length) {
            val varEl = varNodes.item(i) as? Element ?: continue
            val varId = varEl.getAttribute("id").toIntOrNull() ?: continue
            // Searches all descendants, so ENUM elements nested anywhere in the variable are
            // included.
            val enums = varEl.getElementsByTagName("ENUM")
            for (j in 0 until enums.length) {
                val enumEl = enums.item(j) as? Element ?: continue
                val enumValue = enumEl.getAttribute("value").toIntOrNull() ?: continue
                // Only direct UNIT_REF children are read; a later one overwrites an earlier one
                // for the same (variable, value) key.
                var child = enumEl.firstChild
                while (child != null) {
                    if (child is Element && child.tagName == "UNIT_REF") {
                        val refId = child.getAttribute("ref").toIntOrNull()
                        val refValue = child.getAttribute("value").toIntOrNull()
                        if (refId != null && refValue != null) {
                            unitRefs[varId to enumValue] = refId to refValue
                        }
                    }
                    child = child.nextSibling
                }
            }
        }

        // Only the first MENUS element, its direct MENU children and each menu's first direct
        // ITEMS child are used.
        val menusEl = doc.getElementsByTagName("MENUS").item(0) as? Element
        if (menusEl != null) {
            for (menuEl in childElements(menusEl, "MENU")) {
                val menuId = menuEl.getAttribute("id").toIntOrNull() ?: continue
                val itemsEl = childElements(menuEl, "ITEMS").firstOrNull() ?: continue
                // ITEM elements are collected at any depth under ITEMS.
                val itemNodes = itemsEl.getElementsByTagName("ITEM")
                val refs = ArrayList<RawMenuRef>()
                for (i in 0 until itemNodes.length) {
                    val itemEl = itemNodes.item(i) as? Element ?: continue
                    val qual = itemEl.getAttribute("qual").toIntOrNull() ?: 0
                    val refAttr = itemEl.getAttribute("ref").toIntOrNull()
                    val typeName = itemEl.getAttribute("refTypeName").ifBlank {
                        itemEl.getAttribute("targetKind")
                    }
                    val targetName = itemEl.getAttribute("targetName")
                    // Without a usable ref attribute, the item must have exactly one REF child
                    // with a non-zero id and a non-dynamic type; the item's own type and name
                    // attributes are not used in this case.
                    if (refAttr == null || refAttr == 0) {
                        val refEls = childElements(itemEl, "REF")
                        if (refEls.size != 1) continue
                        val r = refEls[0]
                        val refId = r.getAttribute("ref").toIntOrNull() ?: continue
                        val rt = r.getAttribute("refTypeName").ifBlank { r.getAttribute("targetKind") }
                        if (refId == 0 || rt in DYNAMIC_REF_TYPES) continue
                        refs += RawMenuRef(refId, rt, r.getAttribute("targetName"), qual)
                        continue
                    }
                    refs += RawMenuRef(refAttr, typeName, targetName, qual)
                }
                // Menus without collected references are left out of the map.
                if (refs.isNotEmpty()) rawMenus[menuId] = refs
            }
        }
        return DdHints(unitRefs, rawMenus)
    }

    /**
     * Maps DD reference type names to the runtime display type strings; any other type yields null
     * and is skipped by callers.
     */
    private fun rawDispType(raw: RawMenuRef): String? =
        when (raw.refTypeName) {
            "VARIABLE" -> "dtVar"
            "MENU" -> "dtMenu"
            "EDIT_DISPLAY" -> "dtEditDisp"
            "METHOD" -> "dtMethod"
            "ARRAY", "REFERENCE_ARRAY" -> "dtArray"
            else -> null
        }

    /**
     * Returns only direct children with the tag, in document order.
     */
    private fun childElements(el: Element, tag: String): List<Element> {
        val out = ArrayList<Element>()
        var child = el.firstChild
        while (child != null) {
            if (child is Element && child.tagName == tag) out += child
            child = child.nextSibling
        }
        return out
    }

    private fun JsonElement.asIntOrNull(): Int? = runCatching { asInt }.getOrNull()
    /**
     * Returns an empty string when the key is missing, JSON null, or not readable as a string.
     */
    private fun JsonObject.strOr(k: String): String = runCatching { get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty() }.getOrElse { "" }
    private fun JsonObject.intOr(k: String, d: Int): Int = get(k)?.asIntOrNull() ?: d

    private data class RawMenuRef(val id: Int, val refTypeName: String, val targetName: String, val qual: Int)
    /**
     * unitRefs maps (variable id, enum value) to (referenced variable id, that variable's enum
     * value).
     */
    private data class DdHints(val unitRefs: Map<Pair<Int, Int>, Pair<Int, Int>>, val rawMenus: Map<Int, List<RawMenuRef>>)
    private data class Runtime(val roots: List<Int>, val menus: Map<Int, RuntimeMenu>)
    private data class RuntimeMenu(val id: Int, val name: String, val label: String, val rawItems: List<RuntimeItem>, val displayItems: List<RuntimeDisplay>)
    private data class RuntimeItem(val qual: Int, val refs: List<RuntimeRef>)
    private data class RuntimeRef(val type: Int, val id: Int, val refTypeName: String, val targetName: String)
    private data class RuntimeDisplay(val uiID: Int, val name: String, val desc: String, val dispType: String)

    /** 组装枚举项；枚举自带 desc 优先，为空时按 UNIT_REF 取所引用变量的枚举文本。 */
    private fun resolveEnums(
        varId: Int,
        info: VariableInfo?,
        unitRefs: Map<Pair<Int, Int>, Pair<Int, Int>>,
        ddModel: DdModel,
    ) = info?.enums?.map { enum ->
        var desc = enum.desc.trim()
        if (desc.isEmpty()) {
            /**
             * With no UNIT_REF mapping, the enum keeps its blank description.
             */
            val (refVar, refEnum) = unitRefs[varId to enum.value] ?: return@map EnumItem(enum.value, desc)
            /**
             * E.g. variable 10 value 2 has a blank desc and maps to (20, 5), so it takes the
             * trimmed desc of variable 20's value 5, or blank if absent.
             */
            desc = ddModel.variables[refVar]?.enums?.firstOrNull { it.value == refEnum }?.desc?.trim().orEmpty()
        }
        EnumItem(enum.value, desc)
    }.orEmpty()

    /**
     * limit counts enum values, not characters; blank labels print the bare value, e.g.
     * [(0,"Off"),(1,"")] gives " {0=Off,1}", with ",…" added when values were cut.
     */
    private fun enumText(enums: List<EnumItem>, limit: Int): String {
        if (enums.isEmpty()) return ""
        val shown = enums.take(limit)
        val body = shown.joinToString(",") { enum ->
            if (enum.label.isBlank()) enum.value.toString() else "${enum.value}=${singleLine(enum.label, 24)}"
        }
        return " {$body${if (enums.size > shown.size) ",…" else ""}}"
    }

    /**
     * A strictly longer path replaces the stored entry; on equal length the first one stays.
     */
    private fun putPreferDeeper(m: HashMap<Pair<ObjectKind, Int>, PackEntry>, k: Pair<ObjectKind, Int>, e: PackEntry) {
        val old = m[k]
        if (old == null || e.path.length > old.path.length) m[k] = e
    }

    /**
     * Only the first 8192 bytes are decoded as UTF-8, so a tag past that point or split by the cut
     * is not found.
     */
    private fun readDeviceKey(pkg: DdPackage): String {
        val head = readHead(pkg, 8192).toString(Charsets.UTF_8)
        return DEVICE_KEY_RE.find(head)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    /**
     * Loops because one read may return fewer bytes than asked, and returns a trimmed copy when
     * the file is shorter than maxBytes.
     */
    private fun readHead(pkg: DdPackage, maxBytes: Int): ByteArray =
        pkg.open("dd.xml").use { input ->
            val buffer = ByteArray(maxBytes)
            var total = 0
            while (total < maxBytes) {
                val read = input.read(buffer, total, maxBytes - total)
                if (read < 0) break
                total += read
            }
            if (total == buffer.size) buffer else buffer.copyOf(total)
        }

    /**
     * E.g. editable A, B and display-only C give " {改:A,B 显示:C}"; with neither list it returns an
     * empty string.
     */
    private fun editDisplaySummary(id: Int, ddModel: DdModel): String {
        val editable = editDisplayLabels(id, true, ddModel)
        val display = editDisplayLabels(id, false, ddModel)
        if (editable.isEmpty() && display.isEmpty()) return ""
        val sb = StringBuilder(" {")
        if (editable.isNotEmpty()) sb.append("改:").append(editable.joinToString(","))
        if (display.isNotEmpty()) {
            if (editable.isNotEmpty()) sb.append(' ')
            sb.append("显示:").append(display.joinToString(","))
        }
        return sb.append('}').toString()
    }

    /**
     * Collects at most six distinct shortened labels, in the order DdTextLoader returns the
     * variable ids, skipping unknown variables.
     */
    private fun editDisplayLabels(id: Int, writable: Boolean, ddModel: DdModel): List<String> {
        val labels = ArrayList<String>()
        for (varId in DdTextLoader.editDisplayVariableIds(ddModel, id, writable)) {
            val info = ddModel.variables[varId] ?: continue
            val label = info.label.ifBlank { info.name }.ifBlank { varId.toString() }
            val short = singleLine(label, 24)
            if (short.isNotEmpty() && short !in labels) labels += short
            if (labels.size >= 6) break
        }
        return labels
    }

    /**
     * Collapses all whitespace to single spaces and cuts to limit characters plus "…"; a limit of
     * 0 or less disables the cut.
     */
    private fun singleLine(text: String, limit: Int): String {
        val t = text.replace('\r', ' ').replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
        return if (limit > 0 && t.length > limit) t.take(limit) + "…" else t
    }

    private fun estimateTokens(text: String): Int = TOKEN_RE.findAll(text).count()

    /**
     * Hex-encodes the UTF-8 digest in lowercase, two digits per byte.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
