/*
 * Turns conditional XML markup into a tree of SELECT, IF or DIRECT nodes with branches, then
 * answers validity and value questions about that tree against a DdVariableStore. Parsing runs
 * through parseConditional, which uses parseTokens, parseSectionValue and parseNested and stores
 * expressions as postfix token lists. Evaluation runs those lists on a stack through eval and
 * apply, mixing integers, floats, booleans and strings by promotion rules. At each level, resolve
 * and valueOf pick one branch, descend into its nested conditional if it has one, and stop at a
 * literal VALUE. The object keeps no state, and every call reads only the store it is given.
 */
package com.quamevan.dd

import org.w3c.dom.Element
import org.w3c.dom.Node

/** Parses conditional validity/value markup and evaluates its operator
  * expressions over current variable values. A conditional that cannot be
  * resolved yields UNKNOWN, which isValid treats as valid. */
object DdCondition {

    /**
     * VALID and INVALID come only from a branch's literal value being nonzero or zero. UNKNOWN
     * covers a missing branch, a missing value, or an unevaluable selector or condition.
     */
    enum class Validity { VALID, INVALID, UNKNOWN }

    /** Runtime value on the expression evaluation stack. */
    private sealed class EvalValue {
        /**
         * Integer arithmetic stays in Long until a FloatValue operand promotes both sides to
         * Double.
         */
        data class IntValue(val value: Long) : EvalValue()
        data class FloatValue(val value: Double) : EvalValue()
        /**
         * Only NOT, LAND, LOR and the comparison and equality operators produce this. Numeric
         * operators read it as 1 or 0.
         */
        data class BoolValue(val value: Boolean) : EvalValue()
        /**
         * Comes from string literals and from store variables that carry a string. Only equality
         * and ordering against another string succeed; arithmetic or bitwise use makes the
         * expression fail.
         */
        data class StringValue(val value: String) : EvalValue()
    }

    // ---- operator opcodes ----
    private const val OP_NOT = 1
    /**
     * Opcodes 1 to 3 are the only unary ones, and apply handles them before popping two operands.
     * Any opcode outside 1 to 21 makes apply return false, so the whole eval yields null.
     */
    private const val OP_NEG = 2
    private const val OP_BNEG = 3
    private const val OP_ADD = 4
    private const val OP_SUB = 5
    private const val OP_MUL = 6
    private const val OP_DIV = 7
    private const val OP_MOD = 8
    private const val OP_LSHIFT = 9
    private const val OP_RSHIFT = 10
    private const val OP_AND = 11
    private const val OP_OR = 12
    private const val OP_XOR = 13
    private const val OP_LAND = 14
    private const val OP_LOR = 15
    private const val OP_LT = 16
    private const val OP_GT = 17
    private const val OP_LE = 18
    private const val OP_GE = 19
    private const val OP_EQ = 20
    private const val OP_NEQ = 21

    /** Parses a validity element in conditional mode; null if absent or not conditional. */
    fun parseValidity(element: Element?): CondVal? {
        // An element without a mode attribute also yields null, because it does not read
        // "conditional".
        if (element == null || element.getAttribute("mode") != "conditional") return null
        return parseConditional(element)
    }

    /**
     * UNKNOWN counts as valid, so this is false only when the chosen branch path ends in a literal
     * zero VALUE.
     */
    fun isValid(cond: CondVal, store: DdVariableStore): Boolean =
        resolve(cond, store) != Validity.INVALID

    fun valueOf(cond: CondVal, store: DdVariableStore): Long? {
        // Any variable referenced anywhere in the tree must be present, even in branches that
        // would not be taken. resolve has no such check and reads missing variables as 0.
        if (hasMissingRefs(cond, store)) return null
        val branch = selectBranch(cond, store) ?: return null
        // A child takes precedence over a value on the same branch, as in resolveBranch. The final
        // value may itself be null when the branch has no VALUE.
        if (branch.child != null) return valueOf(branch.child, store)
        return branch.value
    }

    fun collectVarIds(cond: CondVal): Set<Int> {
        // An insertion-ordered set, so duplicates collapse. Ids come in walk order: the node's own
        // expression first, then each branch's WHEN expression and nested tree, depth first.
        val out = linkedSetOf<Int>()
        walkVarIds(out, cond)
        return out
    }

