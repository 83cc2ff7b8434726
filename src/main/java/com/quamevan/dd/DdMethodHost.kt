/*
 * Adapts a device-description model and a variable store to the MethodHost interface that a method
 * interpreter calls back into. Variable reads and writes look up `model.variables` by item id and
 * go through `DdVariableStore`, packing typed values into `LongArray` slots chosen by
 * `methodType`. Reference, name and bracket-path lookups walk arrays and collection members down
 * to a variable id. Commands go to the optional transaction runtime. UI requests are filled with
 * current values, enums and menu references and wrapped in pre- and post-edit actions run by the
 * shared edit-action runner. The abort flag is set from outside and read through
 * `isAbortRequested`.
 */
package com.quamevan.dd

import com.quamevan.dd.method.DdMethodUiHandler
import com.quamevan.dd.method.MethodHost
import com.quamevan.dd.method.MethodUiRequest
import com.quamevan.dd.method.MethodUiResult
import com.quamevan.dd.method.MethodValueType
import java.util.Locale

/** 方法执行所用的宿主：读写变量、发送命令并处理界面请求。 */
class DdMethodHost @JvmOverloads constructor(
    private val model: DdModel,
    private val store: DdVariableStore = DdVariableStore(),
    private val runtime: DdTransactionRuntime? = null,
    private val uiHandler: DdMethodUiHandler? = null,
    private val abortTextProvider: MethodAbortTextProvider? = null
) : MethodHost {

    /**
     * Maps a menu id to a menu reference for `ui`; when it is unset or returns null, the menu
     * request gets a null session and an empty label.
     */
    var methodMenuFactory: ((Int) -> MethodMenuRef?)? = null

    /**
     * Built once at construction; with duplicate names `associateBy` keeps the last variable, and
     * variables added to the model later are not indexed.
     */
    private val variablesByName = model.variables.values.associateBy { it.name }
    val writeQueue = DdWriteQueue(model, store)

    /**
     * Volatile so a runner set on one thread is seen by the thread running methods and edit
     * actions.
     */
    @Volatile
    private var editActionRunner: DdEditActionRunner = DdEditActionRunner.NONE

    /** 匹配形如 `数组名[索引].成员` 的路径表达式。 */
    private val ddPathPattern = Regex("^([A-Za-z_]\\w*)\\s*\\[\\s*([^\\]]+?)\\s*\\]\\s*(?:\\.\\s*([A-Za-z_]\\w*))?$")

    /** 配置编辑动作执行器。 */
    fun setEditActionRunner(runner: DdEditActionRunner?) {
        // Null falls back to `NONE`, and the runtime is handed the same runner so both paths run
        // actions through one object.
        editActionRunner = runner ?: DdEditActionRunner.NONE
        runtime?.setActionRunner(editActionRunner)
    }

    /** 执行一次编辑动作。 */
    fun runEditAction(methodId: Long, itemId: Int): Boolean = editActionRunner.run(methodId, itemId)

    /** 标记请求中止当前方法。 */
    @Volatile
    private var abortRequested: Boolean = false

    /**
     * Only records the request; it stays true until `resetAbort`, so it must be cleared before the
     * next method runs.
     */
    fun requestAbort() { abortRequested = true }
    fun resetAbort() { abortRequested = false }

    /**
     * Fills `out[0]` with the type code, `out[1]` with an integer, `out[2]` with raw double bits
     * and `out[3]` with a byte length, so `out` needs at least four slots; an unknown item returns
     * -1 and a missing value reads as zero.
     */
    override fun readVar(itemId: Long, out: LongArray): Int {
        val variable = model.variables[itemId.toInt()] ?: return -1
        val value = store.get(variable.id)
        val methodType = methodType(variable)
        out[0] = methodType.code.toLong()
        when (methodType) {
            MethodValueType.INT32, MethodValueType.BOOL -> {
                out[1] = value?.intValue ?: 0L
                out[2] = 0L
                out[3] = 0L
            }
            MethodValueType.FLOAT32, MethodValueType.FLOAT64 -> {
                out[1] = 0L
                // FLOAT32 is also sent as double bits, e.g. 1.5 becomes 0x3FF8000000000000.
                out[2] = (value?.floatValue ?: 0.0).toRawBits()
                out[3] = 0L
            }
            MethodValueType.BYTES, MethodValueType.BYTE_ARRAY -> {
                out[1] = 0L
                out[2] = 0L
                // Only the length is reported here; the caller fetches the content through
                // `readVarBytes`.
                out[3] = stringBytes(value).size.toLong()
            }
            else -> return -1
        }
        return 0
    }

    override fun readVarBytes(itemId: Long): ByteArray? {
        val variable = model.variables[itemId.toInt()] ?: return null
        // Encoded as ISO-8859-1, the same charset `writeVarBytes` decodes with, so byte values
        // written there come back unchanged.
        return stringBytes(store.get(variable.id))
    }

    /**
     * Array reads and writes are not supported: reads give null and writes give -1.
     */
    override fun readVarIntArray(itemId: Long): IntArray? = null

    override fun readVarDoubleArray(itemId: Long): DoubleArray? = null

    override fun readVarLongArray(itemId: Long): LongArray? = null

    override fun formatVar(itemId: Long): ByteArray? {
        val variable = model.variables[itemId.toInt()] ?: return null
        val value = store.get(variable.id) ?: return null
        // Enumerated types yield null even when a value exists; their labels come from
        // `enumString`.
        if (variable.type == "vT_Enumerated" || variable.type == "vT_BitEnumerated") return null
        return DdPromptFormatter.formatVariableValue(variable, value, model, store).toByteArray(Charsets.UTF_8)
    }

    override fun writeVar(itemId: Long, type: Int, i64: Long, dbl: Double): Int {
        val variable = model.variables[itemId.toInt()] ?: return -1
        when {
            // INT64 is accepted on write although `methodType` never reports it on read; BOOL is
            // stored as an integer.
            type == MethodValueType.INT32.code || type == MethodValueType.INT64.code || type == MethodValueType.BOOL.code -> store.writeInt(variable.id, i64)
            type == MethodValueType.FLOAT32.code || type == MethodValueType.FLOAT64.code -> store.writeFloat(variable.id, dbl)
            else -> return -1
        }
        return 0
    }

    override fun writeVarBytes(itemId: Long, value: ByteArray): Int {
        val variable = model.variables[itemId.toInt()] ?: return -1
        // ISO-8859-1 maps each byte to one char, so any byte sequence is kept.
        store.writeString(variable.id, String(value, Charsets.ISO_8859_1))
        return 0
    }

    override fun writeVarIntArray(itemId: Long, value: IntArray): Int = -1

    override fun writeVarDoubleArray(itemId: Long, value: DoubleArray): Int = -1

    override fun writeVarLongArray(itemId: Long, value: LongArray): Int = -1

    /**
     * Kind 0 picks the array element whose index equals `index` and returns its last ref id; kind
     * 1 picks the collection member whose `memberId` equals `index` and resolves it; 0 means
     * nothing found.
     */
    override fun resolveRef(kind: Int, itemId: Long, index: Int): Long {
        return when (kind) {
            0 -> {
                val array = model.arrays[itemId.toInt()] ?: return 0
                array.elements.firstOrNull { it.index == index }?.refs?.lastOrNull()?.id?.toLong() ?: 0L
            }
            1 -> {
                val collectionId = itemId.toInt()
                model.membersFor(collectionId, store).firstOrNull { it.memberId == index }?.let { resolveMemberTarget(it).toLong() } ?: 0L
            }
            else -> 0
        }
    }

    /**
     * Tries in order: a VARIABLE or COLLECTION ref with a non-zero id; a VIA_COLLECTION ref, whose
     * member is looked up inside the indexed array element and resolved again; the indexed array
     * element itself; then the first non-zero ref id, else 0.
     */
    private fun resolveMemberTarget(member: CollectionMember): Int {
        member.refs.firstOrNull {
            (it.refTypeName == "VARIABLE" || it.refTypeName == "COLLECTION") && it.id != 0
        }?.let { return it.id }

        val viaRef = member.refs.firstOrNull { it.refTypeName == "VIA_COLLECTION" || it.type == 0x04 }
        if (viaRef != null) {
            val parentId = resolveIndexedArray(member) ?: return 0
            return model.membersFor(parentId, store)
                .firstOrNull { it.memberId == viaRef.member }
                ?.let { parent -> resolveMemberTarget(parent) }
                ?: 0
        }

        resolveIndexedArray(member)?.let { return it }
        return member.refs.firstOrNull { it.id != 0 }?.id ?: 0
    }

    private fun resolveIndexedArray(member: CollectionMember): Int? {
        val arrayRef = member.refs.firstOrNull {
            it.refTypeName == "ITEM_ARRAY" || it.type == 0x01
        } ?: return null
        val array = model.arrays[arrayRef.id] ?: return null
        // An index variable on any member ref wins over the one on the array ref.
        val indexVar = member.refs.firstNotNullOfOrNull { it.indexVarId } ?: arrayRef.indexVarId
        val index = indexVar?.let(::readIntValue) ?: 0
        // An unset index reads as 0, and an index with no matching element falls back to the first
        // element, e.g. index 7 over elements 0..3 gives element 0.
        val element = array.elements.firstOrNull { it.index == index } ?: array.elements.firstOrNull() ?: return null
        return element.refs.lastOrNull()?.id
    }

    private fun readIntValue(varId: Int): Int? {
        val value = store.get(varId) ?: return null
        // The integer value wins; otherwise the float is truncated toward zero, e.g. 2.9 gives 2.
        return (value.intValue ?: value.floatValue?.toLong())?.toInt()
    }

    override fun dictionaryString(dictId: Long, maxLen: Int): ByteArray {
        val value = model.dictionary[dictId] ?: return ByteArray(0)
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Truncation counts UTF-8 bytes, not characters.
        return if (bytes.size > maxLen) bytes.copyOf(maxLen) else bytes
    }

    override fun send(
        command: Int,
        transaction: Int,
        status: ByteArray,
        moreStatus: ByteArray,
        moreInfo: ByteArray,
        moreInfoSize: IntArray
    ): Int {
        // Without a runtime all outputs are zeroed and -3 is returned.
        val active = runtime ?: run {
            status.fill(0)
            moreStatus.fill(0)
            moreInfo.fill(0)
            moreInfoSize[0] = 0
            return -3
        }
        val rc = active.send(command, transaction, status, moreStatus, moreInfo, moreInfoSize)
        // A -6 from the runtime is reported to the caller as 0; every other code passes through.
        return if (rc == -6) 0 else rc
    }

    override fun methodSource(methodId: Long): ByteArray? {
        val method = model.methods[methodId] ?: return null
        return method.source
    }

    override fun resolveName(name: ByteArray, out: LongArray): Int {
        // Trailing NULs and whitespace are stripped, so a padded fixed-length name still matches.
        val key = String(name, Charsets.ISO_8859_1).trimEnd { it == '\u0000' || it.isWhitespace() }
        val variable = variablesByName[key] ?: return -1
        val methodType = methodType(variable)
        // `out[0]` gets the variable id, `out[1]` the type code and `out[2]` the current byte
        // length for string types, else 0.
        out[0] = variable.id.toLong()
        out[1] = methodType.code.toLong()
        out[2] = when (methodType) {
            MethodValueType.BYTES, MethodValueType.BYTE_ARRAY -> stringBytes(store.get(variable.id)).size.toLong()
            else -> 0L
        }
        return 0
    }

    override fun responseCodeString(command: Int, code: Int, maxLen: Int): ByteArray? {
        // Searched in order: the command's transactions from last to first, taking the first
        // response code with this value and a non-empty description; then the enums of variable
        // 150; then the abort-text provider; otherwise null.
        val cmd = model.commands.firstOrNull { it.number == command.toLong() }
        cmd?.transactions?.asReversed()?.forEach { transaction ->
            val rcode = model.rcodesFor(transaction, store).firstOrNull { it.value == code }
            if (rcode != null && rcode.desc.isNotEmpty()) return clamp(DdResponseText.withContext(rcode.desc, command.toLong(), code), maxLen)
        }
        val fallback = model.variables[150]?.enums?.firstOrNull { it.value == code }
        if (fallback != null && fallback.desc.isNotEmpty()) {
            return clamp(DdResponseText.withContext(fallback.desc, command.toLong(), code), maxLen)
        }
        val special = abortTextProvider?.text(command, code)
        if (!special.isNullOrEmpty()) return clamp(special, maxLen)
        return null
    }

    override fun abortText(command: Int, code: Int, maxLen: Int): ByteArray? {
        // An empty provider text is treated as no text.
        val text = abortTextProvider?.text(command, code) ?: return null
        if (text.isEmpty()) return null
        return clamp(text, maxLen)
    }

    override fun formatNamed(name: ByteArray, maxLen: Int): ByteArray? {
        val expr = String(name, Charsets.ISO_8859_1).trim { it == '\u0000' || it.isWhitespace() }
        if (expr.isEmpty()) return null
        // A `.MIN_VALUE` or `.MAX_VALUE` suffix (any case) on a known variable name formats that
        // limit, e.g. `p.max_value`; any other dotted form falls through to the path and
        // plain-name lookups.
        val attrIdx = expr.lastIndexOf('.')
        if (attrIdx > 0) {
            val info = variablesByName[expr.substring(0, attrIdx)]
            if (info != null) {
                val numeric = when (expr.substring(attrIdx + 1).uppercase(Locale.ROOT)) {
                    "MIN_VALUE" -> info.minValue
                    "MAX_VALUE" -> info.maxValue
                    else -> null
                }
                if (numeric != null) return clamp(formatNumberText(info, numeric), maxLen)
            }
        }

        val variable = resolveDdPath(expr) ?: variablesByName[expr] ?: return null
        return clamp(DdPromptFormatter.formatVariableValue(variable, store.get(variable.id), model, store), maxLen)
    }

    /**
     * The limit is wrapped as a constant value so it passes through the same formatter as a live
     * value; `intValue` is the truncated double.
     */
    private fun formatNumberText(info: VariableInfo, value: Double): String {
        val constant = DecodedVariable(
            id = info.id,
            name = info.name,
            varType = info.type,
            varSize = info.size,
            rawType = "isFloatConst",
            intValue = value.toLong(),
            floatValue = value,
            stringValue = null
        )
        return DdPromptFormatter.formatVariableValue(info, constant, model, store)
    }

    /**
     * Parses `ARR[index]` or `ARR[index].member`; the index is an integer literal or the current
     * value of a named variable, and the element's last type 12 or 2 ref, else its last ref, is
     * the target.
     */
    private fun resolveDdPath(expr: String): VariableInfo? {
        val match = ddPathPattern.matchEntire(expr) ?: return null
        val arrayName = match.groupValues[1]
        val indexExpr = match.groupValues[2].trim()
        val attribute = match.groupValues[3].takeIf { it.isNotEmpty() }
        val array = model.arrays.values.firstOrNull { it.name == arrayName } ?: return null
        val index = indexExpr.toIntOrNull() ?: variablesByName[indexExpr]?.let { readIntValue(it.id) } ?: return null
        val element = array.elements.firstOrNull { it.index == index } ?: return null
        // Only values with an integer part go into the map passed to `resolveCellRef`.
        val valuesById = store.snapshot().mapNotNull { value ->
            value.intValue?.let { raw -> value.id to raw }
        }.toMap()
        val targetRef = element.refs.lastOrNull { it.type == 12 || it.type == 2 } ?: element.refs.lastOrNull() ?: return null
        if (attribute != null) {
            val collectionId = targetRef.id
            // The member name matches case-insensitively, and the resolved cell must have type 12
            // to count as a variable.
            val member = model.membersFor(collectionId, store).firstOrNull { it.name.equals(attribute, true) } ?: return null
            val cell = GridCell(member.refs)
            val resolved = DdTextLoader.resolveCellRef(model, cell, valuesById) ?: return null
            if (resolved.type != 12) return null
            return model.variables[resolved.id]
        }
        return if (targetRef.type == 12) model.variables[targetRef.id] else null
    }

    /**
     * Truncation is by UTF-8 bytes after encoding, the same rule as `dictionaryString` and
     * `enumString`.
     */
    private fun clamp(text: String, maxLen: Int): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return if (bytes.size > maxLen) bytes.copyOf(maxLen) else bytes
    }

    override fun enumString(itemId: Long, value: Int, maxLen: Int): ByteArray? {
        val variable = model.variables[itemId.toInt()] ?: return null
        val enum = model.enumsFor(variable.id, store).firstOrNull { it.value == value } ?: return null
        val bytes = enum.desc.toByteArray(Charsets.UTF_8)
        return if (bytes.size > maxLen) bytes.copyOf(maxLen) else bytes
    }

    /**
     * Loads a missing input value, builds the prompt and initial text, attaches menu and enum
     * data, runs pre-edit actions, hands off to the handler, then stores any input and runs
     * post-edit actions.
     */
    override fun ui(request: MethodUiRequest): MethodUiResult {
        if (request is MethodUiRequest.Input && request.itemId != 0L) {
            model.variables[request.itemId.toInt()]?.let { variable ->
                if (store.get(variable.id) == null && runtime != null) {
                    DdVariableReader.read(model, runtime, store, variable.id)
                }
            }
        }
        val inputBefore = request as? MethodUiRequest.Input
        val inputVariable = inputBefore?.let { model.variables[it.itemId.toInt()] }
        val inputValue = inputVariable?.let { store.get(it.id) }
        val actualText = if (inputVariable != null && inputValue != null) {
            DdPromptFormatter.formatVariableValue(inputVariable, inputValue, model, store)
        } else null
        // Text formatted from the stored value wins over the request's own initial bytes.
        val initialText = actualText ?: inputBefore?.initialValue?.toString(Charsets.UTF_8)

        val formattedRequest = DdPromptFormatter.format(request, model, store, initialText)
        var objectRequest = if (formattedRequest is MethodUiRequest.Menu) {
            val ref = methodMenuFactory?.invoke(formattedRequest.menuId.toInt())
            formattedRequest.copy(methodMenu = ref?.session, methodLabel = ref?.label ?: "")
        } else formattedRequest

        objectRequest = if (objectRequest is MethodUiRequest.Input) {
            val variable = model.variables[objectRequest.itemId.toInt()]
            val enums = model.enumsFor(objectRequest.itemId.toInt(), store)
            // Only fills the initial value when the formatted request left it empty.
            val valueText = if (objectRequest.initialValue.isEmpty() && variable != null) {
                val dynamicValue = store.get(variable.id)
                dynamicValue?.let {
                    // Enumerated inputs get the raw number as text, e.g. 3 gives "3" and 2.0 gives
                    // "2", not a label.
                    if (enums.isNotEmpty()) it.intValue?.toString() ?: it.floatValue?.toLong()?.toString()
                    else it.stringValue ?: DdPromptFormatter.formatVariableValue(variable, it, model, store)
                }
            } else null
            val withInitial = if (!valueText.isNullOrEmpty()) {
                objectRequest.copy(initialValue = valueText.toByteArray(Charsets.UTF_8))
            } else objectRequest
            withInitial.copy(enums = enums)
        } else objectRequest

        if (objectRequest is MethodUiRequest.Input) {
            val info = model.variables[objectRequest.itemId.toInt()]
            // A failing pre-edit action aborts before the handler is shown anything.
            if (!runEditActions("PRE_EDIT", objectRequest.itemId.toInt(), info?.preEditActions)) {
                return MethodUiResult.Aborted
            }
        }

        // With no handler, messages and acknowledgements succeed and every other request aborts.
        val result = uiHandler?.handle(objectRequest)
            ?: when (objectRequest) {
                is MethodUiRequest.Message, is MethodUiRequest.Acknowledge -> MethodUiResult.Ok
                else -> MethodUiResult.Aborted
            }
        // Post-edit actions run only when the returned text was applied to the store; otherwise
        // the result is returned as is.
        if (inputBefore != null && result is MethodUiResult.Input && applyInput(inputBefore.itemId.toInt(), result.value)) {
            val variable = model.variables[inputBefore.itemId.toInt()]
            if (!runEditActions("POST_EDIT", inputBefore.itemId.toInt(), variable?.postEditActions)) {
                return MethodUiResult.Aborted
            }
        }
        return result
    }

    /**
     * 依次执行编辑动作（跳过 0）；任一动作失败或抛出异常时记录日志并返回 false。
     */
    private fun runEditActions(kind: String, itemId: Int, actions: List<Long>?): Boolean {
        // Null or empty action lists succeed.
        if (actions.isNullOrEmpty()) return true
        for (methodId in actions) {
            if (methodId == 0L) continue
            val ok = try {
                editActionRunner.run(methodId, itemId)
            } catch (error: Throwable) {
                DdLog.w("$kind 动作异常 item=$itemId method=$methodId: $error")
                false
            }
            if (!ok) {
                DdLog.w("$kind 动作失败 item=$itemId method=$methodId")
                return false
            }
        }
        return true
    }

    private fun applyInput(itemId: Int, bytes: ByteArray): Boolean {
        val variable = model.variables[itemId] ?: return false
        // The text is decoded as UTF-8 and parsed by `DdValueCodec.applyText`, whose result
        // decides success.
        return DdValueCodec.applyText(variable, String(bytes, Charsets.UTF_8), model, store)
    }

    override fun isAbortRequested(): Boolean = abortRequested

    /**
     * Unlisted types, enumerated ones included, are treated as INT32.
     */
    private fun methodType(variable: VariableInfo): MethodValueType = when (variable.type) {
        "vT_Double" -> MethodValueType.FLOAT64
        "vT_PackedAscii",
        "vT_VisibleString",
        "vT_EUC",
        "vT_Ascii",
        "vT_Password",
        "vT_OctetString" -> MethodValueType.BYTES
        "vT_Boolean" -> MethodValueType.BOOL
        "vT_FloatgPt" -> MethodValueType.FLOAT32
        else -> MethodValueType.INT32
    }

    /**
     * A missing value or missing string gives an empty array.
     */
    private fun stringBytes(value: DecodedVariable?): ByteArray = (value?.stringValue ?: "").toByteArray(Charsets.ISO_8859_1)

    /**
     * Nothing is persisted; success is always reported.
     */
    override fun saveValues(): Int = 0
}
