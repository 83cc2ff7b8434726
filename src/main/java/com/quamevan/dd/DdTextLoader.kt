package com.quamevan.dd

import org.w3c.dom.Element
import java.io.File
import java.io.InputStreamReader
import java.util.Properties
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The text DD loader: reads a DD package (`dd.xml` + `i18n/`) into a [DdModel] and menu trees, and
 * encodes and decodes HART command data by the model. Stateless; every call parses the package.
 *
 * ## Package
 * `dd.xml` plus `i18n/<lang>.properties` (UTF-8 `key=text`). Every text attribute (`label`, `help`,
 * `desc`, `unit`, `text`) holds a key: the `<lang>` text is shown, else the `en` text, else the
 * attribute itself, so a literal works too. Numbers are decimal or `0x` hex.
 *
 * ## dd.xml
 * Root `DD`; its children are sections, and each child of a section (outside `DICTIONARY` and
 * `RELATIONS`) with an `id` is a [DdObject] tagged with its element name (`IMAGE`, `CHART` need
 * nothing more).
 * - `DEVICE_KEY`: `MMMMMM.TTTT.RRdd` hex (manufacturer, device type, device and DD revision) gives
 *   [DdModel.deviceIdentity].
 * - `VARIABLES/VARIABLE id name label help type size handling class unit format min max default
 *   timeScale indexArray scaling`: `type` is a `vT_*` code; `size` is the width on the wire (default
 *   4 for vT_FloatgPt/vT_TimeValue, 8 for vT_Double, 3 for vT_HartDate, else 1), for vT_PackedAscii
 *   the length in characters, four to three bytes; `handling` bits
 *   0x1 read, 0x2 write (default 3); `class` bits 0x2 dynamic, 0x1000 local. Children:
 *   `ENUM value desc help` (with `UNIT_REF ref value`), and the conditionals `VALIDITY`, `HANDLING`,
 *   `CLASS`, `UNIT`, `LABEL`, `HELP`, `DISPLAY_FORMAT`, `SCALING` (a section holds an `EXPRESSION`),
 *   `ENUMS` (sections hold `ENUM`s); action lists `PRE_EDIT_ACTIONS` ... `REFRESH_ACTIONS` of
 *   `METHOD ref` (plain or conditional).
 * - Conditional: an element with `mode="conditional"` holding `CONDITION/EXPRESSION` and
 *   `SECTION when="true|false"`, or `SELECTOR/EXPRESSION`, `CASE/WHEN/EXPRESSION` and `DEFAULT`;
 *   a section holds `VALUE value` for a scalar, the list children, or a nested `CONDITIONAL` of the
 *   same form. Expressions are RPN `TOKEN kind op value ref` as [DdCondition] reads them.
 * - `COMMANDS/COMMAND id name number operation` (`cmdOpRead`, `cmdOpWrite`, `cmdOpCmdCmd`) with
 *   `TRANSACTION number` holding `REQUEST` and `REPLY` lists of `DATA` and `RESPONSE_CODES/CODE value
 *   type desc help` (or conditional). `DATA const` is one byte, `DATA float` four, `DATA ref` the
 *   variable's width (`refType="1" index=var` an ARRAY element chosen by that variable's value,
 *   `refType="2" member` a collection member), `mask` a bit field: masked items share their bytes
 *   until a mask with bit 0 set; `flags` 1 INDEX, 2 INFO. Variables 150 and 151 (response code,
 *   device status) take no payload bytes: the frame carries them. Transaction -1 is the lowest.
 *   Reply variables of a read command (those its request carries aside) are readable by it, request
 *   variables (not INFO) of a write command writable.
 * - `MENUS/MENU id name label help root` with `VALIDITY` and `ITEMS` of `ITEM qual ref refTypeName
 *   (or targetKind) targetName mask`, or `ITEM/REF` chains (`ITEM_ARRAY` with `indexVar` or `index`
 *   selects an element, `COLLECTION` with `member` a member), and `CONDITIONAL`s whose sections hold
 *   ITEMs again. `qual` bit 0x1 shows read-only. Roots are the `root="true"` menus, else the menus
 *   nothing references.
 * - `EDIT_DISPLAYS/EDIT_DISPLAY id name label` with `EDIT_ITEMS`, `DISPLAY_ITEMS` (ITEMs),
 *   `VALIDITY`, `PRE_EDIT_ACTIONS`, `POST_EDIT_ACTIONS`.
 * - `METHODS/METHOD id name label help` with `VALIDITY` and `BODY`: its text content, as written,
 *   is the method source handed to the method VM (UTF-8).
 * - `COLLECTIONS/COLLECTION` of `MEMBER id name desc ref` (or conditional `MEMBERS`);
 *   `ARRAYS/ARRAY` of `ELEMENT index name desc ref` (or conditional `ELEMENTS`); `GRIDS/GRID` of
 *   `COLUMN label` and `ROW label` of `CELL ref` or `CELL text`.
 * - `RELATIONS`: `UNIT_RELATION unit` of `ITEM ref`; `REFRESH_RELATION` of `WATCH ref` and
 *   `UPDATE ref`. `DICTIONARY` of `STRING id text`.
 */
object DdTextLoader {

    /** A parsed MENU before its references are resolved against current values. */
    data class MenuTemplate(
        val id: Int,
        val name: String,
        val label: String,
        val root: Boolean,
        val validity: CondVal?,
        val chunks: List<ItemChunk>,
        val labelCond: CondValue<String>?,
        val helpCond: CondValue<String>?,
    )

    private class Parsed(val model: DdModel, val menus: Map<Int, MenuTemplate>, val roots: List<Int>)

    /** Texts of one language with their English fallback; keys are `lang:key`. */
    private class Ctx(val texts: Map<String, String>, val lang: String, val objects: Map<Int, DdObject>) {
        fun text(key: String?): String = text(texts, lang, key)
    }

    private val ACTION_TAGS = listOf(
        "PRE_EDIT_ACTIONS", "POST_EDIT_ACTIONS", "PRE_READ_ACTIONS", "POST_READ_ACTIONS",
        "PRE_WRITE_ACTIONS", "POST_WRITE_ACTIONS", "REFRESH_ACTIONS",
    )

    // ---------------------------------------------------------------- loading

    fun loadModel(pkg: DdPackage, lang: String): DdModel = parse(pkg, lang) {}.model

    fun loadModel(pkg: DdPackage, lang: String, progress: (String) -> Unit): DdModel = parse(pkg, lang, progress).model

    fun loadModel(dir: File, lang: String): DdModel = loadModel(FileDdPackage(dir), lang)

