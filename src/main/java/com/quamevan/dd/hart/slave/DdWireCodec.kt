/*
 * Defines the two-way conversion between command bytes and Int-keyed variable maps, both
 * directions read against a model and a transaction.
 */
package com.quamevan.dd.hart.slave

import com.quamevan.dd.CommandTransaction
import com.quamevan.dd.DdModel
import com.quamevan.dd.DecodedVariable

/** Pluggable wire codec between raw command bytes and [DecodedVariable] maps. */
interface DdWireCodec {
    /**
     * Results go into the caller-owned into map rather than a returned one.
     */
    fun decodeRequest(
        model: DdModel,
        transaction: CommandTransaction,
        data: ByteArray,
        into: MutableMap<Int, DecodedVariable>,
    ): Int

    fun encodeReply(
        model: DdModel,
        transaction: CommandTransaction,
        values: Map<Int, DecodedVariable>,
    ): ByteArray
}
