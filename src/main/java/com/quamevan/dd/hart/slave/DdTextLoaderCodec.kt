/*
 * A stateless singleton that meets the codec contract by forwarding each call, arguments and
 * result unchanged, to the matching DdTextLoader function.
 */
package com.quamevan.dd.hart.slave

import com.quamevan.dd.CommandTransaction
import com.quamevan.dd.DdModel
import com.quamevan.dd.DdTextLoader
import com.quamevan.dd.DecodedVariable

/** Codec that delegates decoding and encoding to [DdTextLoader]. */
object DdTextLoaderCodec : DdWireCodec {
    /**
     * The caller's map is passed through as-is, so whatever the loader writes into it ends up in
     * the caller's map.
     */
    override fun decodeRequest(
        model: DdModel,
        transaction: CommandTransaction,
        data: ByteArray,
        into: MutableMap<Int, DecodedVariable>,
    ): Int = DdTextLoader.decodeRequest(model, transaction, data, into)

    override fun encodeReply(
        model: DdModel,
        transaction: CommandTransaction,
        values: Map<Int, DecodedVariable>,
    ): ByteArray = DdTextLoader.encodeReply(model, transaction, values)
}
