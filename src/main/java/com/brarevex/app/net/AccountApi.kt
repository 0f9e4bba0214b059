package com.brarevex.app.net

import com.brarevex.app.data.Provider
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hub account client.
 *
 * - Register, login, forgot-password and session check against the hub.
 * - Authenticated calls send the session token as a bearer header.
 * - `/api/keys` returns metadata only; a key's value is fetched from
 *   `/api/keys/{provider}`.
 *
 * Failures surface as [Result] failures carrying the server's
 * `{ "error": "…" }` text when present, otherwise the HTTP code.
 */
object AccountApi {

    /** Hub origin. */
    const val BASE: String = "https://account-hub.example"

    /* ---------- models ---------- */

    data class Session(
        val token: String,
        val user: String,
        val email: String,
        val ts: Long,
    )

    /** One row from `/api/keys`. The key value is not included. */
    data class KeyEntry(
        val provider: String,
        val last4: String,
        val ts: Long,
    )

    /* ---------- transport ---------- */

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The client is created on first use, not when the object loads.
     */
    private val http: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(HttpTimeout) {
                // The whole request is capped at 20 s and connecting at 8 s. A timeout throws, and
                // `runCatching` turns it into a failure.
                requestTimeoutMillis = 20_000
                connectTimeoutMillis = 8_000
            }
        }
    }

    /* ---------- public API ---------- */

    /** Register a fresh account. */
    suspend fun register(login: String, email: String, password: String): Result<Session> = runCatching {
        // Building the body through JsonPrimitive escapes quotes and backslashes in user input.
        val body = buildJsonObject {
            put("login", JsonPrimitive(login))
            put("email", JsonPrimitive(email))
            put("password", JsonPrimitive(password))
        }.toString()
        val resp = http.post("$BASE/api/register") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        parseSession(resp.bodyAsText(), resp.status)
    }

    /** Username OR email + password → session. */
    suspend fun login(loginOrEmail: String, password: String): Result<Session> = runCatching {
        val body = buildJsonObject {
            put("login", JsonPrimitive(loginOrEmail))
            put("password", JsonPrimitive(password))
        }.toString()
        val resp = http.post("$BASE/api/login") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        parseSession(resp.bodyAsText(), resp.status)
    }

    /** Forgot-password. The identifier is sent as both `email` and `login`. */
    suspend fun forgotPassword(identifier: String, lang: String): Result<Unit> = runCatching {
        // The same identifier fills both fields, so the hub can match it as an email or a
        // username.
        val body = buildJsonObject {
            put("email", JsonPrimitive(identifier))
            put("login", JsonPrimitive(identifier))
            put("lang", JsonPrimitive(lang))
        }.toString()
        val resp = http.post("$BASE/api/forgot") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!resp.status.isSuccess()) {
            throw IllegalStateException(decodeError(resp.bodyAsText()) ?: "HTTP ${resp.status.value}")
        }
    }

    /** Invalidate the session server-side. */
    suspend fun logout(token: String): Boolean = runCatching {
        val resp = http.post("$BASE/api/logout") {
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
        }
        resp.status.isSuccess()
    }.getOrDefault(false)

    /** Verify a stored bearer; returns the current session. */
    suspend fun me(token: String): Result<Session> = runCatching {
        val resp = http.get("$BASE/api/me") {
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
        }
        if (!resp.status.isSuccess()) {
            // A 5xx is the hub failing, not a verdict on the token, so it fails like the network.
            if (resp.status.value >= 500) throw IOException("HTTP ${resp.status.value}")
            throw IllegalStateException(decodeError(resp.bodyAsText()) ?: "auth")
        }
        // /api/me names the user field `login`.
        val obj = json.parseToJsonElement(resp.bodyAsText()).jsonObject
        // The token comes from the caller, not the body. A missing `login` or `email` becomes an
        // empty string.
        Session(
            token = token,
            user = obj["login"]?.jsonPrimitive?.content.orEmpty(),
            email = obj["email"]?.jsonPrimitive?.content.orEmpty(),
            ts = obj["ts"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
        )
    }

    /** List which providers have a key stored on the hub. */
    suspend fun listKeys(token: String): Result<List<KeyEntry>> = runCatching {
        val resp = http.get("$BASE/api/keys") {
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
        }
        if (!resp.status.isSuccess()) {
            throw IllegalStateException(decodeError(resp.bodyAsText()) ?: "list failed")
        }
        // A missing or non-array `items` gives an empty list. An element that is not an object
        // throws, which fails the whole Result.
        val arr = json.parseToJsonElement(resp.bodyAsText()).jsonObject["items"] as? JsonArray ?: JsonArray(emptyList())
        // Rows with a blank provider are dropped. A missing or non-numeric `ts` becomes 0.
        arr.map {
            val o = it.jsonObject
            KeyEntry(
                provider = o["provider"]?.jsonPrimitive?.content.orEmpty(),
                last4 = o["last4"]?.jsonPrimitive?.content.orEmpty(),
                ts = o["ts"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            )
        }.filter { it.provider.isNotBlank() }
    }

    /**
     * Fetch a key's value from the hub; null when missing or on error.
     * The provider code is the hub's SERVER id (see [toServerId]).
     */
    suspend fun revealKey(token: String, serverProvider: String): String? = runCatching {
        // The provider is placed in the path as given, so pass a `toServerId` result.
        val resp = http.get("$BASE/api/keys/$serverProvider") {
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
        }
        // 404, every other non-2xx status and any thrown error give null. Callers cannot tell a
        // missing key from a failed request.
        if (resp.status == HttpStatusCode.NotFound) return@runCatching null
        if (!resp.status.isSuccess()) return@runCatching null
        json.parseToJsonElement(resp.bodyAsText()).jsonObject["key"]?.jsonPrimitive?.content
    }.getOrNull()

    /** Upload a key for a provider. */
    suspend fun putKey(token: String, serverProvider: String, key: String): Boolean = runCatching {
        val body = buildJsonObject { put("key", JsonPrimitive(key)) }.toString()
        val resp = http.put("$BASE/api/keys/$serverProvider") {
            contentType(ContentType.Application.Json)
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
            setBody(body)
        }
        // Any 2xx status counts as stored. The response body is not read.
        resp.status.isSuccess()
    }.getOrDefault(false)

    /** Server-side delete. */
    suspend fun deleteKey(token: String, serverProvider: String): Boolean = runCatching {
        val resp = http.delete("$BASE/api/keys/$serverProvider") {
            headers { append(HttpHeaders.Authorization, "Bearer $token") }
        }
        resp.status.isSuccess()
    }.getOrDefault(false)

    /* ---------- helpers ---------- */

    private fun parseSession(body: String, status: HttpStatusCode): Session {
        if (!status.isSuccess()) {
            throw IllegalStateException(decodeError(body) ?: "HTTP ${status.value}")
        }
        val o = json.parseToJsonElement(body).jsonObject
        // Any 2xx reply still needs `ok` to read as "true". That holds for a JSON boolean or the
        // string "true". A missing `ok` throws with the body's `error`, or "auth".
        val ok = o["ok"]?.jsonPrimitive?.content == "true"
        if (!ok) {
            throw IllegalStateException(o["error"]?.jsonPrimitive?.content ?: "auth")
        }
        val s = Session(
            token = o["token"]?.jsonPrimitive?.content.orEmpty(),
            user = o["user"]?.jsonPrimitive?.content.orEmpty(),
            email = o["email"]?.jsonPrimitive?.content.orEmpty(),
            ts = o["ts"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
        )
        // A reply with `ok` true but a blank or missing token is still a failure, so callers never
        // get a Session without a token.
        if (s.token.isBlank()) throw IllegalStateException("no token")
        return s
    }

    /**
     * This gives null when the body is not JSON, is not an object or has no `error`. Callers then
     * fall back to their own text, such as "HTTP 503".
     */
    private fun decodeError(body: String): String? = runCatching {
        json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.content
    }.getOrNull()

    /**
     * Map our app provider id → hub server id (lowercase).
     * Helper has no hub id and maps to null.
     */
    fun toServerId(p: Provider): String? = when (p) {
        // HELPER maps to null, so `fromServerId` never returns HELPER.
        Provider.HELPER -> null
        Provider.GEMINI -> "gemini"
        else -> p.name.lowercase()
    }

    /** Reverse — `gemini` → Provider.GEMINI, etc. */
    fun fromServerId(serverId: String): Provider? {
        // Input is lowercased before matching, so "Gemini" and "GEMINI" both resolve to
        // Provider.GEMINI.
        val s = serverId.lowercase()
        // If two providers produce the same id, the first in declaration order wins. An unknown id
        // gives null.
        return Provider.entries.firstOrNull { toServerId(it) == s }
    }
}
