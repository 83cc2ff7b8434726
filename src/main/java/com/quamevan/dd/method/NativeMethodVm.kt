package com.quamevan.dd.method

/** Native implementation of [MethodVm] backed by [NativeBridge]. */
class NativeMethodVm : MethodVm {
    private val lock = Any()
    private val abortLock = Any()
    @Volatile private var handle: Long = NativeBridge.nativeCreate()
    private val abiVersion = NativeBridge.nativeAbiVersion()

    @Volatile private var actionItemId: Long = 0L

    fun abiVersion(): Int = abiVersion

    /** Sets the action item passed to the native VM before execution (0 = none). */
    fun setActionItemId(itemId: Long) {
        // Non-positive ids are stored as 0.
        actionItemId = if (itemId > 0) itemId else 0L
    }

    override fun execute(methodId: Long, source: ByteArray, host: MethodHost): MethodResult {
        val h = handle
        if (h == 0L) return MethodResult(InterpreterStatus.INVALID)
        val nativeHost = NativeMethodHostAdapter(host)
        val status = synchronized(lock) {
            // Checked again under the lock because close may have zeroed the handle after the
            // first read.
            if (handle == 0L) return MethodResult(InterpreterStatus.INVALID)
            // Set inside the lock, so each run uses the action item current when it starts.
            NativeBridge.nativeSetActionItem(h, actionItemId)
            NativeBridge.nativeExecute(h, methodId, source, nativeHost)
        }
        return MethodResult(InterpreterStatus.fromCode(status))
    }

    /**
     * Not synchronized on the execution lock, so an abort can reach the VM while execute holds the lock.
     */
    override fun requestAbort() {
        synchronized(abortLock) {
            val h = handle
            if (h != 0L) NativeBridge.nativeAbort(h)
        }
    }

    override fun close() {
        synchronized(lock) {
            val h = handle
            if (h != 0L) {
                // Zeroed before destroy, so later readers never use the destroyed handle.
                synchronized(abortLock) {
                    handle = 0L
                }
                NativeBridge.nativeDestroy(h)
            }
        }
    }
}