    // Token kinds 24 and 27 reference a stored variable by varId.
    private fun addVarTokens(set: LinkedHashSet<Int>, tokens: List<ExprToken>) {
        for (t in tokens) if (t.kind == 24 || t.kind == 27) set.add(t.varId)
    }

    private fun walkVarIds(set: LinkedHashSet<Int>, cond: CondVal) {
        addVarTokens(set, cond.expr)
        for (b in cond.branches) {
            if (b.whenExpr != null) addVarTokens(set, b.whenExpr)
            if (b.child != null) walkVarIds(set, b.child)
        }
    }

    private fun hasMissingTokenRefs(store: DdVariableStore, tokens: List<ExprToken>): Boolean =
        tokens.any { (it.kind == 24 || it.kind == 27) && store[it.varId] == null }

    /**
     * Recurses into every branch and nested conditional whether or not it would be selected.
     */
    private fun hasMissingRefs(cond: CondVal, store: DdVariableStore): Boolean =
        hasMissingTokenRefs(store, cond.expr) ||
            cond.branches.any { (it.whenExpr != null && hasMissingTokenRefs(store, it.whenExpr)) || (it.child != null && hasMissingRefs(it.child, store)) }

    private fun selectBranch(cond: CondVal, store: DdVariableStore): CondBranch? { return when (cond.kind) {
        // DIRECT evaluates nothing and uses the first SECTION.
        CondKind.DIRECT -> cond.branches.firstOrNull()
        CondKind.IF -> {
            val result = eval(cond.expr, store) ?: return null
            val truthy = truthy(result) ?: return null
            // Sections whose when attribute was neither "true" nor "false" have sectionTrue null
            // and never match here.
            cond.branches.firstOrNull { it.sectionTrue == truthy }
        }
        CondKind.SELECT -> {
            val selector = eval(cond.expr, store) ?: return null
            var match: CondBranch? = null
            var hadUnknownCase = false
            for (b in cond.branches) {
                if (b.whenExpr == null) continue
                // A CASE without a WHEN/EXPRESSION parses to an empty list, not null. eval returns
                // null for it, so it counts as an unknown case.
                val caseVal = eval(b.whenExpr, store)
                // The continue skips this case but still lets the DEFAULT match.
                if (caseVal == null) { hadUnknownCase = true; continue }
                if (equalsValue(caseVal, selector)) { match = b; break }
            }
            // For example, with selector 3, a case [x] that fails to evaluate followed by a case
            // 3, the loop stops at the match. If the cases are [x] and 5 instead, this returns
            // null rather than falling back to DEFAULT.
            if (match == null && hadUnknownCase) return null
            // Only the first DEFAULT is used. parseConditional gives DEFAULT branches no WHEN
            // expression, which is why both conditions hold for them.
            match ?: cond.branches.firstOrNull { it.whenExpr == null && it.isDefault }
        }
    } }

    /** Evaluate a stored expression to a truth value. Null → UNKNOWN. */
    fun truthValue(tokens: List<ExprToken>, store: DdVariableStore): Boolean? {
        // Also null when eval fails: stack imbalance, an unknown operator, division by zero, or a
        // string in arithmetic.
        if (tokens.isEmpty()) return null
        return truthy(eval(tokens, store))
    }

    /** Evaluate a stored expression to a double. Null when the expression is
      * empty or cannot be evaluated. */
    fun numberValue(tokens: List<ExprToken>, store: DdVariableStore): Double? {
        if (tokens.isEmpty()) return null
        return when (val v = eval(tokens, store)) {
            null -> null
            is EvalValue.IntValue -> v.value.toDouble()
            is EvalValue.FloatValue -> v.value
            is EvalValue.BoolValue -> if (v.value) 1.0 else 0.0
            is EvalValue.StringValue -> v.value.toDoubleOrNull()
        }
    }

    /** Selector comparison: true when the selector value equals the case
      * expression value (after full expression eval).
      * False when either side cannot be evaluated. */
    fun selectMatches(selector: List<ExprToken>, caseExpr: List<ExprToken>, store: DdVariableStore): Boolean {
        val s = eval(selector, store) ?: return false
        val c = eval(caseExpr, store) ?: return false
        // Int 2 equals float 2.0 and true equals 1, but the string "2" never equals int 2.
        return equalsValue(s, c)
    }

