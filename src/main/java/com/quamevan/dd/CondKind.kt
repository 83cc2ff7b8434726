/*
 * Gives the three kinds that tag a CondVal or CondValue.Branches.
 */
package com.quamevan.dd

enum class CondKind { DIRECT, IF, SELECT }
