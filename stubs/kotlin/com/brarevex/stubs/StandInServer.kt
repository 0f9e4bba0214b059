// Stands in for every server the app calls: the account hub, the chat store, the feedback and stats
// endpoints, the four public-IP services and the providers' LLM APIs. One HTTPS server on
// 127.0.0.1:443, reached through stubs/hosts and the certificate stubs/mkcert.sh makes; it dispatches
// on the Host header and path and keeps its state in memory.
package com.brarevex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Robolectric loads this object once per sandbox class loader, so what must span the JVM (the
 * started flag and what the tests read) lives in system properties, as strings.
 */
object StandInServer {
    private const val STARTED = "stubs.server.started"
    private const val FEEDBACK = "stubs.feedback"
    private const val EVENTS = "stubs.events"
    private const val LLM = "stubs.llm.request"
    private const val LLM_URL = "stubs.llm.url"
    private const val FAIL = "stubs.llm.fail"
    private const val HUB_FAIL = "stubs.hub.fail"
    private val PASS = "changeit".toCharArray()
    private val LOGIN = Regex("^[A-Za-z0-9_\\-]{3,32}$")
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    /** Feedback bodies accepted by POST https://feedback.example/api/feedback, oldest first. */
    val feedback: List<JsonObject> get() = shared(FEEDBACK)

    /** Usage events posted to https://stats.example/api/track, oldest first. */
    val events: List<JsonObject> get() = shared(EVENTS)

    /** Body of the last request that reached an LLM API, and its URL. */
    val lastLlmRequest: JsonObject? get() = System.getProperty(LLM)?.let { Json.parseToJsonElement(it).jsonObject }
    val lastLlmUrl: String? get() = System.getProperty(LLM_URL)

    /** Makes the next LLM request (with a valid key) fail with [code] and an error body. */
    fun failNextLlm(code: Int) {
        System.setProperty(FAIL, code.toString())
    }

    /** Makes the next account-hub request fail with [code]; pending until a request takes it. */
    fun failNextHub(code: Int) {
        System.setProperty(HUB_FAIL, code.toString())
    }

    val hubFailPending: Boolean get() = System.getProperty(HUB_FAIL) != null

    private class User(val login: String, val email: String, val salt: String, val hash: String, val ts: Long)

    /** Users by lowercased login; sessions (token to lowercased login); keys and chats per user. */
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val keys = ConcurrentHashMap<String, ConcurrentHashMap<String, Pair<String, Long>>>()
    private val chats = ConcurrentHashMap<String, ConcurrentHashMap<String, JsonObject>>()
    private val random = SecureRandom()

