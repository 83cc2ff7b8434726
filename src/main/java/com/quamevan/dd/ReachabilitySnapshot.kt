package com.quamevan.dd

/**
 * Reachability snapshot: paths per variable id and per method id.
 */
data class ReachabilitySnapshot(
    val variables: Map<Int, List<ReachablePath>>,
    val methods: Map<Int, List<ReachablePath>>
) {
    /**
     * An id with no entry yields an empty list rather than null.
     */
    fun variablePaths(variableId: Int): List<ReachablePath> = variables[variableId] ?: emptyList()
    fun methodPaths(methodId: Int): List<ReachablePath> = methods[methodId] ?: emptyList()
}
