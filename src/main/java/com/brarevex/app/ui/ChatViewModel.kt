package com.brarevex.app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brarevex.app.BrareVexApp
import com.brarevex.app.R
import com.brarevex.app.data.AccountStore
import com.brarevex.app.data.Attachment
import com.brarevex.app.data.Capabilities
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore
import com.brarevex.app.net.ApiException
import com.brarevex.app.net.ChatReply
import com.brarevex.app.net.ChatSync
import com.brarevex.app.net.ChatTurn
import com.brarevex.app.net.LlmClient
import com.brarevex.app.net.MissingKeyException
import com.brarevex.app.net.Role
import com.brarevex.app.net.Stats
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * ChatViewModel. One ChatSlot per (Provider, model).
 * Sending always goes to the selected slot only — no fan-out.
 */
class ChatViewModel(
    app: Application,
    private val keyStore: SecureKeyStore,
) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    private val client = LlmClient(keyStore)
    private val logDir = File(app.filesDir, "chats").apply { mkdirs() }
    private val logStamp = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * Locale.US keeps ASCII digits in the file names and timestamps.
     */
    private val logDay = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    // Dedicated HTTP client for IP lookups (short-lived calls, no auth).
    private val ipHttp = HttpClient(OkHttp) {
        install(HttpTimeout) {
            // Each endpoint gets at most 6 s. With four endpoints failing one after another, a
            // fetch can take about 24 s, and no other fetch starts meanwhile.
            requestTimeoutMillis = 6_000
            connectTimeoutMillis = 4_000
        }
    }

    // Network change detection — set by ConnectivityManager callback, consumed once by the IP refresh loop.
    private val netChanged = AtomicBoolean(false)
    @Volatile private var lastIpAtMs: Long = 0L
    @Volatile private var ipFetchInFlight = false
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE)
        as ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { netChanged.set(true) }
        override fun onLost(network: Network) { netChanged.set(true) }
        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) { netChanged.set(true) }
    }

    init {
        rebuildChats()
        startIpAutoRefresh()
    }

    override fun onCleared() {
        super.onCleared()
        // Each close is guarded separately, so one failure doesn't skip the rest. Unregistering a
        // callback that never registered throws, and that is ignored here.
        try { cm.unregisterNetworkCallback(networkCallback) } catch (_: Throwable) {}
        try { ipHttp.close() } catch (_: Throwable) {}
        try { client.close() } catch (_: Throwable) {}
    }

    /**
     * Self-sustaining IP refresh loop running in the ViewModel scope.
     * Two triggers:
     *
     *   1. Network change — ConnectivityManager fires onAvailable/onLost/
     *      onCapabilitiesChanged. We consume the `netChanged` flag every
     *      cycle; if set, we fire a fetch.
     *   2. Periodic safety net — every 60 s we re-fetch regardless, to catch
     *      anything the callback missed.
     *
     * The loop polls the flag every 15 s (cheap) but only hits the network
     * when the flag is set OR 60 s have elapsed since the last fetch.
     */
    private fun startIpAutoRefresh() {
        // If registration fails, only the 60 s timer drives refreshes.
        try { cm.registerDefaultNetworkCallback(networkCallback) } catch (_: Throwable) {}
        // Fire once at start so the IP info is populated right away.
        fetchIpInfo()
        viewModelScope.launch {
            while (true) {
                // The delay comes first, so the loop's first check is 15 s after start. The direct
                // fetchIpInfo call above covers start-up.
                delay(15_000)
                val now = System.currentTimeMillis()
                // A zero stamp means no fetch has succeeded yet, so every 15 s tick retries until
                // one does. After a success at t=0, the ticks at 15, 30 and 45 s skip, and the 60
                // s or 75 s tick fires, depending on how late the stamp was taken.
                val timeTrigger = lastIpAtMs == 0L || now - lastIpAtMs >= 60_000
                // getAndSet clears the flag even when the time trigger also fires, so one network
                // change causes at most one fetch.
                val netTrigger = netChanged.getAndSet(false)
                if (netTrigger || timeTrigger) {
                    fetchIpInfo()
                }
            }
        }
    }

    private fun fetchIpInfo() {
        // Skip if a fetch is already in flight.
        if (ipFetchInFlight) return
        // The flag is cleared in the finally block below, so a failed or cancelled fetch never
        // blocks later ones. While it is set, both the start-up call and the loop's calls are
        // skipped.
        ipFetchInFlight = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Cache-buster so responses are never served from a cache.
                    val cb = System.currentTimeMillis()
                    // Endpoints are tried in order until both values are known.
                    val endpoints = listOf(
                        IpEndpoint("https://ipwho.is/?_=$cb", listOf("ip"), listOf("country")),
                        IpEndpoint(
                            "https://ip-api.com/json/?fields=country,query&_=$cb",
                            listOf("query"),
                            listOf("country"),
                        ),
                        IpEndpoint(
                            "https://ipapi.co/json/?_=$cb",
                            listOf("ip"),
                            listOf("country_name", "country"),
                        ),
                        IpEndpoint(
                            "https://api.ipify.org?format=json&_=$cb",
                            listOf("ip"),
                            emptyList(),
                        ),
                    )
                    var ip: String? = null
                    var country: String? = null
                    val lenient = Json { ignoreUnknownKeys = true }
                    for (ep in endpoints) {
                        // Stops as soon as both values are known. The last endpoint supplies no
                        // country keys, so it can only fill a missing IP.
                        if (ip != null && country != null) break
                        try {
                            val txt = ipHttp.get(ep.url) {
                                header("Cache-Control", "no-cache")
                            }.bodyAsText()
                            val obj = lenient.parseToJsonElement(txt)
                                .jsonObject
                            // Earlier endpoints win. Later ones only fill values that are still
                            // null, so a response with just a country still counts.
                            if (ip == null) {
                                ip = ep.ipKeys.firstNotNullOfOrNull { k ->
                                    (obj[k] as? JsonPrimitive)
                                        ?.contentOrNull
                                        ?.takeIf { it.isNotBlank() }
                                }
                            }
                            if (country == null) {
                                country = ep.countryKeys.firstNotNullOfOrNull { k ->
                                    (obj[k] as? JsonPrimitive)
                                        ?.contentOrNull
                                        ?.takeIf { it.isNotBlank() }
                                }
                            }
                        } catch (_: Throwable) {
                            // try next endpoint
                        }
                    }
                    // If every endpoint fails, the state and the stamp stay unchanged, so the loop
                    // retries on the next tick.
                    if (ip != null || country != null) {
                        lastIpAtMs = System.currentTimeMillis()
                        _state.update {
                            it.copy(
                                publicIp = ip ?: it.publicIp,
                                country = country ?: it.country,
                            )
                        }
                    }
                }
            } finally {
                ipFetchInFlight = false
            }
        }
    }

    /**
     * Build the chat tab list:
     *   keyless providers (always)  +  one slot per (connected provider × each of its models)
     * Existing slots are reused by id so their chat state is kept.
     */
    fun rebuildChats() {
        // Keyless providers are excluded here even if a key is stored, so they never show up in
        // /clients.
        val connected = Provider.entries
            .filter { !it.keyless && keyStore.getKey(it) != null }
            .toSet()
        // Keyless providers (Helper, …) are always available.
        val keyless = Provider.entries.filter { it.keyless }
        // Keyless providers come first in declaration order, then connected ones by ordinal.
        val linked = keyless + connected.sortedBy { it.ordinal }

        val existing = _state.value.chats.associateBy { it.id }
        val rebuilt = linked.flatMap { p ->
            // Every model of the provider gets a slot; existing chat state per model is preserved.
            p.models.map { model ->
                existing["${p.name}:$model"] ?: ChatSlot(p, model)
            }
        }

        val keepCurrent = _state.value.currentId
        // If the current slot disappeared, for example after /logout, selection falls back to the
        // first slot, or to null when there are none.
        val keepStillValid = rebuilt.any { it.id == keepCurrent }
        _state.update {
            it.copy(
                chats = rebuilt,
                currentId = if (keepStillValid) it.currentId else rebuilt.firstOrNull()?.id,
                connectedProviders = connected,
            )
        }
    }

    fun selectChat(id: String) {
        val prev = _state.value.currentId
        _state.update { it.copy(currentId = id) }
        // Only real switches are counted.
        if (prev != id) {
            Stats.track("model_switch", mapOf("model" to id))
        }
    }

    fun submit(raw: String) {
        val line = raw.trim()
        val attachments = _state.value.pendingAttachments
        // A busy slot rejects everything, including slash commands and a pending API key, until
        // its reply or error arrives.
        if (_state.value.current?.sending == true) return
        if (line.isEmpty() && attachments.isEmpty()) return

        // /login pending — a line that is not a slash command (such as /cancel) is the API key.
        _state.value.pendingLoginProvider?.takeIf { !line.startsWith("/") }?.let { provider ->
            keyStore.setKey(provider, line)
            _state.update { it.copy(pendingLoginProvider = null) }
            appendSystem("Connected: ${provider.displayName}")
            // Rebuild so the newly keyed provider's model slots appear.
            rebuildChats()
            return
        }

        if (line.startsWith("/")) {
            handleCommand(line)
            return
        }

        sendToAgent(line, attachments)
    }

    fun addAttachment(att: Attachment) {
        _state.update { it.copy(pendingAttachments = it.pendingAttachments + att) }
    }

    fun removeAttachment(att: Attachment) {
        _state.update {
            // Removal is by identity, so an equal attachment added twice loses only this instance.
            it.copy(pendingAttachments = it.pendingAttachments.filterNot { a -> a === att })
        }
    }

    fun clearAttachments() {
        _state.update { it.copy(pendingAttachments = emptyList()) }
    }

    // -------------------------------------------------------------------------
    // Slash commands
    // -------------------------------------------------------------------------

    private fun handleCommand(line: String) {
        // limit = 2 keeps spaces inside the argument. A bare "/" yields an empty command and falls
        // through to "Unknown command".
        val parts = line.removePrefix("/").trim().split(Regex("\\s+"), limit = 2)
        val cmd = parts.getOrElse(0) { "" }.lowercase()
        val arg = parts.getOrElse(1) { "" }

        when (cmd) {
            "help", "commands" -> appendSystem(HELP_TEXT)
            "models", "reload" -> {
                rebuildChats()
                appendSystem("Models refreshed.")
            }
            "clients" -> appendSystem(clientsSummary())
            "login", "connect" -> {
                val provider = Provider.byKeyword(arg)
                if (provider == null) {
                    appendSystem("Usage: /login <${Provider.entries.joinToString("|") { it.name.lowercase() }}>")
                    return
                }
                // 🔒 Auth gate — Helper works without an account, every other
                // provider requires a signed-in user.
                if (provider != Provider.HELPER && !isSignedIn()) {
                    val ctx = getApplication<Application>()
                    appendError(ctx.getString(R.string.auth_required_msg))
                    appendSystem(ctx.getString(R.string.auth_reassure))
                    return
                }
                // The next submit is taken as the API key.
                _state.update { it.copy(pendingLoginProvider = provider) }
                appendSystem("Paste API key for ${provider.displayName} (${provider.keyHint}). Cancel: /cancel")
            }
            "logout", "disconnect" -> {
                val provider = Provider.byKeyword(arg)
                if (provider == null) {
                    appendError("Usage: /logout <provider>")
                    return
                }
                keyStore.clearKey(provider)
                rebuildChats()
                appendSystem("Disconnected: ${provider.displayName}")
            }
            "reset" -> {
                val cur = _state.value.current
                if (cur == null) {
                    appendError("No active chat.")
                    return
                }
                updateChat(cur.id) {
                    // /reset empties the history sent to the model but keeps the screen. /clear
                    // below does the opposite.
                    it.copy(messages = it.messages + Message(MessageType.SYSTEM, "History cleared."), history = emptyList())
                }
            }
            "clear" -> {
                _state.value.current?.let { cur ->
                    updateChat(cur.id) { it.copy(messages = emptyList()) }
                }
            }
            "cancel" -> {
                _state.update { it.copy(pendingLoginProvider = null) }
                appendSystem("Cancelled.")
            }
            "exit", "quit" -> {
                // No-op on Android.
                appendSystem("Use the device back gesture or /clear instead. (no-op)")
            }
            else -> appendError("Unknown command: /$cmd. See /help.")
        }
    }

    // -------------------------------------------------------------------------
    // Send to active agent only
    // -------------------------------------------------------------------------

    private fun sendToAgent(text: String, attachments: List<Attachment>) {
        val slot = _state.value.current
        if (slot == null) {
            appendError("No agent connected. Use /login <provider>.")
            return
        }

        // 🔒 Auth gate — Helper works without an account, every other
        // provider requires a signed-in user.
        if (slot.provider != Provider.HELPER && !isSignedIn()) {
            val ctx = getApplication<Application>()
            appendError(ctx.getString(R.string.auth_required_msg))
            appendSystem(ctx.getString(R.string.auth_reassure))
            return
        }

        // Static capability gate — refuse unsupported attachments early with
        // a concrete explanation.
        val support = Capabilities.supportFor(slot.provider, slot.model)
        // Text attachments always pass. The first disallowed file aborts the whole send before
        // anything is appended or consumed.
        attachments.forEach { a ->
            if (a.isText) return@forEach
            if (!support.accepts(a)) {
                appendError(
                    getApplication<Application>().getString(
                        R.string.file_unsupported,
                        a.name,
                        a.mime,
                        slot.provider.displayName,
                        support.describe(),
                    ),
                )
                return
            }
        }

        // Build the displayed user message — append attachment chips so the
        // conversation shows what was sent.
        val displayUser = if (attachments.isEmpty()) text else {
            val chips = attachments.joinToString(" ") { "📎${it.name}" }
            // "hi" with a.png and b.pdf shows as "hi 📎a.png 📎b.pdf". The history below gets the
            // plain text, with attachments passed separately.
            if (text.isBlank()) chips else "$text $chips"
        }

        // The empty pending AGENT message is the placeholder that the reply or error replaces.
        // sending=true locks only this slot.
        updateChat(slot.id) {
            it.copy(
                messages = it.messages + Message(MessageType.USER, displayUser)
                                        + Message(MessageType.AGENT, "", isPending = true),
                history = it.history + ChatTurn(Role.USER, text, attachments),
                sending = true,
            )
        }
        // Clear pending attachments — they're consumed by this turn.
        _state.update { it.copy(pendingAttachments = emptyList()) }

        val provider = slot.provider
        val model = slot.model
        Stats.track("message", mapOf("model" to slot.id))

        // Read the just-appended history (post-update) for this slot.
        val msgs = _state.value.chats.firstOrNull { it.id == slot.id }?.history ?: emptyList()
        viewModelScope.launch {
            // slot.id is captured, so the reply lands in the slot it was sent from even if the
            // user has switched chats.
            val result = client.complete(provider, model, msgs)
            result.fold(
                onSuccess = { reply: ChatReply ->
                    val answer = reply.text.ifBlank { "(empty response)" }
                    updateChat(slot.id) { cur ->
                        // Replace pending placeholder with the final answer, then
                        // insert the (optional) THINKING block ABOVE the answer so
                        // it reads chronologically — what model thought, then
                        // what it concluded. Falls back to append if no pending
                        // message exists.
                        val list = cur.messages.toMutableList()
                        // Only this slot's list is searched. Inserting THINKING at idx pushes the
                        // answer to idx + 1.
                        val idx = list.indexOfLast { it.isPending }
                        val answerMsg = Message(MessageType.AGENT, answer)
                        val thinking = reply.thinking
                        if (idx >= 0) {
                            list[idx] = answerMsg
                            if (!thinking.isNullOrBlank()) {
                                list.add(idx, Message(MessageType.THINKING, thinking))
                            }
                        } else {
                            if (!thinking.isNullOrBlank()) {
                                list.add(Message(MessageType.THINKING, thinking))
                            }
                            list.add(answerMsg)
                        }
                        cur.copy(
                            messages = list,
                            history = cur.history + ChatTurn(Role.ASSISTANT, answer),
                        )
                    }
                    appendLog(slot.provider, slot.model, text, answer)
                },
                onFailure = { e ->
                    val msg = friendlyError(e, slot.provider)
                    updateChat(slot.id) { cur ->
                        val list = cur.messages.toMutableList()
                        // On failure no ASSISTANT turn is added, so the history ends with the
                        // user's turn.
                        val idx = list.indexOfLast { it.isPending }
                        val errMsg = Message(MessageType.ERROR, msg)
                        if (idx >= 0) list[idx] = errMsg else list.add(errMsg)
                        cur.copy(messages = list)
                    }
                },
            )
            // Runs after either branch and unlocks submit for this slot.
            updateChat(slot.id) { it.copy(sending = false) }
        }
    }

    private fun friendlyError(e: Throwable, provider: Provider): String {
        // Branch order matters. SocketTimeoutException and UnknownHostException are IOExceptions,
        // so they must be matched before the generic IOException branch.
        val ctx = getApplication<Application>()
        return when (e) {
            is MissingKeyException -> "API key missing for ${provider.displayName}. Use /login ${provider.name.lowercase()}."
            is ApiException -> when (e.code) {
                401, 403 -> ctx.getString(R.string.error_invalid_key, provider.displayName)
                402 -> ctx.getString(R.string.error_payment, provider.displayName)
                429 -> ctx.getString(R.string.error_rate_limit, provider.displayName)
                in 500..599 -> ctx.getString(R.string.error_server, provider.displayName, e.code)
                else -> "API ${e.code}: ${e.body.take(300)}"
            }
            // Timeouts, both from the socket and from Ktor's HttpTimeout plugin.
            is SocketTimeoutException,
            is HttpRequestTimeoutException ->
                ctx.getString(R.string.error_timeout)
            is UnknownHostException,
            is IOException -> ctx.getString(R.string.error_network)
            else -> e.message ?: e::class.simpleName.orEmpty()
        }
    }

    /**
     * An id that is not present leaves the state unchanged.
     */
    private fun updateChat(id: String, block: (ChatSlot) -> ChatSlot) {
        _state.update { st ->
            st.copy(chats = st.chats.map { if (it.id == id) block(it) else it })
        }
    }

    /** Public bridge for screens to add a SYSTEM message to the chat. */
    fun postSystem(text: String) = appendSystem(text)

    /** Public bridge for screens to add an ERROR message to the current slot. */
    fun postError(text: String) = appendError(text)

    // -------------------------------------------------------------------------
    // System / error messages
    // -------------------------------------------------------------------------

    private fun appendSystem(text: String) {
        val slot = _state.value.current
        if (slot != null) {
            updateChat(slot.id) { it.copy(messages = it.messages + Message(MessageType.SYSTEM, text)) }
        } else {
            // No slot selected yet — add to first chat and select it.
            _state.value.chats.firstOrNull()?.let { first ->
                updateChat(first.id) { it.copy(messages = it.messages + Message(MessageType.SYSTEM, text)) }
                // With nothing selected, the message goes to the first chat, which then becomes
                // current. With no chats at all, it is dropped.
                _state.update { it.copy(currentId = first.id) }
            }
        }
    }

    /**
     * Errors are dropped when no slot is selected.
     */
    private fun appendError(text: String) {
        val slot = _state.value.current
        if (slot != null) {
            updateChat(slot.id) { it.copy(messages = it.messages + Message(MessageType.ERROR, text)) }
        }
    }

    private fun clientsSummary(): String {
        val connected = _state.value.connectedProviders
        if (connected.isEmpty()) return "No providers connected. Use /login <provider>."
        return connected.joinToString("\n") { p ->
            "✓ ${p.displayName} — models: ${p.models.joinToString(", ")}"
        }
    }

    /**
     * true if an [AccountStore] user session with a non-blank token exists.
     * Distinct from `SecureKeyStore.getKey`, which holds the per-provider
     * LLM API keys.
     */
    private fun isSignedIn(): Boolean {
        // Returns false for any Application that is not BrareVexApp, and for a missing
        // account or a blank token.
        val app = getApplication<Application>() as? BrareVexApp ?: return false
        return !app.accountStore.load()?.token.isNullOrBlank()
    }

    private fun appendLog(provider: Provider, model: String, user: String, agent: String) {
        // A failed log write is ignored, so the reply stays in the chat. There is one file per
        // local day, named session_<yyyy-MM-dd>.log.
        runCatching {
            val day = logDay.format(Date())
            val file = File(logDir, "session_$day.log")
            val ts = logStamp.format(Date())
            val pLow = provider.name.lowercase()
            file.appendText(
                "[$ts] [${pLow}:${model}] > $user\n" +
                    "[$ts] [${pLow}:${model}] ◆ $agent\n",
            )
        }
        // If signed in, push today's session in the background; failures are
        // ignored — the local file is kept either way.
        viewModelScope.launch {
            runCatching {
                // A failed cast or push is swallowed by runCatching, and the local log stays.
                val app = getApplication<Application>() as BrareVexApp
                val tok = app.accountStore.load()?.token ?: return@launch
                ChatSync(app, app.accountStore).pushTodayChat(tok, provider.name.lowercase(), model)
            }
        }
    }

    private data class IpEndpoint(
        val url: String,
        val ipKeys: List<String>,
        val countryKeys: List<String>,
    )

    companion object {
        private const val HELP_TEXT = """Console.Matrix — slash commands
  /login <provider>     connect any of the 23 providers (mistral, claude, openai,
                        gemini, groq, deepseek, xai, openrouter, ai21, …)
  /logout <provider>    disconnect a provider
  /clients              list connected providers
  /models | /reload     refresh chat list from connected providers
  /reset                clear current chat history (memory)
  /clear                clear current chat screen
  /cancel               cancel pending /login
  /help | /commands     show this help

  Tip: open Settings (top-right) for the full provider list with
  free/paid grouping and one-tap "Get a key" links."""
    }
}