    /** Starts the server once per JVM; the port is bound by the first sandbox that asks. */
    fun ensureStarted() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null) return
            val path = System.getProperty("stubs.keystore") ?: error("-Dstubs.keystore is not set")
            val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, PASS) } }
            // The first TLS provider serves: under Robolectric that is Conscrypt, and SunJSSE's engine
            // would fail there (its EC set-up asks Conscrypt for curves Conscrypt lacks).
            val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASS) }
            val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            server.createContext("/") { ex -> handle(ex) }
            server.start()
            System.setProperty(STARTED, "true")
        }
    }

    private class Reply(val code: Int, val text: String, val type: String = "application/json")

    private fun handle(ex: HttpExchange) {
        val r = try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val body = ex.requestBody.readBytes().decodeToString()
            route(ex, host, ex.requestMethod, ex.requestURI.rawPath, body)
        } catch (e: Exception) {
            err(500, e.toString())
        }
        val bytes = r.text.encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "${r.type}; charset=utf-8")
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(ex: HttpExchange, host: String, method: String, path: String, body: String): Reply {
        // The raw path is split first, so an encoded "/" or ":" stays inside its segment. A "+" in a
        // path is a plus sign, not a space.
        val seg = path.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        return when (host) {
            "account-hub.example" -> hub(ex, method, seg, body)
            "chat-sync.example" -> chatStore(ex, method, seg, body)
            "feedback.example" -> if (method == "POST" && seg == listOf("api", "feedback")) feedback(body) else notFound()
            "stats.example" -> if (method == "POST" && seg == listOf("api", "track")) track(body) else notFound()
            "ipwho.is", "ip-api.com", "ipapi.co", "api.ipify.org" -> ipInfo(ex, host, method, path)
            else -> if (method == "POST") llm(ex, host, path, body) else notFound()
        }
    }

    /* ---------- account hub ---------- */

    private fun hub(ex: HttpExchange, method: String, seg: List<String>, body: String): Reply {
        System.getProperty(HUB_FAIL)?.let { code ->
            System.clearProperty(HUB_FAIL)
            return err(code.toInt(), "stand-in failure $code")
        }
        val o = parse(body)
        when ("$method ${seg.joinToString("/")}") {
            "POST api/register" -> {
                val login = o.str("login").orEmpty()
                val email = o.str("email").orEmpty()
                val password = o.str("password").orEmpty()
                if (!login.matches(LOGIN) || !email.matches(EMAIL) || password.length < 8) return err(400, "invalid input")
                if (users.values.any { it.email.equals(email, ignoreCase = true) }) return err(409, "email taken")
                val salt = hex(ByteArray(16).also(random::nextBytes))
                val user = User(login, email, salt, hash(salt, password), now())
                if (users.putIfAbsent(login.lowercase(), user) != null) return err(409, "login taken")
                return session(user)
            }
            "POST api/login" -> {
                val user = find(o.str("login").orEmpty())
                    ?.takeIf { it.hash == hash(it.salt, o.str("password").orEmpty()) }
                    ?: return reply(401) { put("ok", false); put("error", "invalid credentials") }
                return session(user)
            }
            "POST api/forgot" ->
                return if (listOfNotNull(o.str("login"), o.str("email")).any { find(it) != null }) ok()
                else err(404, "no such account")
        }
        val (token, user) = auth(ex) ?: return err(401, "not signed in")
        val mine = keys.getOrPut(user.login.lowercase()) { ConcurrentHashMap() }
        return when {
            method == "GET" && seg == listOf("api", "me") ->
                reply(200) { put("login", user.login); put("email", user.email); put("ts", user.ts) }
            method == "POST" && seg == listOf("api", "logout") -> {
                tokens.remove(token)
                ok()
            }
            method == "GET" && seg == listOf("api", "keys") -> reply(200) {
                putJsonArray("items") {
                    mine.toSortedMap().forEach { (p, v) ->
                        addJsonObject { put("provider", p); put("last4", v.first.takeLast(4)); put("ts", v.second) }
                    }
                }
            }
            seg.size == 3 && seg[0] == "api" && seg[1] == "keys" && seg[2].isNotBlank() -> {
                val p = seg[2]
                val key = o.str("key")
                when (method) {
                    "GET" -> mine[p]?.let { reply(200) { put("provider", p); put("key", it.first) } } ?: err(404, "no such key")
                    "PUT" -> if (key.isNullOrBlank()) err(400, "key required") else ok().also { mine[p] = key to now() }
                    "DELETE" -> if (mine.remove(p) != null) ok() else err(404, "no such key")
                    else -> err(405, "method not allowed")
                }
            }
            else -> notFound()
        }
    }

    private fun session(user: User): Reply {
        val token = hex(ByteArray(24).also(random::nextBytes))
        tokens[token] = user.login.lowercase()
        return reply(200) {
            put("ok", true); put("token", token); put("user", user.login); put("email", user.email); put("ts", user.ts)
        }
    }

    /** A user by login or email, in any letter case. */
    private fun find(id: String): User? =
        users[id.lowercase()] ?: users.values.firstOrNull { it.email.equals(id, ignoreCase = true) }

    /** The bearer token and its user, or null when the token is missing or revoked. */
    private fun auth(ex: HttpExchange): Pair<String, User>? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return tokens[token]?.let { users[it] }?.let { token to it }
    }

    private fun hash(salt: String, password: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest((salt + password).encodeToByteArray()))

    /* ---------- chat store ---------- */

    private fun chatStore(ex: HttpExchange, method: String, seg: List<String>, body: String): Reply {
        val (_, user) = auth(ex) ?: return err(401, "not signed in")
        val mine = chats.getOrPut(user.login.lowercase()) { ConcurrentHashMap() }
        if (method == "GET" && seg == listOf("api", "chats")) return reply(200) {
            putJsonArray("items") {
                mine.values.sortedByDescending { it.long("updated_ts") }.forEach { c ->
                    addJsonObject {
                        for (k in listOf("id", "date", "provider", "model", "title")) put(k, c.str(k))
                        put("msg_count", (c["messages"] as? JsonArray)?.size ?: 0)
                        put("updated_ts", c.long("updated_ts"))
                    }
                }
            }
        }
        if (seg.size != 3 || seg[0] != "api" || seg[1] != "chats" || seg[2].isBlank()) return notFound()
        val id = seg[2]
        return when (method) {
            "GET" -> mine[id]?.let { c -> reply(200) { put("chat", c) } } ?: err(404, "no such chat")
            "DELETE" -> if (mine.remove(id) != null) ok() else err(404, "no such chat")
            "PUT" -> {
                val o = parse(body)
                val messages = o?.get("messages") as? JsonArray
                when {
                    o == null || messages == null -> err(400, "messages required")
                    o.str("id") != null && o.str("id") != id -> err(400, "id does not match the path")
                    listOf("date", "provider", "model").any { o.str(it).isNullOrBlank() } ->
                        err(400, "date, provider and model required")
                    else -> ok().also {
                        val created = o.long("created_ts").takeIf { it > 0 } ?: mine[id]?.long("created_ts") ?: now()
                        mine[id] = buildJsonObject {
                            put("id", id)
                            for (k in listOf("date", "provider", "model")) put(k, o.str(k))
                            put("title", o.str("title").orEmpty())
                            put("created_ts", created)
                            put("updated_ts", now())
                            put("messages", messages)
                        }
                    }
                }
            }
            else -> err(405, "method not allowed")
        }
    }

    /* ---------- feedback and stats ---------- */

    private fun feedback(body: String): Reply {
        val o = parse(body) ?: return err(400, "invalid json")
        if (listOf("name", "contact", "message", "lang", "page").any { o.str(it) == null }) return err(400, "missing fields")
        if (o.str("message")!!.trim().length < 10) return err(400, "message too short")
        append(FEEDBACK, o)
        return ok()
    }

    private fun track(body: String): Reply {
        val o = parse(body)
        if (o == null || o.str("event").isNullOrBlank()) return err(400, "event required")
        append(EVENTS, o)
        return Reply(204, "")
    }

    /* ---------- public-IP services ---------- */

    private fun ipInfo(ex: HttpExchange, host: String, method: String, path: String): Reply {
        val addr = ex.remoteAddress.address
        val ip = addr.hostAddress
        // The real services look up the caller's public address and its actual country; here the
        // ip is the socket peer's address, and every service reports the same fixed country word,
        // chosen only by whether that peer is a loopback address.
        val country = if (addr.isLoopbackAddress) "Loopback" else "Unknown"
        if (method != "GET") return err(405, "method not allowed")
        return when ("$host$path") {
            "ipwho.is/" -> reply(200) { put("ip", ip); put("success", true); put("country", country) }
            "ip-api.com/json/" -> reply(200) { put("query", ip); put("country", country); put("status", "success") }
            "ipapi.co/json/" -> reply(200) { put("ip", ip); put("country_name", country); put("country", "XX") }
            "api.ipify.org/" ->
                if (ex.requestURI.rawQuery.orEmpty().split('&').contains("format=json")) reply(200) { put("ip", ip) }
                else Reply(200, ip, "text/plain")
            else -> notFound()
        }
    }

    /* ---------- LLM APIs ---------- */

    private enum class Wire { OPENAI, ANTHROPIC, GEMINI }

    private fun llm(ex: HttpExchange, host: String, path: String, body: String): Reply {
        // The reply format is picked only from the path's ending, so any host that is not routed
        // elsewhere answers in whichever of the three formats the path asks for, while each real
        // provider serves only its own.
        val wire = when {
            path.endsWith("/chat/completions") -> Wire.OPENAI
            path.endsWith("/messages") -> Wire.ANTHROPIC
            path.endsWith(":generateContent") -> Wire.GEMINI
            else -> return notFound()
        }
        val o = parse(body) ?: return llmError(400, "invalid json")
        synchronized(System.getProperties()) {
            System.setProperty(LLM, o.toString())
            System.setProperty(LLM_URL, "https://$host$path")
        }
        val h = ex.requestHeaders
        val key = when (wire) {
            Wire.OPENAI -> h.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            Wire.ANTHROPIC -> h.getFirst("x-api-key")
            Wire.GEMINI -> h.getFirst("x-goog-api-key")
        }
        // Any key of at least 8 characters with no whitespace is accepted; the real APIs check the
        // key against the keys they have issued and reject unknown ones.
        if (key == null || key.length < 8 || key.any { it.isWhitespace() }) return llmError(401, "invalid api key")
        System.getProperty(FAIL)?.let { code ->
            System.clearProperty(FAIL)
            return llmError(code.toInt(), "stand-in failure $code")
        }
        if (wire == Wire.ANTHROPIC && h.getFirst("anthropic-version") == null) return llmError(400, "anthropic-version header required")
        val model = if (wire == Wire.GEMINI) {
            URLDecoder.decode(path.substringAfterLast("/models/").substringBefore(":generateContent"), "UTF-8")
        } else {
            o.str("model")
        }
        val turns = (o[if (wire == Wire.GEMINI) "contents" else "messages"] as? JsonArray)?.mapNotNull { it as? JsonObject }
        if (model.isNullOrBlank() || turns.isNullOrEmpty()) return llmError(400, "model and messages required")
        val last = turns.lastOrNull { it.str("role") == "user" } ?: return llmError(400, "no user message")
        val content = last[if (wire == Wire.GEMINI) "parts" else "content"]
        val parts = (content as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?: listOfNotNull(content.str()?.let { t -> buildJsonObject { put("text", t) } })
        val texts = parts.mapNotNull { p -> p.str("text")?.takeIf { p.str("type") in listOf(null, "text") } }
        val files = try {
            parts.mapNotNull(::attachment)
        } catch (_: IllegalArgumentException) {
            return llmError(400, "attachment data is not base64")
        }
        // No model runs here: the answer quotes back the text parts of the last user turn, adds a
        // size summary for each inline attachment, and is the same for every model name.
        val text = "[$model] you said: \"${texts.joinToString("\n")}\"" +
            if (files.isEmpty()) "" else " | attachments: " + files.joinToString(", ")
        // The reasoning text is this one fixed sentence counting the turns sent, not reasoning
        // produced by a model.
        val thinking = "thinking about ${turns.size} messages"
        return when (wire) {
            // Only these fields are returned; the real chat completion reply also carries an id, a
            // creation time and token usage, and this stub gives none of them.
            Wire.OPENAI -> reply(200) {
                put("object", "chat.completion")
                put("model", model)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant")
                            put("content", text)
                            val m = model.lowercase()
                            if ("reason" in m || "r1" in m) put("reasoning_content", thinking)
                        }
                        put("finish_reason", "stop")
                    }
                }
            }
            // Only these fields are returned; the real Messages reply also carries an id and token
            // usage, and this stub gives neither.
            Wire.ANTHROPIC -> reply(200) {
                put("type", "message")
                put("role", "assistant")
                put("model", model)
                putJsonArray("content") {
                    if (o.obj("thinking").str("type") == "enabled") {
                        // This thinking block has no signature field, unlike Anthropic's, whose
                        // thinking blocks carry one.
                        addJsonObject { put("type", "thinking"); put("thinking", thinking) }
                    }
                    addJsonObject { put("type", "text"); put("text", text) }
                }
                put("stop_reason", "end_turn")
            }
            // Only the candidate is returned; the real generateContent reply also reports token
            // usage metadata, which this stub leaves out.
            Wire.GEMINI -> reply(200) {
                putJsonArray("candidates") {
                    addJsonObject {
                        putJsonObject("content") {
                            put("role", "model")
                            putJsonArray("parts") {
                                val thoughts = o.obj("generationConfig").obj("thinkingConfig")?.get("includeThoughts")
                                if ((thoughts as? JsonPrimitive)?.booleanOrNull == true) {
                                    addJsonObject { put("text", thinking); put("thought", true) }
                                }
                                addJsonObject { put("text", text) }
                            }
                        }
                        put("finishReason", "STOP")
                    }
                }
            }
        }
    }

    /** "mime N B" for a part carrying inline data in any of the three formats, null for a plain part. */
    private fun attachment(p: JsonObject): String? {
        val url = p.obj("image_url").str("url")
        val src = p.obj("source") ?: p.obj("inline_data") ?: p.obj("inlineData")
        val (mime, data) = when {
            url != null -> url.substringAfter("data:").substringBefore(';') to url.substringAfter("base64,")
            src != null -> (src.str("media_type") ?: src.str("mime_type") ?: src.str("mimeType")) to src.str("data").orEmpty()
            else -> return null
        }
        return "$mime ${Base64.getDecoder().decode(data).size} B"
    }

    /**
     * Every provider's error here has only error.message; the real error bodies carry more than
     * this, such as Anthropic's error type and Gemini's status code.
     */
    private fun llmError(code: Int, message: String) = reply(code) { putJsonObject("error") { put("message", message) } }

    /* ---------- helpers ---------- */

    private fun reply(code: Int, build: JsonObjectBuilder.() -> Unit) = Reply(code, buildJsonObject(build).toString())
    private fun ok() = reply(200) { put("ok", true) }
    private fun err(code: Int, message: String) = reply(code) { put("error", message) }
    private fun notFound() = err(404, "not found")
    private fun now() = System.currentTimeMillis() / 1000
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun parse(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    private fun JsonObject?.obj(k: String): JsonObject? = this?.get(k) as? JsonObject
    private fun JsonObject?.str(k: String): String? = this?.get(k).str()
    private fun JsonObject.long(k: String): Long = (this[k] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
    private fun Any?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Appends one JSON line to a system property shared by every class loader of the JVM. */
    private fun append(name: String, o: JsonObject) {
        synchronized(System.getProperties()) {
            System.setProperty(name, System.getProperty(name)?.let { "$it\n$o" } ?: o.toString())
        }
    }

    private fun shared(name: String): List<JsonObject> =
        System.getProperty(name).orEmpty().lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }
}
