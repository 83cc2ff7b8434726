/*
 * Runs a model method through a MethodVm, using a host built over the shared variable store,
 * transaction runtime and optional UI handler. execute records the method id, and the host's menu
 * factory later uses it to label any method menu it opens. Menus come from the package when one is
 * given, else from the model's edit display. Writes the host queues while a method runs are sent
 * by commitWrites. Successful batches are marked sent and their items refreshed.
 */
package com.quamevan.dd

import com.quamevan.dd.method.DdMethodUiHandler
import com.quamevan.dd.method.InterpreterStatus
import com.quamevan.dd.method.MethodResult
import com.quamevan.dd.method.MethodVm

class DdMethodSession @JvmOverloads constructor(
    val model: DdModel,
    val store: DdVariableStore = DdVariableStore(),
    transport: DdTransport? = null,
    uiHandler: DdMethodUiHandler? = null,
    verbose: Boolean = false,
    abortTextProvider: MethodAbortTextProvider? = null,
    private val pkg: DdPackage? = null,
    private val lang: String = "en"
) {
    /**
     * Built before host because the host takes it.
     */
    val runtime = DdTransactionRuntime(model, store, transport, verbose)
    val host = DdMethodHost(model, store, runtime, uiHandler, abortTextProvider)
    /**
     * Set by execute and read by currentMethodLabel; it stays 0 until the first execute call.
     */
    private var currentMethodId: Long = 0

    init {
        // The host calls this with a menu id and gets null when no menu opens, such as when no
        // package was passed.
        host.methodMenuFactory = { menuId ->
            val ms = openMethodMenu(menuId.toInt())
            if (ms != null) MethodMenuRef(ms, currentMethodLabel()) else null
        }
    }

    fun setEditActionRunner(runner: DdEditActionRunner) { host.setEditActionRunner(runner) }

    fun execute(vm: MethodVm, methodId: Long): MethodResult {
        currentMethodId = methodId
        val m = model.methods[methodId]
        // A method that is absent or has null source yields INVALID without calling the VM.
        val src = m?.source ?: return MethodResult(InterpreterStatus.INVALID)
        return vm.execute(methodId, src, host)
    }

    fun currentMethodLabel(): String {
        // Looks up the object sharing the method's id; an empty or missing label falls back to the
        // method name, then to "METHOD".
        val obj = model.objects[currentMethodId.toInt()]
        return obj?.label?.takeIf { it.isNotEmpty() }
            ?: model.methods[currentMethodId]?.name ?: "METHOD"
    }

    fun openMethodMenu(menuId: Int): DdMenuSession? {
        val p = pkg ?: return null
        val cur = HashMap<Int, Long>()
        // Collects the numeric store values as whole numbers; a float is truncated, so 3.7 gives
        // 3. A value with neither int nor float is skipped.
        for (v in store.values.values) {
            val n = v.intValue ?: v.floatValue?.toLong() ?: continue
            cur[v.id] = n
        }
        // The package menu wins; the model's edit display is the fallback, and if both fail the
        // result is null.
        val menu = DdTextLoader.loadMenu(p, lang, menuId, cur)
            ?: DdTextLoader.buildEditDisplay(model, menuId)
            ?: return null
        val ms = DdMenuSession.forMethod(model, p, lang, store, runtime, menu, false)
        // Edit actions chosen inside the menu run through this session's host.
        ms.setEditActionRunner { methodId, itemId -> host.runEditAction(methodId, itemId) }
        return ms
    }

    fun pendingWrites(): List<DdWriteBatch> = host.writeQueue.pending()
    fun markWritesSent(b: DdWriteBatch) { host.writeQueue.markSent(b) }

    fun commitWrites(): List<DdWriteResult> {
        val ws = DdWriteService(model, store, runtime)
        // Runs once before the loop, so every batch in this call uses the same prepared state.
        ws.prepareIndexedWrites()
        val results = ArrayList<DdWriteResult>()
        for (b in host.writeQueue.pending()) {
            // A nonzero result records status -4 and leaves the batch pending.
            if (ws.ensureInputs(b) != 0) {
                results.add(DdWriteResult(b, -4))
                continue
            }
            val r = ByteArray(3); val d = ByteArray(3); val rd = ByteArray(25); val cnt = IntArray(1)
            val st = ws.send(b, r, d, rd, cnt)
            // Only the first byte of r is reported alongside the send status.
            results.add(DdWriteResult(b, st, r[0].toInt() and 0xFF))
            // Only status 0 marks the batch sent. Any other status keeps it in the queue, so it is
            // returned again by pendingWrites.
            if (st == 0) { host.writeQueue.markSent(b); b.itemIds.forEach { ws.refreshUpdates(it.toInt()) } }
        }
        return results
    }

    fun requestAbort() { host.requestAbort() }
}
