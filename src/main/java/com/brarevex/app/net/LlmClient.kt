package com.brarevex.app.net

import com.brarevex.app.data.Capabilities
import com.brarevex.app.data.FileSupport
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore
import com.brarevex.app.data.WireFormat
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Sends a chat history to a provider in its wire format ([Provider.wire]) and returns the reply
 * with the model's thinking, when the format carries it.
 */
class LlmClient(private val keyStore: SecureKeyStore) {

    private val json = Json { ignoreUnknownKeys = true }

    private val http = HttpClient(OkHttp) {
        install(HttpTimeout) {
            // Models can think for a long time before answering.
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 10_000
        }
    }

    /**
     * Fails with [MissingKeyException] when no key is saved, [ApiException] on a non-2xx answer,
     * and with the transport error itself otherwise. The keyless Helper makes no call.
     */
    suspend fun complete(provider: Provider, model: String, history: List<ChatTurn>): Result<ChatReply> {
        if (provider.keyless) {
            return Result.failure(
                IllegalStateException("Helper is not available yet: connect a provider with /login <provider>."),
            )
        }
        val key = keyStore.getKey(provider) ?: return Result.failure(MissingKeyException)
        val support = Capabilities.supportFor(provider, model)
        return runCatching {
            val (url, body) = when (provider.wire) {
                WireFormat.OPENAI -> "${provider.baseUrl}/chat/completions" to openAiBody(model, history, support)
                WireFormat.ANTHROPIC -> "${provider.baseUrl}/messages" to anthropicBody(model, history, support)
                WireFormat.GEMINI ->
                    "${provider.baseUrl}/models/$model:generateContent" to geminiBody(model, history, support)
            }
            val resp = http.post(url) {
                contentType(ContentType.Application.Json)
                when (provider.wire) {
                    WireFormat.OPENAI -> header("Authorization", "Bearer $key")
                    WireFormat.ANTHROPIC -> {
                        header("x-api-key", key)
                        header("anthropic-version", "2023-06-01")
                    }
                    WireFormat.GEMINI -> header("x-goog-api-key", key)
                }
                setBody(body.toString())
            }
            val text = resp.bodyAsText()
            if (!resp.status.isSuccess()) throw ApiException(resp.status.value, text)
            val root = json.parseToJsonElement(text).jsonObject
            when (provider.wire) {
                WireFormat.OPENAI -> parseOpenAi(root)
                WireFormat.ANTHROPIC -> parseAnthropic(root)
                WireFormat.GEMINI -> parseGemini(root)
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    fun close() = http.close()

    // ── request bodies ───────────────────────────────────────────────────────

    /** The turn's text with its text attachments appended. */
    private fun turnText(t: ChatTurn): String =
        t.content + t.attachments.filter { it.isText }.joinToString("") { "\n\n--- ${it.name} ---\n${it.textContent}" }

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun openAiBody(model: String, history: List<ChatTurn>, support: FileSupport) = buildJsonObject {
        put("model", model)
        putJsonArray("messages") {
            history.forEach { t ->
                val images = t.attachments.filter { it.isImage && support.accepts(it) }
                addJsonObject {
                    put("role", if (t.role == Role.USER) "user" else "assistant")
                    if (images.isEmpty()) {
                        put("content", turnText(t))
                    } else {
                        putJsonArray("content") {
                            addJsonObject {
                                put("type", "text")
                                put("text", turnText(t))
                            }
                            images.forEach { a ->
                                addJsonObject {
                                    put("type", "image_url")
                                    putJsonObject("image_url") { put("url", "data:${a.mime};base64,${b64(a.bytes)}") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun anthropicBody(model: String, history: List<ChatTurn>, support: FileSupport) = buildJsonObject {
        put("model", model)
        put("max_tokens", 4096)
        putJsonArray("messages") {
            history.forEach { t ->
                val files = t.attachments.filter(support::accepts)
                addJsonObject {
                    put("role", if (t.role == Role.USER) "user" else "assistant")
                    if (files.isEmpty()) {
                        put("content", turnText(t))
                    } else {
                        putJsonArray("content") {
                            files.forEach { a ->
                                addJsonObject {
                                    put("type", if (a.isPdf) "document" else "image")
                                    putJsonObject("source") {
                                        put("type", "base64")
                                        put("media_type", a.mime)
                                        put("data", b64(a.bytes))
                                    }
                                }
                            }
                            // Empty text blocks are refused by the API.
                            if (turnText(t).isNotBlank()) {
                                addJsonObject {
                                    put("type", "text")
                                    put("text", turnText(t))
                                }
                            }
                        }
                    }
                }
            }
        }
        if (model.startsWith("claude-sonnet")) {
            putJsonObject("thinking") {
                put("type", "enabled")
                put("budget_tokens", 1024)
            }
        }
    }

    private fun geminiBody(model: String, history: List<ChatTurn>, support: FileSupport) = buildJsonObject {
        putJsonArray("contents") {
            history.forEach { t ->
                val files = t.attachments.filter(support::accepts)
                addJsonObject {
                    put("role", if (t.role == Role.USER) "user" else "model")
                    putJsonArray("parts") {
                        if (turnText(t).isNotEmpty() || files.isEmpty()) addJsonObject { put("text", turnText(t)) }
                        files.forEach { a ->
                            addJsonObject {
                                putJsonObject("inline_data") {
                                    put("mime_type", a.mime)
                                    put("data", b64(a.bytes))
                                }
                            }
                        }
                    }
                }
            }
        }
        if (model.contains("-pro")) {
            putJsonObject("generationConfig") {
                putJsonObject("thinkingConfig") { put("includeThoughts", true) }
            }
        }
    }

    // ── replies ──────────────────────────────────────────────────────────────

    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull

    private fun JsonElement?.arr(): List<JsonElement> = (this as? JsonArray).orEmpty()

    private fun reply(text: List<String>, thinking: List<String>) = ChatReply(
        text = text.joinToString(""),
        thinking = thinking.joinToString("\n").takeIf { it.isNotBlank() },
    )

    private fun parseOpenAi(root: JsonObject): ChatReply {
        val msg = (root["choices"].arr().firstOrNull() as? JsonObject)?.get("message") as? JsonObject
        return reply(listOfNotNull(msg?.get("content").str()), listOfNotNull(msg?.get("reasoning_content").str()))
    }

    private fun parseAnthropic(root: JsonObject): ChatReply {
        val blocks = root["content"].arr().filterIsInstance<JsonObject>()
        return reply(
            blocks.filter { it["type"].str() == "text" }.mapNotNull { it["text"].str() },
            blocks.filter { it["type"].str() == "thinking" }.mapNotNull { it["thinking"].str() },
        )
    }

    private fun parseGemini(root: JsonObject): ChatReply {
        val cand = root["candidates"].arr().firstOrNull() as? JsonObject
        val parts = ((cand?.get("content") as? JsonObject)?.get("parts")).arr().filterIsInstance<JsonObject>()
        val (thought, text) = parts.partition { (it["thought"] as? JsonPrimitive)?.booleanOrNull == true }
        return reply(text.mapNotNull { it["text"].str() }, thought.mapNotNull { it["text"].str() })
    }
}
