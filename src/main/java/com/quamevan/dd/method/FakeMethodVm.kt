package com.quamevan.dd.method

class FakeMethodVm(
    result: MethodResult = MethodResult(InterpreterStatus.OK),
) : MethodVm {
    @Volatile
    var result: MethodResult = result

    @Volatile
    var lastMethodId: Long = 0L
        private set

    @Volatile
    var lastSource: ByteArray? = null
        private set

    @Volatile
    var abortRequested: Boolean = false
        private set

    override fun execute(methodId: Long, source: ByteArray, host: MethodHost): MethodResult {
        lastMethodId = methodId
        lastSource = source
        // Once requestAbort runs, every later execute returns ABORTED, because nothing resets the
        // flag.
        return if (abortRequested) MethodResult(InterpreterStatus.ABORTED) else result
    }

    override fun requestAbort() {
        abortRequested = true
    }

    override fun close() {
    }
}
