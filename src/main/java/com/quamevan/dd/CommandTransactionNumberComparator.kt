/*
 * Orders CommandTransaction values ascending by number; equal numbers compare as zero.
 */
package com.quamevan.dd

internal class CommandTransactionNumberComparator : kotlin.Comparator<CommandTransaction> {
    override fun compare(a: CommandTransaction, b: CommandTransaction): Int =
        a.number.compareTo(b.number)
}
