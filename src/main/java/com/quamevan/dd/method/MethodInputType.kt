/*
 * Int constants for input types, from AUTO as 0 to STRING as 3.
 */
package com.quamevan.dd.method

object MethodInputType {
    const val AUTO = 0
    const val INTEGER = 1
    const val FLOAT = 2
    const val STRING = 3
}
