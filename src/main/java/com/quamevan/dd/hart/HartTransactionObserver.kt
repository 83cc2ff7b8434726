package com.quamevan.dd.hart

/**
 * Receives the outcome of each HART transaction.
 */
interface HartTransactionObserver {
    /**
     * This is called once per transaction with its success flag and a reason text.
     */
    fun onTransactionResult(ok: Boolean, reason: String)
}
