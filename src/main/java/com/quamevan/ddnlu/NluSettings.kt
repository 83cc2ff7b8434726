package com.quamevan.ddnlu

/** Connection and sampling settings for the NLU model client. */
data class NluSettings(
    val apiKey: String,
    val baseUrl: String = "https://api.deepseek.com",
    val model: String = "deepseek-flash",
    val temperature: Double = 0.1,
    val maxTokens: Int = 2000,
    val timeoutSeconds: Long = 120,
    val maxRetries: Int = 3
)