    /** A selected branch with no nested conditional yields VALID (non-zero)
      * / INVALID (zero). */
    fun resolve(cond: CondVal, store: DdVariableStore): Validity = when (cond.kind) {
        CondKind.DIRECT -> {
            val branch = cond.branches.firstOrNull()
            // Only the first SECTION counts, matching selectBranch.
            if (branch == null) Validity.UNKNOWN else resolveBranch(branch, store)
        }
        CondKind.IF -> {
            val result = eval(cond.expr, store)
            // An unevaluable condition is UNKNOWN, as selectBranch returns null in the same case.
            val truthy = truthy(result) ?: return Validity.UNKNOWN
            val branch = cond.branches.firstOrNull { it.sectionTrue == truthy }
            if (branch == null) Validity.UNKNOWN else resolveBranch(branch, store)
        }
        CondKind.SELECT -> {
            // Missing store variables do not stop resolution here, because fromStore turns them
            // into integer 0.
            val selVal = eval(cond.expr, store) ?: return Validity.UNKNOWN
            var selected: CondBranch? = null
            for (b in cond.branches) {
                // An unevaluable case is skipped, so the DEFAULT can still match. selectBranch
                // instead gives up when nothing matched and some case was unknown.
                val hit = b.whenExpr != null && eval(b.whenExpr, store)?.let { equalsValue(it, selVal) } == true
                if (hit) { selected = b; break }
            }
            if (selected == null) selected = cond.branches.firstOrNull { it.whenExpr == null && it.isDefault }
            if (selected == null) Validity.UNKNOWN else resolveBranch(selected, store)
        }
    }

    private fun resolveBranch(branch: CondBranch, store: DdVariableStore): Validity = when {
        // Example: a VALUE of "0x0" parses to 0 and gives INVALID. A nested CONDITIONAL is
        // resolved instead of any VALUE beside it.
        branch.child != null -> resolve(branch.child, store)
        branch.value != null -> if (branch.value == 0L) Validity.INVALID else Validity.VALID
        else -> Validity.UNKNOWN
    }

    fun parseConditional(el: Element): CondVal {
        // A direct SELECTOR child makes the node SELECT, and only CASE and DEFAULT children are
        // read. Otherwise SECTION children are collected, and the presence of CONDITION decides IF
        // versus DIRECT. Missing EXPRESSION elements give empty token lists, which eval treats as
        // unevaluable.
        val selector = directChild(el, "SELECTOR")
        if (selector != null) {
            val selExpr = parseTokens(directChild(selector, "EXPRESSION"))
            val branches = mutableListOf<CondBranch>()
            // Children are kept in document order, which matters because the first matching CASE
            // wins and the first DEFAULT is the fallback.
            for (c in childElements(el)) when (c.tagName) {
                "CASE" -> {
                    val whenEl = directChild(c, "WHEN")
                    val cond = parseTokens(directChild(whenEl, "EXPRESSION"))
                    branches += CondBranch(whenExpr = cond, value = parseSectionValue(c), child = parseNested(c))
                }
                "DEFAULT" -> branches += CondBranch(isDefault = true, value = parseSectionValue(c), child = parseNested(c))
            }
            return CondVal(CondKind.SELECT, selExpr, branches)
        }

        val condition = directChild(el, "CONDITION")
        val ifExpr = parseTokens(directChild(condition, "EXPRESSION"))
        val branches = mutableListOf<CondBranch>()
        for (c in childElements(el)) {
            if (c.tagName != "SECTION") continue
            // Only exact lowercase "true" or "false" is recognised. Anything else gives null,
            // which neither IF outcome selects.
            val sectionTrue = when (c.getAttribute("when")) { "true" -> true; "false" -> false; else -> null }
            branches += CondBranch(sectionTrue = sectionTrue, value = parseSectionValue(c), child = parseNested(c))
        }
        return CondVal(if (condition != null) CondKind.IF else CondKind.DIRECT, ifExpr, branches)
    }

