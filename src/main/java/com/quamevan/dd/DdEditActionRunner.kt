package com.quamevan.dd

/**
 * Hook that runs an edit action for a method id and item id.
 *
 * Returns whether the action was handled.
 */
fun interface DdEditActionRunner {
    fun run(methodId: Long, itemId: Int): Boolean

    companion object {
        /**
         * Fallback runner that handles nothing; every call returns false.
         */
        @JvmField
        val NONE = DdEditActionRunner { _, _ -> false }
    }
}