    /** Root menu tree; array and collection references resolve by [current] values. Null without dd.xml or a menu. */
    @JvmOverloads
    fun load(pkg: DdPackage, lang: String, current: Map<Int, Long> = emptyMap()): MenuNode? {
        if (!pkg.exists("dd.xml")) return null
        val p = parse(pkg, lang) {}
        val root = p.roots.firstOrNull() ?: return null
        return buildMenu(p, root, current, HashMap(), emptySet(), true)
    }

    @JvmOverloads
    fun load(dir: File, lang: String, current: Map<Int, Long> = emptyMap()): MenuNode? =
        load(FileDdPackage(dir), lang, current)

    fun loadMenu(pkg: DdPackage, lang: String, menuId: Int, current: Map<Int, Long>): MenuNode? =
        buildMenu(parse(pkg, lang) {}, menuId, current, HashMap(), emptySet(), false)

    /** Plain-text tree: one line a menu or item, indented two spaces a level. */
    fun render(node: MenuNode): String = StringBuilder().also { renderTo(it, node, 0) }.toString()

    private fun renderTo(sb: StringBuilder, node: MenuNode, depth: Int) {
        sb.append("  ".repeat(depth)).append(node.label.ifEmpty { node.name }).append(" [").append(node.id).append("]\n")
        for (e in node.items) when (e) {
            is MenuEntry.SubMenu -> renderTo(sb, e.node, depth + 1)
            is MenuEntry.Leaf -> sb.append("  ".repeat(depth + 1)).append("- ")
                .append(e.labelOverride ?: e.label.ifEmpty { e.ref.targetName ?: e.ref.text ?: e.ref.id.toString() })
                .append(" (").append(e.ref.refTypeName ?: "").append(' ').append(e.ref.id).append(")\n")
        }
    }

    /** The page of an EDIT_DISPLAY: its edit items, then its display items read-only. */
    fun buildEditDisplay(model: DdModel, id: Int): MenuNode? {
        val ed = model.editDisplays[id] ?: return null
        val entries = ed.editItems.mapNotNull { leaf(model, it) } +
            ed.displayItems.mapNotNull { leaf(model, it.copy(qual = it.qual or 1)) }
        val obj = model.objects[id]
        return MenuNode(ed.id, ed.name, ed.label, false, false, false, ed.validity, entries, null, obj?.labelCond, obj?.helpCond)
    }

    private fun leaf(model: DdModel, item: MenuItem): MenuEntry.Leaf? {
        val ref = resolveRefs(model, item.refs, emptyMap()) ?: return null
        return MenuEntry.Leaf(item, ref, model.objects[ref.id]?.label ?: "")
    }

    fun editDisplayVariableIds(model: DdModel, id: Int, editable: Boolean): List<Int> {
        val ed = model.editDisplays[id] ?: return emptyList()
        return (if (editable) ed.editItems else ed.displayItems)
            .mapNotNull { resolveRefs(model, it.refs, emptyMap())?.id }
            .filter { it in model.variables }.distinct()
    }

    fun resolveCellRef(model: DdModel, cell: GridCell, values: Map<Int, Long>): MenuRef? =
        resolveRefs(model, cell.refs, values)

    /**
     * Follows a reference chain: an array reference with an index (or a VIA_ITEM_ARRAY step) takes
     * the element of that index, the first when the index has no value; a collection reference with
     * a member (or a VIA_COLLECTION step) takes that member.
     */
    private fun resolveRefs(model: DdModel, refs: List<MenuRef>, values: Map<Int, Long>): MenuRef? {
        var cur: MenuRef? = null
        for (r in refs) {
            cur = when {
                r.type == 3 || (r.type == 1 && (r.indexVarId != null || r.indexValue != null)) -> {
                    val elements = model.arrays[if (r.type == 3) cur?.id ?: r.id else r.id]?.elements ?: return null
                    val index = r.indexValue ?: r.indexVarId?.let { values[it]?.toInt() }
                    val el = elements.firstOrNull { it.index == index } ?: elements.firstOrNull() ?: return null
                    resolveRefs(model, el.refs, values) ?: return null
                }
                r.type == 4 || (r.type == 2 && r.member != 0) -> {
                    val coll = (if (r.type == 4) cur?.id else r.id) ?: return null
                    val member = model.collections[coll]?.members?.firstOrNull { it.memberId == r.member } ?: return null
                    resolveRefs(model, member.refs, values) ?: return null
                }
                else -> r
            }
        }
        return cur
    }

    private fun buildMenu(
        p: Parsed, id: Int, values: Map<Int, Long>, built: MutableMap<Int, MenuNode>, path: Set<Int>, active: Boolean,
    ): MenuNode? {
        built[id]?.let { return it }
        val t = p.menus[id] ?: return null
        val inner = path + id
        val chunks = t.chunks.map { resolveChunk(p, it, values, built, inner) }
        val conditional = chunks.any { it is ItemChunk.Conditional }
        val node = MenuNode(
            t.id, t.name, t.label, t.root, active, conditional, t.validity, flatten(chunks),
            if (conditional) chunks else null, t.labelCond, t.helpCond,
        )
        built[id] = node
        return node
    }

    private fun resolveChunk(p: Parsed, c: ItemChunk, values: Map<Int, Long>, built: MutableMap<Int, MenuNode>, path: Set<Int>): ItemChunk =
        when (c) {
            is ItemChunk.Direct -> ItemChunk.Direct(c.items.map { e ->
                val leaf = e as MenuEntry.Leaf
                val ref = resolveRefs(p.model, leaf.item.refs, values) ?: leaf.ref
                // A menu met again on its own path stays a leaf, so a cycle ends.
                val sub = if (ref.id in p.menus && ref.id !in path) buildMenu(p, ref.id, values, built, path, false) else null
                if (sub != null) MenuEntry.SubMenu(sub)
                else leaf.copy(ref = ref, label = p.model.objects[ref.id]?.label ?: ref.text ?: "")
            })
            is ItemChunk.Conditional -> c.copy(branches = c.branches.map { b ->
                b.copy(chunks = b.chunks.map { resolveChunk(p, it, values, built, path) })
            })
        }

    private fun flatten(chunks: List<ItemChunk>): List<MenuEntry> = chunks.flatMap { c ->
        when (c) {
            is ItemChunk.Direct -> c.items
            is ItemChunk.Conditional -> c.branches.flatMap { flatten(it.chunks) }
        }
    }

    // ---------------------------------------------------------------- runtime JSON

