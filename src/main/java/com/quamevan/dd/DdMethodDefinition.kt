/*
 * Holds one method's id, name, optional source bytes and validity condition.
 */
package com.quamevan.dd

data class DdMethodDefinition(val id: Long, val name: String, val source: ByteArray?, val validity: CondVal? = null)
