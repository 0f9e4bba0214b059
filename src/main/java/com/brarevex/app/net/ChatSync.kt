package com.brarevex.app.net

import android.content.Context
import com.brarevex.app.data.AccountStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Syncing between local `chats/session_YYYY-MM-DD.log` files and the server-side
 * chat store.
 *
 * Two operations:
 *
 *  - [runOnLogin]: scan local logs, push every non-empty local chat, then pull
 *    every chat the server has that local doesn't. A chat that already exists
 *    locally is never overwritten; on a device with no local logs the server's
 *    history gets written into `chats/`.
 *
 *  - [pushTodayChat]: PUTs today's chat for one provider/model to the server.
 */
class ChatSync(context: Context, private val accountStore: AccountStore) {

    private val logDir: File = File(context.filesDir, "chats").also { it.mkdirs() }
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Reconciles local + remote chat stores. */
    suspend fun runOnLogin(token: String): Summary {
        val local = collectLocalChats()
        var pushed = 0
        for ((id, chat) in local) {
            // Empty chats are not pushed; a failed put is not counted in pushed.
            if (chat.messages.isEmpty()) continue
            if (ChatApi.put(token, chat)) pushed++
        }
        val remote = ChatApi.list(token)
        var pulled = 0
        val pulledIds = mutableListOf<String>()
        for (e in remote) {
            // A chat that exists locally under the same id is never pulled, so the server copy
            // cannot overwrite or duplicate local history.
            if (e.id in local) continue
            val record = ChatApi.get(token, e.id) ?: continue
            if (writeServerChatToLog(record)) {
                pulled++
                pulledIds.add(e.id)
            }
        }
        return Summary(pushed = pushed, pulled = pulled, pulledIds = pulledIds)
    }