    private fun parseNested(el: Element): CondVal? =
        directChild(el, "CONDITIONAL")?.let { parseConditional(it) }

    private fun parseSectionValue(el: Element): Long? = directChild(el, "VALUE")?.let {
        val raw = it.getAttribute("value")
        // Decimal is tried first, then hex with an optional 0x/0X prefix. "0x1F" gives 31, "ff"
        // gives 255, "10" stays decimal 10, and "-5" gives -5. A string that parses neither way
        // gives null.
        raw.toLongOrNull() ?: raw.removePrefix("0x").removePrefix("0X").toLongOrNull(16)
    }

    fun parseTokens(expr: Element?): List<ExprToken> {
        if (expr == null) return emptyList()
        val tokens = mutableListOf<ExprToken>()
        for (tok in childElements(expr)) {
            if (tok.tagName != "TOKEN") continue
            // A missing or non-numeric kind becomes 0. With op also 0, eval passes opcode 0 to
            // apply, which rejects it.
            val kind = tok.getAttribute("kind").toIntOrNull() ?: 0
            val value = tok.getAttribute("value").takeIf { it.isNotEmpty() }
            // Each typed field is set only for its own kind, and an unparseable literal defaults
            // to 0. varId is filled for every token but is read only for the variable kinds.
            tokens += ExprToken(
                kind = kind,
                op = tok.getAttribute("op").toIntOrNull() ?: 0,
                intValue = if (kind == 22) (value?.toLongOrNull() ?: 0L) else null,
                floatValue = if (kind == 23) (value?.toDoubleOrNull() ?: 0.0) else null,
                varId = tok.getAttribute("ref").toIntOrNull() ?: 0,
                text = if (kind == 33) value else null,
            )
        }
        return tokens
    }

    // ====================================================================
    // RPN evaluation
    // ====================================================================

    private fun eval(tokens: List<ExprToken>, store: DdVariableStore): EvalValue? {
        if (tokens.isEmpty()) return null
        // Operands are pushed; each operator pops its inputs and pushes one result. Example:
        // [22:5, 22:3, SUB] pushes 5 and 3, then SUB pops 3 as b and 5 as a and pushes 2.
        val stack = ArrayDeque<EvalValue>()
        for (tok in tokens) {
            // Kinds: 22 integer, 23 float, 33 string literal; 24 and 27 variable references.
            when (tok.kind) {
                22 -> stack.addLast(EvalValue.IntValue(tok.intValue ?: 0L))
                23 -> stack.addLast(EvalValue.FloatValue(tok.floatValue ?: 0.0))
                33 -> stack.addLast(EvalValue.StringValue(tok.text ?: ""))
                24, 27 ->
                    stack.addLast(fromStore(store[tok.varId]))
                else -> {
                    // Operator token: the opcode is token.op, or the kind when op is unset.
                    val op = if (tok.op != 0) tok.op else tok.kind
                    if (!apply(op, stack)) return null
                }
            }
        }
        // A leftover or empty stack makes the whole expression unevaluable. For example, [5, 3]
        // with no operator leaves two values.
        return if (stack.size == 1) stack.removeLast() else null
    }

    private fun fromStore(value: DecodedVariable?): EvalValue {
        // A variable missing from the store reads as integer 0, not as unknown.
        if (value == null) return EvalValue.IntValue(0L)
        value.stringValue?.let { return EvalValue.StringValue(it) }
        val floatValue = value.floatValue
        val intValue = value.intValue
        // A string value wins first. Otherwise the result is a float when the raw type says so or
        // only a float is present, else an integer defaulting to 0.
        return if (value.rawType == "isFloatConst" || (floatValue != null && intValue == null)) {
            EvalValue.FloatValue(floatValue ?: 0.0)
        } else {
            EvalValue.IntValue(intValue ?: 0L)
        }
    }

    /**
     * An empty stack gives null, so an operator with too few operands makes apply fail.
     */
    private fun popValue(stack: ArrayDeque<EvalValue>): EvalValue? = stack.removeLastOrNull()

    // ====================================================================
    // arithmetic / logic
    // ====================================================================

    private fun asLong(v: EvalValue): Long? = when (v) {
        is EvalValue.IntValue -> v.value
        is EvalValue.FloatValue -> v.value.toLong()
        is EvalValue.BoolValue -> if (v.value) 1L else 0L
        is EvalValue.StringValue -> null
    }