    /** Menus as `{roots, menus[{id,name,label,rawItems[{qual,refs[..]}],displayItems[..]}]}`. */
    fun toRuntimeJson(pkg: DdPackage, lang: String): String {
        val p = parse(pkg, lang) {}
        val m = p.model
        val sb = StringBuilder("{\"roots\":[").append(p.roots.joinToString(",")).append("],\"menus\":[")
        p.menus.values.sortedWith(MenuTemplateIdComparator()).forEachIndexed { i, t ->
            if (i > 0) sb.append(',')
            sb.append("{\"id\":").append(t.id).append(",\"name\":").append(json(t.name)).append(",\"label\":").append(json(t.label))
            val leaves = flatten(t.chunks).filterIsInstance<MenuEntry.Leaf>()
            sb.append(",\"rawItems\":[").append(leaves.joinToString(",") { l ->
                "{\"qual\":${l.item.qual},\"refs\":[" + l.item.refs.joinToString(",") { r ->
                    "{\"uType\":${r.type},\"id\":${r.id},\"refTypeName\":${json(r.refTypeName ?: "")},\"targetName\":${json(r.targetName ?: "")}}"
                } + "]}"
            }).append("],\"displayItems\":[")
            sb.append(leaves.mapNotNull { l ->
                val r = resolveRefs(m, l.item.refs, emptyMap()) ?: return@mapNotNull null
                val disp = when {
                    r.id in p.menus -> "dtMenu"
                    r.id in m.editDisplays -> "dtEditDisp"
                    r.id in m.variables -> "dtVar"
                    r.id.toLong() in m.methods -> "dtMethod"
                    r.id in m.arrays -> "dtArray"
                    else -> return@mapNotNull null
                }
                val obj = m.objects[r.id]
                "{\"uiID\":${r.id},\"name\":${json(obj?.name ?: "")},\"desc\":${json(obj?.label ?: "")},\"dispType\":\"$disp\"}"
            }.joinToString(",")).append("]}")
        }
        return sb.append("]}").toString()
    }

    private fun json(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) when {
            c == '"' || c == '\\' -> sb.append('\\').append(c)
            c == '\n' -> sb.append("\\n")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        return sb.append('"').toString()
    }

    // ---------------------------------------------------------------- command data

    /** One data item placed in the payload; [id] is 0 for a constant, [width] 0 for 150/151. */
    private class Field(val item: CommandDataItem, val id: Int, val info: VariableInfo?, val offset: Int, val width: Int)

    private val NO_TRANSACTION = CommandTransaction(-1, emptyList(), emptyList(), emptyList(), emptyList())

    /** The transaction, the lowest one for a negative [tx]; null for an unknown command or transaction. */
    private fun transactionOf(model: DdModel, command: Long, tx: Long): CommandTransaction? {
        val cmds = model.commands.filter { it.number == command }
        if (cmds.isEmpty()) return null
        if (tx < 0) return cmds.first().transactions.firstOrNull() ?: NO_TRANSACTION
        return cmds.firstNotNullOfOrNull { c -> c.transactions.firstOrNull { it.number == tx } }
    }

    /** The variable a data item names; array indexes are read from [values] as they stand now. */
    private fun targetId(model: DdModel, item: CommandDataItem, values: Map<Int, DecodedVariable>): Int? {
        val ref = item.refs.lastOrNull() ?: return null
        return when (ref.type) {
            1, 3 -> {
                val elements = model.arrays[ref.id]?.elements ?: return null
                val t = ref.index.firstOrNull()
                val index = when {
                    t == null -> null
                    t.elemType == 22 -> t.constValue
                    else -> values[t.varId]?.let { it.intValue ?: it.floatValue?.toLong() }
                }
                (elements.firstOrNull { it.index.toLong() == index } ?: elements.firstOrNull())?.refs?.lastOrNull()?.id
            }
            2, 4 -> model.collections[ref.id]?.members?.firstOrNull { it.memberId == ref.member }?.refs?.lastOrNull()?.id
            else -> ref.id
        }
    }

    /**
     * Lays [items] out in order, calling [visit] for each before the next is placed, so a value
     * the visit stores in [values] (an index decoded earlier) selects later elements. Returns the
     * payload length, or null when an item names no known variable.
     */
    private fun walk(model: DdModel, items: List<CommandDataItem>, values: Map<Int, DecodedVariable>, visit: (Field) -> Unit): Int? {
        var offset = 0
        var open = 0
        for (item in items) {
            if (item.type == 0 || item.type == 5) {
                offset += open; open = 0
                val w = if (item.type == 0) 1 else 4
                visit(Field(item, 0, null, offset, w))
                offset += w
                continue
            }
            val id = targetId(model, item, values) ?: return null
            if (id == 150 || id == 151) { visit(Field(item, id, model.variables[id], offset, 0)); continue }
            val info = model.variables[id] ?: return null
            val w = if (info.type == "vT_PackedAscii") info.size * 3 / 4 else info.size
            if (item.mask != 0L) {
                visit(Field(item, id, info, offset, w))
                if (item.mask and 1L != 0L) { offset += w; open = 0 } else open = w
            } else {
                offset += open; open = 0
                visit(Field(item, id, info, offset, w))
                offset += w
            }
        }
        return offset + open
    }

    private fun fields(model: DdModel, items: List<CommandDataItem>, values: Map<Int, DecodedVariable>): Pair<List<Field>, Int>? {
        val out = ArrayList<Field>()
        val length = walk(model, items, values) { out += it } ?: return null
        return out to length
    }

    @JvmOverloads
    fun encodeRequest(
        model: DdModel, command: Int, transaction: Int, values: Map<Int, DecodedVariable>, overrides: Map<Int, Int> = emptyMap(),
    ): ByteArray? {
        val tx = transactionOf(model, command.toLong(), transaction.toLong()) ?: return null
        // An override gives the value of the request item at that position (an element index).
        val eff = if (overrides.isEmpty()) values else LinkedHashMap(values).also { m ->
            for ((k, v) in overrides) {
                val id = tx.request.getOrNull(k)?.let { targetId(model, it, m) } ?: continue
                model.variables[id]?.let { m[id] = intValue(it, v.toLong()) }
            }
        }
        val (list, length) = fields(model, tx.request, eff) ?: return null
        if (list.any { it.id != 0 && it.width > 0 && eff[it.id] == null }) return null
        return fill(list, eff, length)
    }

    fun isRequestEncodable(model: DdModel, command: Int, transaction: Int, values: Map<Int, DecodedVariable>): Boolean =
        encodeRequest(model, command, transaction, values) != null

