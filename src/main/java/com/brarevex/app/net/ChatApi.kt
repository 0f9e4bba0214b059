package com.brarevex.app.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Cloud chat history API client.
 *  Backend routes:
 *    GET    /api/chats              -> { items: [ {id,date,provider,model,title,msg_count,updated_ts} ] }
 *    GET    /api/chats/{id}         -> { chat: { id,date,provider,model,title,created_ts,updated_ts,messages:[{role,content,ts,thinking?}] } } | 404
 *    PUT    /api/chats/{id}
 *    DELETE /api/chats/{id}
 *
 *  Field names must match the backend exactly. */
object ChatApi {
    /**
     * One entry of the list response; a missing or non-numeric msg_count or updated_ts becomes 0,
     * and a missing text field becomes "".
     */
    data class ChatSummary(
        val id: String,
        val date: String,
        val provider: String,
        val model: String,
        val title: String,
        val msgCount: Int,
        val updatedTs: Long,
    )

    /**
     * A missing or JSON-null thinking stays null, and put leaves a null or blank thinking out of
     * the payload.
     */
    data class ChatMessage(
        val role: String,
        val content: String,
        val ts: Long,
        val thinking: String? = null,
    )

    /**
     * The full chat as returned by get. updatedTs is read from the backend, but put never sends
     * it.
     */
    data class ChatRecord(
        val id: String,
        val date: String,
        val provider: String,
        val model: String,
        val title: String,
        val createdTs: Long,
        val updatedTs: Long,
        val messages: List<ChatMessage>,
    )

    private const val BASE = "https://chat-sync.example"
    /**
     * The JSON tree is read by hand below, so only the keys each method looks up matter. Lenient
     * parsing also lets parseToJsonElement accept loosely formatted bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * The client is built on the first request and then shared by every call in this object.
     */
    private val http: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(HttpTimeout) {
                // The request timeout covers the whole exchange and the connect timeout covers
                // only the connection. Either one throws, and each method's runCatching turns that
                // into its failure value.
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 8_000
            }
        }
    }

    /** Build the canonical chat id from date + lowercased provider + model. */
    fun buildChatId(date: String, providerId: String, model: String): String =
        "$date:${providerId.lowercase()}:$model"

    /**
     * Returns an empty list on a non-2xx status, an unparsable body or any exception, so an empty
     * result may also mean a failure.
     */
    suspend fun list(token: String): List<ChatSummary> = runCatching {
        val resp = http.get("$BASE/api/chats") {
            headers { append("Authorization", "Bearer $token") }
        }
        // runCatching is inline, so this return exits list itself rather than just the lambda.
        if (!resp.status.isSuccess()) return emptyList()
        val obj = json.parseToJsonElement(resp.bodyAsText()).jsonObject
        // A missing or non-array "items" is treated as having no chats.
        val items = obj["items"] as? JsonArray ?: JsonArray(emptyList())
        items.mapNotNull {
            // An element that is not an object throws here, which makes the whole call return an
            // empty list.
            val o = it.jsonObject
            ChatSummary(
                id        = o["id"]?.jsonPrimitive?.contentOrNull ?: "",
                date      = o["date"]?.jsonPrimitive?.contentOrNull ?: "",
                provider  = o["provider"]?.jsonPrimitive?.contentOrNull ?: "",
                model     = o["model"]?.jsonPrimitive?.contentOrNull ?: "",
                title     = o["title"]?.jsonPrimitive?.contentOrNull ?: "",
                msgCount  = o["msg_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                updatedTs = o["updated_ts"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            ).takeIf { summary -> summary.id.isNotBlank() }
        }
    }.getOrDefault(emptyList())

    /**
     * Returns null on 404, on any other non-2xx status, when "chat" is missing or not an object,
     * or on any exception.
     */
    suspend fun get(token: String, chatId: String): ChatRecord? = runCatching {
        val resp = http.get("$BASE/api/chats/${chatId.urlEncode()}") {
            headers { append("Authorization", "Bearer $token") }
        }
        if (resp.status == HttpStatusCode.NotFound) return null
        if (!resp.status.isSuccess()) return null
        // The body must be an object holding a "chat" object; the return exits get directly.
        val obj = json.parseToJsonElement(resp.bodyAsText()).jsonObject["chat"] as? JsonObject ?: return null
        ChatRecord(
            id        = obj["id"]?.jsonPrimitive?.contentOrNull ?: "",
            date      = obj["date"]?.jsonPrimitive?.contentOrNull ?: "",
            provider  = obj["provider"]?.jsonPrimitive?.contentOrNull ?: "",
            model     = obj["model"]?.jsonPrimitive?.contentOrNull ?: "",
            title     = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
            createdTs = obj["created_ts"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            updatedTs = obj["updated_ts"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            messages  = (obj["messages"] as? JsonArray ?: JsonArray(emptyList())).map {
                // Messages keep the array order of the response. A non-object message throws, so
                // get returns null.
                val m = it.jsonObject
                // A missing or empty role defaults to "user".
                ChatMessage(
                    role     = (m["role"]?.jsonPrimitive?.contentOrNull ?: "").ifEmpty { "user" },
                    content  = m["content"]?.jsonPrimitive?.contentOrNull ?: "",
                    ts       = m["ts"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
                    thinking = m["thinking"]?.jsonPrimitive?.contentOrNull,
                )
            },
        )
    }.getOrNull()

    /**
     * Sends the record as a JSON string and returns true only on a 2xx status; any exception gives
     * false.
     */
    suspend fun put(token: String, record: ChatRecord): Boolean = runCatching {
        val payload = buildJsonObject {
            put("id", record.id)
            put("date", record.date)
            put("provider", record.provider)
            put("model", record.model)
            put("title", record.title)
            put("created_ts", record.createdTs)
            putJsonArray("messages") {
                record.messages.forEach { m ->
                    add(buildJsonObject {
                        put("role", m.role)
                        put("content", m.content)
                        put("ts", m.ts)
                        // A blank thinking is omitted, so a message saved with "" comes back from
                        // get with null.
                        if (!m.thinking.isNullOrBlank()) put("thinking", m.thinking)
                    })
                }
            }
        }
        // The id is path-encoded, so an id from buildChatId such as "d:x:m" is sent as
        // "d%3Ax%3Am".
        val resp = http.put("$BASE/api/chats/${record.id.urlEncode()}") {
            contentType(ContentType.Application.Json)
            headers { append("Authorization", "Bearer $token") }
            // The body is sent as a ready-made string because the only plugin installed is
            // HttpTimeout.
            setBody(payload.toString())
        }
        resp.status.isSuccess()
    }.getOrDefault(false)

    /**
     * Returns true only on a 2xx status. A non-2xx status or an exception such as a timeout gives
     * false.
     */
    suspend fun delete(token: String, chatId: String): Boolean = runCatching {
        val resp = http.delete("$BASE/api/chats/${chatId.urlEncode()}") {
            headers { append("Authorization", "Bearer $token") }
        }
        resp.status.isSuccess()
    }.getOrDefault(false)

    /**
     * Form encoding made fit for a path: ":" becomes "%3A" and a space "%20" (not "+", which a path
     * reads as a plus sign), so the id "d:x:m" is sent as "d%3Ax%3Am".
     */
    private fun String.urlEncode(): String =
        URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
