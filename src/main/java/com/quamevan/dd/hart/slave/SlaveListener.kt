/*
 * Callback that receives the record of each simulated transaction.
 */
package com.quamevan.dd.hart.slave

/** 仿真事务回调。 */
fun interface SlaveListener {
    fun onTransaction(record: SlaveTransactionRecord)
}
