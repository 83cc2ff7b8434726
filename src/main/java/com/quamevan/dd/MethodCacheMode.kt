/*
 * Enumerates the two method cache modes, SHARED and SANDBOX.
 */
package com.quamevan.dd

enum class MethodCacheMode { SHARED, SANDBOX }
