/*
 * Sends one system and user prompt pair to a chat-completions endpoint and returns the model's
 * JSON text with token usage, latency and finish reason. interpret loops over attempts: it builds
 * each body with buildBody, posts it through the shared OkHttp client, and passes a successful
 * response to parseResponse, which relies on parseUsage and cleanJson. Retryable outcomes are
 * signalled by the private RetryableException and are followed by a backoff sleep. The
 * sendThinking flag carries across attempts, so once a 400 rejects the thinking field, every later
 * attempt omits it; final failures surface as NluApiException.
 */
package com.quamevan.ddnlu

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DeepSeek Chat Completions 接口调用器（OkHttp，强制 response_format: json_object，不启用思考模式）。
 */
class DeepSeekClient(private val settings: NluSettings) {

    /**
     * The read timeout comes from settings and bounds how long one attempt waits for response
     * data, while the connect and write limits are fixed.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(settings.timeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * 调用 DeepSeek 解析 [user]，返回模型输出的 JSON 文本。
     * 限流/服务端错误/空内容及部分 IO 错误自动重试（指数退避）；连接失败与其余状态码直接失败。
     *
     * [userId] 非空时写入请求体 user_id。
     */
    fun interpret(system: String, user: String, userId: String = ""): RawCall {
        // 先在请求体中带 thinking: disabled；若接口因该字段返回 400，则改为不带 thinking 重试。
        var sendThinking = true
        // Keeps the most recent failure so the final exception can report its message and, for
        // retryable cases, its status code.
        var lastError: Exception? = null

        // Runs maxRetries + 1 attempts in total, so with maxRetries 0 there is a single attempt
        // and no sleep.
        for (attempt in 0..settings.maxRetries) {
            // Taken before the body is built, so the reported latency covers building, sending,
            // downloading and parsing.
            val started = System.nanoTime()
            try {
                val bodyJson = buildBody(system, user, sendThinking, userId)
                val request = Request.Builder()
                    .url(settings.baseUrl.trimEnd('/') + "/chat/completions")
                    .header("Authorization", "Bearer ${settings.apiKey}")
                    .header("Content-Type", "application/json")
                    .post(bodyJson.toRequestBody(mediaType))
                    .build()

                http.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // Only the first such 400 becomes a retry, because sendThinking is false
                        // afterwards and any later 400 falls through to the non-retryable path.
                        if (resp.code == 400 && sendThinking && text.contains("thinking", ignoreCase = true)) {
                            // 接口不接受 thinking 字段：去掉后重试
                            sendThinking = false
                            // This rejection still uses up one attempt and is followed by the
                            // backoff sleep.
                            throw RetryableException("接口不接受 thinking 字段，改为默认模式重试", resp.code)
                        }
                        val msg = "DeepSeek HTTP ${resp.code}: ${text.take(800)}"
                        // 429 / 5xx 重试，其余状态码直接失败
                        if (resp.code == 429 || resp.code in 500..599) {
                            throw RetryableException(msg, resp.code)
                        }
                        // The loop does not catch this exception, so it leaves interpret at once
                        // without retrying; a malformed JSON body from parseResponse exits the
                        // same way.
                        throw NluApiException(msg, resp.code)
                    }
                    val parsed = parseResponse(text, started)
                    if (parsed.content.isBlank()) {
                        // Code 0 marks a retry that is not an HTTP error; if it is the last
                        // failure, the final exception also carries 0.
                        throw RetryableException("模型返回空内容（finish=${parsed.finishReason}）", 0)
                    }
                    return parsed
                }
            } catch (e: RetryableException) {
                lastError = e
            } catch (e: IOException) {
                lastError = e
                // 连接阶段的失败（含连接超时）不再重试，其余 IO 错误重试
                val connectFailure = e is UnknownHostException || e is ConnectException ||
                    e is NoRouteToHostException ||
                    (e is SocketTimeoutException && e.message?.contains("connect", ignoreCase = true) == true)
                // Breaking skips the backoff, and because lastError is then an IOException, the
                // final exception code is 0.
                if (connectFailure) break
            }
            // 指数退避，上限 8 秒
            if (attempt < settings.maxRetries) {
                // The delay doubles from 800 ms: attempts 0 to 3 sleep 800, 1600, 3200 and 6400
                // ms, and from attempt 4 the 12800 ms value is capped at 8000.
                Thread.sleep(minOf(8_000L, 800L * (1L shl attempt)))
            }
        }
        throw NluApiException("DeepSeek 请求失败：${lastError?.message ?: "未知错误"}",
            (lastError as? RetryableException)?.code ?: 0, lastError)
    }

    /** 构造请求体 JSON；userId 为空时不发 user_id。 */
    internal fun buildBody(system: String, user: String, includeThinking: Boolean, userId: String = ""): String {
        val messages = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("role", "system")
                addProperty("content", system)
            })
            add(JsonObject().apply {
                addProperty("role", "user")
                addProperty("content", user)
            })
        }
        val body = JsonObject().apply {
            addProperty("model", settings.model)
            add("messages", messages)
            add("response_format", JsonObject().apply { addProperty("type", "json_object") })
            addProperty("temperature", settings.temperature)
            addProperty("max_tokens", settings.maxTokens)
            addProperty("stream", false)
            if (userId.isNotEmpty()) addProperty("user_id", userId)
            // includeThinking 时显式关闭思考模式
            if (includeThinking) add("thinking", JsonObject().apply { addProperty("type", "disabled") })
        }
        return body.toString()
    }

    private fun parseResponse(text: String, startedNanos: Long): RawCall {
        val root = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            throw NluApiException("DeepSeek 返回不是合法 JSON：${text.take(500)}", cause = e)
        }

        // A missing choices array, message or content yields an empty string, which interpret then
        // treats as retryable empty content.
        val choice = root.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject
        val message = choice?.getAsJsonObject("message")
        val content = message?.get("content")?.asStringOrEmpty() ?: ""
        val finishReason = choice?.get("finish_reason")?.asStringOrEmpty() ?: ""
        val usageObj = root.getAsJsonObject("usage")

        return RawCall(
            content = cleanJson(content),
            usage = parseUsage(usageObj),
            latencyMs = (System.nanoTime() - startedNanos) / 1_000_000,
            finishReason = finishReason
        )
    }

    private fun parseUsage(usage: JsonObject?): Usage {
        if (usage == null) return Usage()
        // Absent, JSON null or non-numeric counts become 0, so a partial usage object still
        // parses.
        fun n(key: String): Int = usage.get(key)?.let {
            if (it.isJsonNull) 0 else runCatching { it.asInt }.getOrDefault(0)
        } ?: 0
        return Usage(
            promptTokens = n("prompt_tokens"),
            completionTokens = n("completion_tokens"),
            totalTokens = n("total_tokens"),
            cacheHitTokens = n("prompt_cache_hit_tokens"),
            cacheMissTokens = n("prompt_cache_miss_tokens")
        )
    }

    /** JsonElement 取字符串，JSON null 或无法取字符串时返回空串。 */
    private fun JsonElement.asStringOrEmpty(): String =
        if (isJsonNull) "" else runCatching { asString }.getOrDefault("")

    /** 剥离内容外层的 ``` 围栏。 */
    private fun cleanJson(text: String): String {
        var t = text.trim()
        // For "```json\n{...}\n```", dropping the first line removes the fence and its language
        // tag, cutting at the last fence removes the closer, and trimming leaves {...}.
        if (t.startsWith("```")) {
            t = t.substringAfter('\n')
            val end = t.lastIndexOf("```")
            if (end >= 0) t = t.substring(0, end)
            t = t.trim()
        }
        return t
    }

    /** 可重试异常（限流 / 5xx / 空内容 / thinking 字段被拒）。 */
    private class RetryableException(message: String, val code: Int) : Exception(message)
}