    /**
     * Decodes [data] into [store] item by item. A reply that ends early keeps the items that fit
     * and returns false, as does an unknown command or transaction.
     */
    fun applyReply(model: DdModel, command: Int, transaction: Int, data: ByteArray, store: DdVariableStore): Boolean {
        val tx = transactionOf(model, command.toLong(), transaction.toLong()) ?: return false
        val values = HashMap(store.snapshotValues())
        var complete = true
        walk(model, tx.reply, values) { f ->
            if (f.id == 0 || f.width == 0 || !complete) return@walk
            if (f.offset + f.width > data.size) { complete = false; return@walk }
            val v = decode(f, data)
            values[f.id] = v
            store.set(v)
        } ?: return false
        return complete
    }

    fun estimateReplyBytes(model: DdModel, command: Long, transaction: Long): Int? =
        transactionOf(model, command, transaction)?.let { walk(model, it.reply, emptyMap()) {} }

    fun replyVariableIds(model: DdModel, command: Long, transaction: Long, values: Map<Int, DecodedVariable>): Set<Int> =
        ids(model, command, transaction, values, false) { true }

    /** Variables a request carries, INFO items (such as an index) aside. */
    fun requestVariableIds(model: DdModel, command: Long, transaction: Long, values: Map<Int, DecodedVariable>): Set<Int> =
        ids(model, command, transaction, values, true) { it.flags and 2 == 0 }

    /** Variables whose values the request needs: its items and the indexes of its array items. */
    fun requestInputIds(model: DdModel, command: Long, transaction: Long, values: Map<Int, DecodedVariable>): Set<Int> {
        val tx = transactionOf(model, command, transaction) ?: return emptySet()
        val out = LinkedHashSet(ids(model, command, transaction, values, true) { true })
        for (item in tx.request) item.refs.lastOrNull()?.index?.forEach { if (it.elemType == 24 || it.elemType == 27) out += it.varId }
        return out
    }

    fun requestInputIds(model: DdModel, command: Int, transaction: Int, values: Map<Int, DecodedVariable>): Set<Int> =
        requestInputIds(model, command.toLong(), transaction.toLong(), values)

    private fun ids(
        model: DdModel, command: Long, transaction: Long, values: Map<Int, DecodedVariable>, request: Boolean, keep: (CommandDataItem) -> Boolean,
    ): Set<Int> {
        val tx = transactionOf(model, command, transaction) ?: return emptySet()
        val out = LinkedHashSet<Int>()
        walk(model, if (request) tx.request else tx.reply, values) { if (it.id != 0 && keep(it.item)) out += it.id }
        return out
    }

    /**
     * Decodes a request into [into] (a slave's view). Returns the length the transaction declares,
     * so a caller can compare it with the data size; items past the data are not decoded. -1 when
     * an item names no known variable or a constant differs.
     */
    fun decodeRequest(model: DdModel, tx: CommandTransaction, data: ByteArray, into: MutableMap<Int, DecodedVariable>): Int {
        var ok = true
        val length = walk(model, tx.request, into) { f ->
            if (f.width == 0 || f.offset + f.width > data.size) return@walk
            when {
                f.item.type == 0 -> if (data[f.offset] != f.item.value.toByte()) ok = false
                f.item.type == 5 -> if (Float.fromBits(readBits(data, f.offset, 4).toInt()) != f.item.fconst) ok = false
                else -> into[f.id] = decode(f, data)
            }
        } ?: return -1
        return if (ok) length else -1
    }

    /** Encodes a reply from [values]; a variable without a value is sent as zero or blank. */
    fun encodeReply(model: DdModel, tx: CommandTransaction, values: Map<Int, DecodedVariable>): ByteArray {
        val (list, length) = fields(model, tx.reply, values) ?: return ByteArray(0)
        return fill(list, values, length)
    }

    private fun fill(list: List<Field>, values: Map<Int, DecodedVariable>, length: Int): ByteArray {
        val out = ByteArray(length)
        for (f in list) when {
            f.item.type == 0 -> out[f.offset] = f.item.value.toByte()
            f.item.type == 5 -> writeBits(out, f.offset, 4, f.item.fconst.toRawBits().toLong())
            f.width > 0 -> encode(f, values[f.id], out)
        }
        return out
    }

    private fun isString(type: String) = when (type) {
        "vT_Ascii", "vT_PackedAscii", "vT_Password", "vT_EUC", "vT_VisibleString", "vT_OctetString" -> true
        else -> false
    }

    private fun isFloat(type: String) = type == "vT_FloatgPt" || type == "vT_Double"

    private fun intValue(info: VariableInfo, v: Long) =
        DecodedVariable(info.id, info.name, info.type, info.size, "isIntConst", v, v.toDouble(), null)

    private fun readBits(b: ByteArray, off: Int, w: Int): Long {
        var v = 0L
        for (i in 0 until w) v = (v shl 8) or (b[off + i].toLong() and 0xFF)
        return v
    }

    private fun writeBits(b: ByteArray, off: Int, w: Int, v: Long) {
        for (i in 0 until w) b[off + i] = (v ushr (8 * (w - 1 - i))).toByte()
    }

    private fun decode(f: Field, data: ByteArray): DecodedVariable {
        val info = f.info!!
        val w = f.width
        if (isString(info.type)) {
            val text = when (info.type) {
                "vT_PackedAscii" -> unpackAscii(data, f.offset, w)
                "vT_OctetString" -> String(data, f.offset, w, Charsets.ISO_8859_1)
                else -> String(data, f.offset, w, Charsets.ISO_8859_1).trimEnd(' ', '\u0000')
            }
            val kind = if (info.type == "vT_PackedAscii") "isPackedString" else "isString"
            return DecodedVariable(info.id, info.name, info.type, info.size, kind, null, null, text)
        }
        val raw = readBits(data, f.offset, minOf(w, 8))
        if (isFloat(info.type)) {
            val d = if (w == 4) Float.fromBits(raw.toInt()).toDouble() else Double.fromBits(raw)
            return DecodedVariable(info.id, info.name, info.type, info.size, "isFloatConst", null, d, null)
        }
        val mask = f.item.mask
        var v = if (mask != 0L) (raw and mask) ushr java.lang.Long.numberOfTrailingZeros(mask) else raw
        if (mask == 0L && info.type == "vT_Integer" && w in 1..7) v = (v shl (64 - 8 * w)) shr (64 - 8 * w)
        return intValue(info, v)
    }