    /** Pushes today's chat for [(provider, model)] to the server. Best-effort. */
    suspend fun pushTodayChat(token: String, providerId: String, model: String) {
        val date = todayDate()
        val file = File(logDir, "session_$date.log")
        if (!file.exists()) return
        val parsed = parseLog(file, date)
        val target = parsed[ChatApi.buildChatId(date, providerId, model)] ?: return
        if (target.messages.isEmpty()) return
        ChatApi.put(token, target)
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Reads every `session_*.log` in the chats directory. */
    private fun collectLocalChats(): Map<String, ChatApi.ChatRecord> {
        val out = linkedMapOf<String, ChatApi.ChatRecord>()
        // listFiles returns null on an I/O error; that case yields no local chats.
        val files = logDir.listFiles { p ->
            p.isFile && p.name.startsWith("session_") && p.name.endsWith(".log")
        } ?: return out
        for (f in files) {
            val date = parseDateFromName(f.name) ?: continue
            for (rec in parseLog(f, date)) out[rec.key] = rec.value
        }
        return out
    }

    private fun parseDateFromName(name: String): String? {
        // session_YYYY-MM-DD.log
        val re = Regex("^session_(\\d{4}-\\d{2}-\\d{2})\\.log$")
        val m = re.find(name)
        return m?.groupValues?.get(1)
    }

    /**
     * Parses one daily log file into per-(provider,model) ChatRecords. Each tagged
     * line starts a message; untagged lines that follow are appended to it.
     */
    private fun parseLog(file: File, date: String): Map<String, ChatApi.ChatRecord> {
        val perTag = linkedMapOf<String, MutableList<ChatApi.ChatMessage>>()
        val tags = linkedMapOf<String, Pair<String, String>>() // tag → (provider, model)
        // An unreadable file yields no chats instead of failing the whole sync. The file's final
        // newline is not a continuation line of its last message.
        val raw = try { file.readText(Charsets.UTF_8).removeSuffix("\n") } catch (_: Throwable) { return emptyMap() }
        // Each log line is:  `[HH:MM:SS] [provider:model] SYM body`
        // SYM ∈ { >, ◆, 💭 }
        val re = Regex("""^\[(\d{2}:\d{2}:\d{2})] \[([^]]+)] (>|◆|💭) ?(.*)$""")
        // Holds the last user or assistant message with its key and target list; it is added only
        // when the next tagged line or the end of file arrives, so continuation lines can still
        // extend it.
        var pendingMessage: Triple<String, ChatApi.ChatMessage, MutableList<ChatApi.ChatMessage>>? = null
        var pendingThinking: String? = null
        for (line in raw.lines()) {
            val m = re.matchEntire(line)
            if (m != null) {
                // Any tagged line, even one skipped below, first flushes the held message.
                if (pendingMessage != null) {
                    val (_, msg, list) = pendingMessage
                    list.add(msg)
                }
                pendingMessage = null
                val ts = m.groupValues[1]
                val tag = m.groupValues[2]
                val sym = m.groupValues[3]
                val body = m.groupValues[4]
                val parts = tag.split(':', limit = 2)
                // A tag without a colon is skipped; because the held message was already cleared,
                // untagged lines after it are dropped.
                if (parts.size != 2) continue
                val provider = parts[0].lowercase(Locale.ROOT)
                // Lines from the "helper" provider, in any letter case, are never turned into
                // chats.
                if (provider == "helper") continue
                val model = parts[1]
                val key = ChatApi.buildChatId(date, provider, model)
                tags[key] = provider to model
                val list = perTag.getOrPut(key) { mutableListOf() }
                val msTs = parseTs(date, ts)
                when (sym) {
                    ">" -> {
                        pendingMessage = Triple(key, ChatApi.ChatMessage(role = "user", content = body, ts = msTs), list)
                    }
                    "◆" -> {
                        val msg = ChatApi.ChatMessage(
                            role = "assistant", content = body, ts = msTs, thinking = pendingThinking,
                        )
                        // A thinking line attaches only to the next assistant message, then is
                        // cleared.
                        pendingThinking = null
                        pendingMessage = Triple(key, msg, list)
                    }
                    "💭" -> pendingThinking = body
                }
            } else {
                // Continuation line for the previous message (multi-line replies), or for a
                // thinking line that no message follows yet.
                if (pendingMessage != null) {
                    val (tag, msg, list) = pendingMessage
                    pendingMessage = Triple(tag, msg.copy(content = msg.content + "\n" + line), list)
                } else if (pendingThinking != null) {
                    pendingThinking += "\n" + line
                }
            }
        }
        // Flushes the final message, which no later tagged line will flush.
        if (pendingMessage != null) pendingMessage.third.add(pendingMessage.second)

        val out = linkedMapOf<String, ChatApi.ChatRecord>()
        for ((k, msgs) in perTag) {
            val (provider, model) = tags[k] ?: continue
            if (msgs.isEmpty()) continue
            val ts = msgs.firstOrNull()?.ts ?: 0L
            val tsLast = msgs.lastOrNull()?.ts ?: ts
            out[k] = ChatApi.ChatRecord(
                k, date, provider, model, "", ts, tsLast, msgs,
            )
        }
        return out
    }

    private fun writeServerChatToLog(rec: ChatApi.ChatRecord): Boolean {
        if (rec.date.isBlank() || rec.provider.isBlank() || rec.model.isBlank()) return false
        val fileName = "session_${rec.date}.log"
        // Accepts only a YYYY-MM-DD date, so the file name stays a plain name inside the chats
        // directory.
        if (parseDateFromName(fileName) != rec.date) return false
        val logFile = File(logDir, fileName)
        // If the chat is already in that day's log, skip writing.
        if (logFile.exists()) {
            val existing = parseLog(logFile, rec.date)
            if (existing.containsKey(rec.id)) return false
        }
        val tag = "${rec.provider}:${rec.model}"
        val sb = StringBuilder()
        for (m in rec.messages) {
            val ts = formatTs(m.ts)
            when (m.role) {
                "user" -> sb.append("[$ts] [$tag] > ${m.content}\n")
                "assistant" -> {
                    // The thinking line is written before its assistant line so parseLog attaches
                    // it back to that message.
                    if (!m.thinking.isNullOrBlank()) sb.append("[$ts] [$tag] 💭 ${m.thinking}\n")
                    sb.append("[$ts] [$tag] ◆ ${m.content}\n")
                }
            }
        }
        if (sb.isEmpty()) return false
        runCatching { logFile.appendText(sb.toString()) }
        return true
    }

    /**
     * SimpleDateFormat is not thread-safe, so use is serialized; the zone is reset on each call to
     * follow the current default.
     */
    private fun todayDate(): String = synchronized(dayFmt) {
        dayFmt.timeZone = TimeZone.getDefault()
        dayFmt.format(Date())
    }

    private fun parseTs(date: String, tsHms: String): Long {
        // The log only carries HH:MM:SS; rebuild epoch seconds from `date` + that.
        return try {
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }
            (f.parse("$date $tsHms")?.time ?: 0L) / 1000L
        } catch (_: Throwable) { 0L }
    }

    private fun formatTs(epochSec: Long): String = try {
        // Zero or negative timestamps, which parseTs returns on failure, are written as 00:00:00.
        if (epochSec <= 0L) "00:00:00"
        else synchronized(timeFmt) {
            timeFmt.timeZone = TimeZone.getDefault()
            timeFmt.format(Date(epochSec * 1000L))
        }
    } catch (_: Throwable) { "00:00:00" }

    data class Summary(val pushed: Int, val pulled: Int, val pulledIds: List<String>)
}