    /**
     * Strings give null, so arithmetic with a string operand fails. In asLong above, a float
     * truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
     */
    private fun asDouble(v: EvalValue): Double? = when (v) {
        is EvalValue.IntValue -> v.value.toDouble()
        is EvalValue.FloatValue -> v.value
        is EvalValue.BoolValue -> if (v.value) 1.0 else 0.0
        is EvalValue.StringValue -> null
    }

    /**
     * Same rules as truthy for a non-null value, so the string "0" is true.
     */
    private fun asBool(v: EvalValue): Boolean = when (v) {
        is EvalValue.BoolValue -> v.value
        is EvalValue.IntValue -> v.value != 0L
        is EvalValue.FloatValue -> v.value != 0.0
        is EvalValue.StringValue -> v.value.isNotEmpty()
    }

    /**
     * Returns false on failure, and eval then gives null for the whole expression. The unary
     * opcodes return inside the first when; everything else pops two operands.
     */
    private fun apply(op: Int, stack: ArrayDeque<EvalValue>): Boolean {
        when (op) {
            // Unary operators
            OP_NOT -> {
                val a = popValue(stack) ?: return false
                stack.addLast(EvalValue.BoolValue(!asBool(a))); return true
            }
            OP_NEG -> {
                val a = popValue(stack) ?: return false
                // A float operand stays float, so NEG of 2.7 gives -2.7.
                if (a is EvalValue.FloatValue) { stack.addLast(EvalValue.FloatValue(-a.value)); return true }
                // A boolean operand goes through asLong, so NEG of true gives -1.
                val v = asLong(a) ?: return false
                stack.addLast(EvalValue.IntValue(-v)); return true
            }
            OP_BNEG -> {
                val a = popValue(stack) ?: return false
                val v = asLong(a) ?: return false
                // inv flips all 64 bits, so 0 gives -1 and 5 gives -6.
                stack.addLast(EvalValue.IntValue(v.inv())); return true
            }
        }

        // Binary operators
        val b = popValue(stack) ?: return false
        // b is popped first, so a is the earlier-pushed left operand and SUB, DIV, MOD and the
        // shifts keep source order.
        val a = popValue(stack) ?: return false

        when (op) {
            OP_ADD, OP_SUB, OP_MUL, OP_DIV, OP_MOD -> {
                // A single float operand promotes both. Float 7.0 / int 2 gives 3.5, while int 7 /
                // int 2 truncates to 3 and int -7 % 2 gives -1.
                if (a is EvalValue.FloatValue || b is EvalValue.FloatValue) {
                    val va = asDouble(a) ?: return false
                    val vb = asDouble(b) ?: return false
                    val r = when (op) {
                        OP_ADD -> va + vb
                        OP_SUB -> va - vb
                        OP_MUL -> va * vb
                        // A zero divisor fails the whole expression instead of producing infinity
                        // or NaN.
                        OP_DIV -> if (vb == 0.0) return false else va / vb
                        else -> if (vb == 0.0) return false else va % vb
                    }
                    stack.addLast(EvalValue.FloatValue(r))
                } else {
                    val va = asLong(a) ?: return false
                    val vb = asLong(b) ?: return false
                    val r = when (op) {
                        OP_ADD -> va + vb
                        OP_SUB -> va - vb
                        // Long arithmetic wraps on overflow without raising an error.
                        OP_MUL -> va * vb
                        OP_DIV -> if (vb == 0L) return false else va / vb
                        else -> if (vb == 0L) return false else va % vb
                    }
                    stack.addLast(EvalValue.IntValue(r))
                }
                return true
            }
            OP_LSHIFT, OP_RSHIFT, OP_AND, OP_OR, OP_XOR -> {
                // Float operands are truncated to Long first, so 6.9 AND 3 is 6 AND 3, which gives
                // 2.
                val va = asLong(a) ?: return false
                val vb = asLong(b) ?: return false
                val r = when (op) {
                    // Shift counts use only their low 6 bits, so 1 shl 64 gives 1.
                    OP_LSHIFT -> va shl vb.toInt()
                    // Java >> on long is arithmetic shift.
                    OP_RSHIFT -> va shr vb.toInt()
                    OP_AND -> va and vb
                    OP_OR -> va or vb
                    else -> va xor vb
                }
                stack.addLast(EvalValue.IntValue(r)); return true
            }
            OP_LAND -> {
                // Both operands were already evaluated onto the stack, so nothing is skipped when
                // the left side decides the result.
                stack.addLast(EvalValue.BoolValue(asBool(a) && asBool(b))); return true
            }
            OP_LOR -> {
                stack.addLast(EvalValue.BoolValue(asBool(a) || asBool(b))); return true
            }
            OP_LT, OP_GT, OP_LE, OP_GE -> {
                // A string compared with a number gives null and fails the expression.
                val cmp = compare(a, b) ?: return false
                val lt = when (op) {
                    OP_LT -> cmp < 0
                    OP_GT -> cmp > 0
                    OP_LE -> cmp <= 0
                    else -> cmp >= 0
                }
                stack.addLast(EvalValue.BoolValue(lt)); return true
            }
            OP_EQ -> {
                stack.addLast(EvalValue.BoolValue(equalsValue(a, b))); return true
            }
            OP_NEQ -> {
                stack.addLast(EvalValue.BoolValue(!equalsValue(a, b))); return true
            }
            else -> return false
        }
    }