    private fun encode(f: Field, dv: DecodedVariable?, out: ByteArray) {
        val info = f.info!!
        val w = f.width
        when {
            isString(info.type) -> {
                val text = dv?.stringValue ?: ""
                val bytes = when (info.type) {
                    "vT_PackedAscii" -> packAscii(text, w)
                    "vT_OctetString" -> text.toByteArray(Charsets.ISO_8859_1).copyOf(w)
                    else -> text.padEnd(w).toByteArray(Charsets.ISO_8859_1).copyOf(w)
                }
                bytes.copyInto(out, f.offset)
            }
            isFloat(info.type) -> {
                val d = dv?.floatValue ?: dv?.intValue?.toDouble() ?: 0.0
                writeBits(out, f.offset, w, if (w == 4) d.toFloat().toRawBits().toLong() else d.toRawBits())
            }
            else -> {
                val v = dv?.intValue ?: dv?.floatValue?.toLong() ?: 0L
                val mask = f.item.mask
                if (mask == 0L) writeBits(out, f.offset, w, v)
                else {
                    val shifted = (v shl java.lang.Long.numberOfTrailingZeros(mask)) and mask
                    writeBits(out, f.offset, w, (readBits(out, f.offset, w) and mask.inv()) or shifted)
                }
            }
        }
    }

    /** HART packed ASCII: four 6-bit characters in three bytes. */
    private fun packAscii(text: String, w: Int): ByteArray {
        val n = w * 4 / 3
        val out = ByteArray(w)
        var bits = 0L
        var count = 0
        var o = 0
        for (c in text.uppercase().padEnd(n).take(n)) {
            bits = (bits shl 6) or (c.code and 0x3F).toLong()
            count += 6
            while (count >= 8 && o < w) { out[o++] = (bits ushr (count - 8)).toByte(); count -= 8 }
        }
        return out
    }

    private fun unpackAscii(b: ByteArray, off: Int, w: Int): String {
        val sb = StringBuilder()
        var bits = 0L
        var count = 0
        for (i in 0 until w) {
            bits = (bits shl 8) or (b[off + i].toLong() and 0xFF)
            count += 8
            while (count >= 6) {
                val c = ((bits ushr (count - 6)) and 0x3F).toInt()
                count -= 6
                sb.append((if (c < 0x20) c + 0x40 else c).toChar())
            }
        }
        return sb.toString().trimEnd()
    }

    // ---------------------------------------------------------------- parsing

    internal fun text(texts: Map<String, String>, lang: String, key: String?): String {
        if (key.isNullOrEmpty()) return ""
        return texts["$lang:$key"] ?: texts["en:$key"] ?: key
    }

    internal fun elements(el: Element?, tag: String? = null): List<Element> {
        val out = ArrayList<Element>()
        var n = el?.firstChild
        while (n != null) {
            if (n is Element && (tag == null || n.tagName == tag)) out += n
            n = n.nextSibling
        }
        return out
    }

    private fun first(el: Element?, tag: String): Element? = elements(el, tag).firstOrNull()

