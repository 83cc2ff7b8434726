/*
 * Formats a description with command and status, or returns empty when there is no description.
 */
package com.quamevan.dd

object DdResponseText {

    @JvmStatic
    fun withContext(description: String?, command: Long, code: Int): String =
        if (!description.isNullOrEmpty()) "$description (cmd=$command, status=$code)"
        else ""
}