    private fun compare(a: EvalValue, b: EvalValue): Int? {
        // Uses String.compareTo ordering, so "10" sorts before "9".
        if (a is EvalValue.StringValue && b is EvalValue.StringValue) return a.value.compareTo(b.value)
        if (a is EvalValue.FloatValue || b is EvalValue.FloatValue) {
            val va = when (a) {
                is EvalValue.IntValue -> a.value.toDouble()
                is EvalValue.FloatValue -> a.value
                is EvalValue.BoolValue -> if (a.value) 1.0 else 0.0
                else -> return null
            }
            val vb = when (b) {
                is EvalValue.IntValue -> b.value.toDouble()
                is EvalValue.FloatValue -> b.value
                is EvalValue.BoolValue -> if (b.value) 1.0 else 0.0
                else -> return null
            }
            // Int 2 against float 2.0 compares as 0.
            return va.compareTo(vb)
        }
        val va = when (a) {
            is EvalValue.IntValue -> a.value
            is EvalValue.BoolValue -> if (a.value) 1L else 0L
            else -> return null
        }
        val vb = when (b) {
            is EvalValue.IntValue -> b.value
            is EvalValue.BoolValue -> if (b.value) 1L else 0L
            else -> return null
        }
        return va.compareTo(vb)
    }

    private fun equalsValue(a: EvalValue, b: EvalValue): Boolean {
        // Mixing a string with a non-string gives false rather than failing, so EQ and NEQ never
        // fail: "1" EQ 1 is false and "1" NEQ 1 is true.
        if (a is EvalValue.StringValue && b is EvalValue.StringValue) return a.value == b.value
        if (a is EvalValue.StringValue || b is EvalValue.StringValue) return false
        return compare(a, b) == 0
    }

    private fun truthy(v: EvalValue?): Boolean? = when (v) {
        // Passes unknown through, so a failed eval stays null instead of reading as false.
        null -> null
        is EvalValue.BoolValue -> v.value
        is EvalValue.IntValue -> v.value != 0L
        is EvalValue.FloatValue -> v.value != 0.0
        is EvalValue.StringValue -> v.value.isNotEmpty()
    }

    /**
     * Returns only the first direct child with that exact tag name, not deeper descendants. A null
     * parent gives null, so callers can chain lookups through missing elements.
     */
    private fun directChild(parent: Element?, tag: String): Element? {
        if (parent == null) return null
        var n: Node? = parent.firstChild
        while (n != null) { if (n is Element && n.tagName == tag) return n; n = n.nextSibling }
        return null
    }

    private fun childElements(parent: Element?): List<Element> {
        if (parent == null) return emptyList()
        val list = mutableListOf<Element>()
        var n: Node? = parent.firstChild
        // Skips text and comment nodes and keeps element children in document order.
        while (n != null) { if (n is Element) list += n; n = n.nextSibling }
        return list
    }
}
