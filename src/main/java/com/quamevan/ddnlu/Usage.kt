package com.quamevan.ddnlu

/** Token counts of one model call, as the chat API reports them; a count it leaves out is 0. */
data class Usage(
    val promptTokens: Int = 0,
    val completionTokens: Int = 0,
    val totalTokens: Int = 0,
    val cacheHitTokens: Int = 0,
    val cacheMissTokens: Int = 0
)