    private fun Element.str(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

    private fun Element.long(name: String): Long? = str(name)?.trim()?.let {
        if (it.startsWith("0x") || it.startsWith("0X")) it.substring(2).toLongOrNull(16) else it.toLongOrNull()
    }

    private fun Element.int(name: String): Int? = long(name)?.toInt()

    private fun Element.double(name: String): Double? = str(name)?.toDoubleOrNull()

    private fun conditional(el: Element?): Element? = el?.takeIf { it.getAttribute("mode") == "conditional" }

    private fun whenOf(s: Element): Boolean? = when (s.getAttribute("when")) { "true" -> true; "false" -> false; else -> null }

    private fun tokens(el: Element?, tag: String): List<ExprToken> = DdCondition.parseTokens(first(first(el, tag), "EXPRESSION"))

    /** A conditional value of any type; [leaf] reads one section's value. */
    private fun <T> condValue(el: Element?, leaf: (Element) -> T?): CondValue<T>? = conditional(el)?.let { branches(it, leaf) }

    private fun <T> branches(el: Element, leaf: (Element) -> T?): CondValue<T> {
        fun node(s: Element): CondValue<T>? = first(s, "CONDITIONAL")?.let { branches(it, leaf) } ?: leaf(s)?.let { CondValue.Leaf(it) }
        if (first(el, "SELECTOR") != null) {
            val out = elements(el).mapNotNull { c ->
                when (c.tagName) {
                    "CASE" -> CondValueBranch(whenExpr = tokens(c, "WHEN"), node = node(c))
                    "DEFAULT" -> CondValueBranch(isDefault = true, node = node(c))
                    else -> null
                }
            }
            return CondValue.Branches(CondKind.SELECT, tokens(el, "SELECTOR"), out)
        }
        val kind = if (first(el, "CONDITION") != null) CondKind.IF else CondKind.DIRECT
        return CondValue.Branches(kind, tokens(el, "CONDITION"), elements(el, "SECTION").map { CondValueBranch(whenOf(it), node = node(it)) })
    }

    private fun valueAttr(s: Element): String? = first(s, "VALUE")?.str("value")

    private fun longLeaf(s: Element): Long? = first(s, "VALUE")?.long("value")

    private fun methodRefs(s: Element): List<Long> = elements(s, "METHOD").mapNotNull { it.long("ref") }

    private fun refTypeCode(name: String?): Int = when (name) {
        "ITEM_ARRAY", "ARRAY", "REFERENCE_ARRAY" -> 1
        "COLLECTION" -> 2
        "VIA_ITEM_ARRAY" -> 3
        "VIA_COLLECTION" -> 4
        "VARIABLE" -> 12
        "MENU" -> 13
        "EDIT_DISPLAY" -> 14
        "METHOD" -> 15
        else -> 0
    }

    private fun menuRef(el: Element, texts: Map<String, String>, lang: String, objects: Map<Int, DdObject>): MenuRef? {
        val id = el.int("ref") ?: 0
        val text = el.str("text")
        if (id == 0 && text == null) return null
        val obj = objects[id]
        val typeName = el.str("refTypeName") ?: el.str("targetKind") ?: obj?.tag
        return MenuRef(
            refTypeCode(typeName), typeName, id, el.int("member") ?: 0, el.int("index"), el.int("indexVar"),
            obj?.tag, el.str("targetName") ?: obj?.name, text?.let { text(texts, lang, it) },
        )
    }

    /** The references of an ITEM, MEMBER, ELEMENT or CELL: its own `ref`/`text`, else its REF chain. */
    internal fun refsOf(el: Element, texts: Map<String, String>, lang: String, objects: Map<Int, DdObject>): List<MenuRef> =
        if (el.str("ref") != null || el.str("text") != null) listOfNotNull(menuRef(el, texts, lang, objects))
        else elements(el, "REF").mapNotNull { menuRef(it, texts, lang, objects) }

    private fun Ctx.refs(el: Element) = refsOf(el, texts, lang, objects)

    private fun Ctx.menuItem(el: Element): MenuItem? = refs(el).takeIf { it.isNotEmpty() }?.let { MenuItem(el.int("qual") ?: 0, it) }

    private fun Ctx.itemChunks(el: Element): List<ItemChunk> {
        if (conditional(el) != null) return listOf(itemConditional(el))
        val out = ArrayList<ItemChunk>()
        var direct = ArrayList<MenuEntry>()
        for (c in elements(el)) when (c.tagName) {
            "ITEM" -> menuItem(c)?.let { direct += MenuEntry.Leaf(it, it.refs.last(), "", c.int("mask") ?: 0) }
            "CONDITIONAL" -> {
                if (direct.isNotEmpty()) { out += ItemChunk.Direct(direct); direct = ArrayList() }
                out += itemConditional(c)
            }
        }
        if (direct.isNotEmpty()) out += ItemChunk.Direct(direct)
        return out
    }

    private fun Ctx.itemConditional(el: Element): ItemChunk.Conditional {
        if (first(el, "SELECTOR") != null) {
            val branches = elements(el).mapNotNull { c ->
                when (c.tagName) {
                    "CASE" -> ItemBranch(whenExpr = tokens(c, "WHEN"), chunks = itemChunks(c))
                    "DEFAULT" -> ItemBranch(isDefault = true, chunks = itemChunks(c))
                    else -> null
                }
            }
            return ItemChunk.Conditional(CondKind.SELECT, tokens(el, "SELECTOR"), branches)
        }
        val kind = if (first(el, "CONDITION") != null) CondKind.IF else CondKind.DIRECT
        return ItemChunk.Conditional(kind, tokens(el, "CONDITION"), elements(el, "SECTION").map { ItemBranch(whenOf(it), chunks = itemChunks(it)) })
    }

    private fun Ctx.enums(el: Element): List<VariableEnum> = elements(el, "ENUM").mapNotNull { e ->
        val unit = first(e, "UNIT_REF")
        VariableEnum(e.int("value") ?: return@mapNotNull null, text(e.str("desc")), text(e.str("help")), unit?.int("ref") ?: 0, unit?.int("value") ?: 0)
    }

    private fun Ctx.enumSections(el: Element, order: Comparator<EnumSection>): List<EnumSection> =
        elements(el, "SECTION").mapIndexed { i, s ->
            val nested = first(s, "CONDITIONAL")
            EnumSection(
                whenOf(s), s.int("order") ?: i, enums(s), nested?.let { DdCondition.parseConditional(it) },
                nested?.let { enumSections(it, ParseVariablesSectionComparator()) } ?: emptyList(),
            )
        }.sortedWith(order)

    private fun sectionLeaves(sections: List<EnumSection>): List<VariableEnum> =
        sections.flatMap { it.enums + sectionLeaves(it.childSections) }

    private fun Ctx.formatNode(el: Element): FormatNode {
        if (first(el, "SELECTOR") != null) {
            val cases = elements(el, "CASE").mapIndexed { i, c -> FormatCase(tokens(c, "WHEN"), valueAttr(c) ?: "", i) }
            return FormatNode.Selected(tokens(el, "SELECTOR"), cases.sortedWith(FormatCaseOrderComparator()), first(el, "DEFAULT")?.let(::valueAttr))
        }
        val branches = elements(el, "SECTION").mapIndexed { i, s ->
            FormatBranch(whenOf(s), s.int("order") ?: i, first(s, "CONDITIONAL")?.let { formatNode(it) } ?: FormatNode.Text(valueAttr(s) ?: ""))
        }
        return FormatNode.Conditional(tokens(el, "CONDITION"), branches.sortedWith(FormatBranchOrderComparator()))
    }

    private fun anyWritable(cond: CondVal): Boolean =
        cond.branches.any { (it.value != null && it.value and 2L != 0L) || (it.child != null && anyWritable(it.child)) }

    private fun number(text: String): ExprToken =
        text.toLongOrNull()?.let { ExprToken(22, intValue = it) } ?: ExprToken(23, floatValue = text.toDoubleOrNull() ?: 1.0)

    private fun plain(d: Double?): String = when {
        d == null -> ""
        d == Math.floor(d) && !d.isInfinite() -> d.toLong().toString()
        else -> d.toString()
    }

    private fun Ctx.actions(el: Element, tags: List<String>): Pair<Map<String, List<Long>>, Map<String, CondValue<List<Long>>>> {
        val plainActions = LinkedHashMap<String, List<Long>>()
        val conds = LinkedHashMap<String, CondValue<List<Long>>>()
        for (tag in tags) {
            val a = first(el, tag) ?: continue
            val cond = condValue(a, ::methodRefs)
            if (cond != null) conds[tag] = cond else plainActions[tag] = methodRefs(a)
        }
        return plainActions to conds
    }

    private fun Ctx.variable(el: Element, id: Int, writeCommands: Map<Int, Set<Long>>): VariableInfo {
        val type = el.str("type") ?: "vT_Integer"
        val size = el.int("size") ?: when (type) {
            "vT_FloatgPt", "vT_TimeValue" -> 4
            "vT_Double" -> 8
            "vT_HartDate" -> 3
            else -> 1
        }
        val handling = el.long("handling") ?: 3L
        val handlingCond = DdCondition.parseValidity(first(el, "HANDLING"))
        val anyWrite = handlingCond?.let(::anyWritable) ?: (handling and 2L != 0L)
        val enumsEl = conditional(first(el, "ENUMS"))
        val selector = enumsEl?.let { first(it, "SELECTOR") }
        val cases = if (selector == null) emptyList() else elements(enumsEl).filter { it.tagName == "CASE" || it.tagName == "DEFAULT" }
            .mapIndexed { i, c -> EnumCase(if (c.tagName == "CASE") tokens(c, "WHEN") else emptyList(), enums(c), i) }
            .sortedWith(EnumCaseOrderComparator())
        val sections = if (enumsEl != null && selector == null) enumSections(enumsEl, ParseEnumSectionComparator()) else emptyList()
        val min = el.double("min")
        val max = el.double("max")
        val scaling = first(el, "SCALING")
        val (actions, actionConds) = actions(el, ACTION_TAGS)
        return VariableInfo(
            id = id, name = el.str("name") ?: "", label = text(el.str("label")), help = text(el.str("help")),
            type = type, size = size, unit = text(el.str("unit")), handling = handling,
            writableHint = anyWrite && !writeCommands[id].isNullOrEmpty(), handlingCondition = handlingCond,
            enums = (enums(el) + cases.flatMap { it.enums } + sectionLeaves(sections)).distinctBy { it.value },
            rangeText = if (min != null || max != null) "${plain(min)}..${plain(max)}" else "",
            displayFormat = el.str("format") ?: "",
            displayFormatNode = conditional(first(el, "DISPLAY_FORMAT"))?.let { formatNode(it) },
            timeScale = el.int("timeScale") ?: -1, indexArrayId = el.int("indexArray") ?: 0,
            scalingExpr = el.str("scaling")?.let { listOf(number(it)) }
                ?: scaling?.takeIf { conditional(it) == null }?.let { DdCondition.parseTokens(first(it, "EXPRESSION")) },
            scalingCond = condValue(scaling) { s -> DdCondition.parseTokens(first(s, "EXPRESSION")).takeIf { it.isNotEmpty() } },
            unitCond = condValue(first(el, "UNIT")) { s -> valueAttr(s)?.let { text(it) } },
            classCond = condValue(first(el, "CLASS"), ::longLeaf),
            validity = DdCondition.parseValidity(first(el, "VALIDITY")),
            enumCondition = if (sections.isNotEmpty()) DdCondition.parseConditional(enumsEl!!) else null,
            enumSections = sections, enumSelector = selector?.let { tokens(enumsEl, "SELECTOR") }, enumCases = cases,
            defaultValue = el.double("default"), minValue = min, maxValue = max, handlingAnyWritable = anyWrite,
            classBits = el.long("class") ?: 0L, actions = actions, actionConds = actionConds,
        )
    }

    private fun dataItems(el: Element?): List<CommandDataItem> = elements(el, "DATA").mapNotNull { d ->
        val flags = d.int("flags") ?: 0
        d.long("const")?.let { return@mapNotNull CommandDataItem(0, "isIntConst", flags, 0, it.toInt(), 0f, emptyList()) }
        d.str("float")?.toFloatOrNull()?.let { return@mapNotNull CommandDataItem(5, "isFloatConst", flags, 0, 0, it, emptyList()) }
        val id = d.int("ref") ?: return@mapNotNull null
        val mask = d.long("mask") ?: 0L
        val index = d.int("index")?.let { listOf(CommandToken(24, 0, 0, 0.0, it, null)) } ?: emptyList()
        val type = when {
            flags != 0 && mask != 0L -> 4
            mask != 0L -> 3
            flags != 0 -> 2
            else -> 1
        }
        CommandDataItem(type, "isReference", flags, mask, 0, 0f, listOf(CommandRef(d.int("refType") ?: 12, id, d.int("member") ?: 0, index)))
    }

    private fun Ctx.codes(el: Element): List<CommandResponseCode> = elements(el, "CODE").mapNotNull { c ->
        CommandResponseCode(c.int("value") ?: return@mapNotNull null, c.int("type") ?: 0, text(c.str("desc")), text(c.str("help")))
    }

    private fun Ctx.command(el: Element, id: Int): CommandInfo {
        val txs = elements(el, "TRANSACTION").map { t ->
            val codes = first(t, "RESPONSE_CODES")
            CommandTransaction(
                t.long("number") ?: 0L, dataItems(first(t, "REQUEST")), dataItems(first(t, "REPLY")),
                codes?.let { codes(it) } ?: emptyList(), emptyList(), condValue(codes) { codes(it) },
            )
        }.sortedWith(CommandTransactionNumberComparator())
        return CommandInfo(id, el.str("name") ?: "", el.long("number") ?: 0L, el.str("operation") ?: "", txs)
    }

    private fun loadTexts(pkg: DdPackage, lang: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (l in linkedSetOf("en", lang)) {
            if (!pkg.exists("i18n/$l.properties")) continue
            val props = Properties()
            pkg.open("i18n/$l.properties").use { props.load(InputStreamReader(it, Charsets.UTF_8)) }
            for (k in props.stringPropertyNames()) out["$l:$k"] = props.getProperty(k)
        }
        return out
    }

    private fun identity(key: String?): DdDeviceIdentity? {
        val p = key?.trim()?.split('.')?.takeIf { it.size == 3 } ?: return null
        val mfg = p[0].toIntOrNull(16) ?: return null
        val dev = p[1].toIntOrNull(16) ?: return null
        val rev = p[2].toIntOrNull(16) ?: return null
        return if (p[2].length > 2) DdDeviceIdentity(mfg, dev, rev shr 8, rev and 0xFF) else DdDeviceIdentity(mfg, dev, rev, 0)
    }

    private fun parse(pkg: DdPackage, lang: String, progress: (String) -> Unit): Parsed {
        val factory = DocumentBuilderFactory.newInstance()
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        factory.isExpandEntityReferences = false
        val dd = pkg.open("dd.xml").use { factory.newDocumentBuilder().parse(it) }.documentElement
        val texts = loadTexts(pkg, lang)
        fun section(tag: String) = elements(first(dd, tag))
        fun ided(tag: String) = section(tag).mapNotNull { el -> el.int("id")?.let { it to el } }

        val objects = LinkedHashMap<Int, DdObject>()
        val bare = Ctx(texts, lang, objects)
        for (s in elements(dd)) if (s.tagName != "DICTIONARY" && s.tagName != "RELATIONS") for (el in elements(s)) {
            val id = el.int("id") ?: continue
            objects[id] = DdObject(
                id, el.tagName, el.str("name") ?: "", bare.text(el.str("label")), bare.text(el.str("help")),
                condValue(first(el, "LABEL")) { s -> valueAttr(s)?.let { bare.text(it) } },
                condValue(first(el, "HELP")) { s -> valueAttr(s)?.let { bare.text(it) } },
            )
        }
        progress("dd.xml: ${objects.size} objects")
        val c = Ctx(texts, lang, objects)

        val arrays = LinkedHashMap<Int, ArrayDef>()
        for ((id, el) in ided("ARRAYS")) {
            fun elementsOf(s: Element) = elements(s, "ELEMENT").map { e ->
                val refs = c.refs(e)
                ArrayElement(e.int("index") ?: 0, e.str("name") ?: "", e.str("desc")?.let { c.text(it) } ?: refs.lastOrNull()?.let { objects[it.id]?.label } ?: "", refs)
            }
            val cond = conditional(first(el, "ELEMENTS"))
            val sections = cond?.let { elements(it, "SECTION").mapIndexed { i, s -> ArraySection(whenOf(s), s.int("order") ?: i, elementsOf(s)) } }
            arrays[id] = ArrayDef(id, el.str("name") ?: "", elementsOf(el), cond?.let { DdCondition.parseConditional(it) },
                sections?.sortedWith(ArraySectionOrderComparator()) ?: emptyList())
        }
        val members = MemberDecoder(texts, objects, lang)
        val collections = LinkedHashMap<Int, CollectionDef>()
        for ((id, el) in ided("COLLECTIONS")) collections[id] = CollectionDef(id, el.str("name") ?: "", members(el), condValue(first(el, "MEMBERS"), members))

        val commands = ided("COMMANDS").map { (id, el) -> c.command(el, id) }
        progress("commands: ${commands.size}")
        val readCommands = HashMap<Int, MutableSet<Long>>()
        val writeCommands = HashMap<Int, MutableSet<Long>>()
        val readRefs = HashMap<Int, MutableSet<CommandTxRef>>()
        val writeRefs = HashMap<Int, MutableSet<CommandTxRef>>()
        val overrides = HashMap<Int, MutableMap<CommandTxRef, Map<Int, Int>>>()
        for (cmd in commands) for (tx in cmd.transactions) {
            val ref = CommandTxRef(cmd.number, tx.number)
            val read = cmd.operation == "cmdOpRead"
            if (!read && cmd.operation != "cmdOpWrite") continue
            // A variable the request carries is an input of the read, not read by it.
            val inputs = tx.request.mapNotNullTo(HashSet()) { q -> q.refs.lastOrNull()?.takeIf { it.type == 12 }?.id }
            for (item in if (read) tx.reply else tx.request) {
                if (!read && item.flags and 2 != 0) continue
                val r = item.refs.lastOrNull() ?: continue
                // An array item reads every element: each through the request item that carries
                // its index, sent with that element's index.
                val targets: List<Pair<Int, Int?>> = when (r.type) {
                    1, 3 -> arrays[r.id]?.elements?.mapNotNull { e -> e.refs.lastOrNull()?.let { it.id to e.index } } ?: emptyList()
                    2, 4 -> listOfNotNull(collections[r.id]?.members?.firstOrNull { it.memberId == r.member }?.refs?.lastOrNull()?.let { it.id to null })
                    else -> listOf(r.id to null)
                }
                val indexVar = r.index.firstOrNull()?.varId
                val position = tx.request.indexOfFirst { q -> q.refs.lastOrNull()?.let { it.type == 12 && it.id == indexVar } == true }
                for ((varId, element) in targets) {
                    if (read && varId in inputs) continue
                    (if (read) readCommands else writeCommands).getOrPut(varId) { LinkedHashSet() } += cmd.number
                    (if (read) readRefs else writeRefs).getOrPut(varId) { LinkedHashSet() } += ref
                    if (read && element != null && position >= 0) overrides.getOrPut(varId) { LinkedHashMap() }[ref] = mapOf(position to element)
                }
            }
        }

        val variables = LinkedHashMap<Int, VariableInfo>()
        for ((id, el) in ided("VARIABLES")) variables[id] = c.variable(el, id, writeCommands)
        progress("variables: ${variables.size}")

        val menus = LinkedHashMap<Int, MenuTemplate>()
        for ((id, el) in ided("MENUS")) {
            val obj = objects[id]
            menus[id] = MenuTemplate(
                id, el.str("name") ?: "", obj?.label ?: "", el.str("root") == "true",
                DdCondition.parseValidity(first(el, "VALIDITY")), first(el, "ITEMS")?.let { c.itemChunks(it) } ?: emptyList(),
                obj?.labelCond, obj?.helpCond,
            )
        }
        val menuRefs = menus.values.flatMap { t -> flatten(t.chunks).flatMap { (it as MenuEntry.Leaf).item.refs } }
        val referenced = menuRefs.mapTo(HashSet()) { it.id }
        val roots = menus.values.filter { it.root }.map { it.id }.ifEmpty { menus.keys.filter { it !in referenced } }
        progress("menus: ${menus.size}")

        val editDisplays = LinkedHashMap<Int, EditDisplayDef>()
        for ((id, el) in ided("EDIT_DISPLAYS")) {
            fun items(tag: String) = elements(first(el, tag), "ITEM").mapNotNull { c.menuItem(it) }
            val (actions, conds) = c.actions(el, listOf("PRE_EDIT_ACTIONS", "POST_EDIT_ACTIONS"))
            editDisplays[id] = EditDisplayDef(id, el.str("name") ?: "", objects[id]?.label ?: "", items("EDIT_ITEMS"), items("DISPLAY_ITEMS"),
                DdCondition.parseValidity(first(el, "VALIDITY")), actions, conds)
        }
        val methods = LinkedHashMap<Long, DdMethodDefinition>()
        for ((id, el) in ided("METHODS")) methods[id.toLong()] = DdMethodDefinition(
            id.toLong(), el.str("name") ?: "", first(el, "BODY")?.textContent?.toByteArray(Charsets.UTF_8),
            DdCondition.parseValidity(first(el, "VALIDITY")),
        )
        val grids = LinkedHashMap<Int, GridDef>()
        for ((id, el) in ided("GRIDS")) grids[id] = GridDef(
            id, el.str("name") ?: "", objects[id]?.label ?: "", elements(el, "COLUMN").map { c.text(it.str("label")) },
            elements(el, "ROW").map { r -> GridRow(c.text(r.str("label")), elements(r, "CELL").map { GridCell(c.refs(it)) }) },
        )
        val unitRelations = LinkedHashMap<Int, Int>()
        val refreshRelations = LinkedHashMap<Int, MutableList<Int>>()
        for (r in section("RELATIONS")) when (r.tagName) {
            "UNIT_RELATION" -> r.int("unit")?.let { unit -> elements(r, "ITEM").forEach { i -> i.int("ref")?.let { unitRelations[it] = unit } } }
            "REFRESH_RELATION" -> {
                val updates = elements(r, "UPDATE").mapNotNull { it.int("ref") }
                elements(r, "WATCH").forEach { w -> w.int("ref")?.let { refreshRelations.getOrPut(it) { ArrayList() } += updates } }
            }
        }
        val dictionary = section("DICTIONARY").mapNotNull { s -> s.long("id")?.let { it to c.text(s.str("text")) } }.toMap()

        val model = DdModel(
            sourceName = pkg.name, texts = texts, objects = objects, collections = collections, arrays = arrays,
            variables = variables, commands = commands, methods = methods, dictionary = dictionary,
            readCommands = readCommands, writeCommands = writeCommands, readRefs = readRefs,
            readIndexOverrides = overrides, writeRefs = writeRefs, unitRelations = unitRelations,
            refreshRelations = refreshRelations, editDisplays = editDisplays, grids = grids,
            deviceIdentity = identity(first(dd, "DEVICE_KEY")?.textContent),
            rootIndexVariableIds = menuRefs.mapNotNullTo(LinkedHashSet()) { it.indexVarId },
        )
        return Parsed(model, menus, roots)
    }
}
