package com.brarevex.app.net

import androidx.test.core.app.ApplicationProvider
import com.brarevex.app.BrareVexApp
import com.brarevex.app.data.Provider
import com.brarevex.app.net.ChatApi.ChatMessage
import com.brarevex.app.net.ChatApi.ChatRecord
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<BrareVexApp>()
    private val day = "2024-03-05"

    /** A fresh hub account, its session saved as AccountViewModel saves it after login. */
    private suspend fun signIn(): AccountApi.Session {
        val login = "t" + UUID.randomUUID().toString().take(8)
        AccountApi.register(login, "$login@test.example", PASSWORD).getOrThrow()
        return AccountApi.login(login, PASSWORD).getOrThrow()
            .also { app.accountStore.save(it.token, it.user, it.email, it.ts) }
    }

    private fun ts(hms: String) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("$day $hms")!!.time / 1000

    private fun chat(provider: String, model: String, vararg m: ChatMessage) =
        ChatRecord(ChatApi.buildChatId(day, provider, model), day, provider, model, "", 0, 0, m.toList())

    @Test
    fun chatFromServerIsPulledIntoLogAndPushedBackUnchanged() = runBlocking {
        val tok = signIn().token
        val rec = chat(
            "anthropic", "claude-sonnet-4-5",
            ChatMessage("user", "hello", ts("10:00:00")),
            ChatMessage("assistant", "line one\nline two", ts("10:00:05"), thinking = "pondering\nstill pondering"),
            ChatMessage("user", "thanks", ts("10:01:00")),
            ChatMessage("assistant", "bye", ts("10:01:02")),
        )
        assertTrue(ChatApi.put(tok, rec))
        val sync = ChatSync(app, app.accountStore)
        assertEquals(ChatSync.Summary(0, 1, listOf(rec.id)), sync.runOnLogin(tok))
        // With the server copy gone, the next login pushes the log's parse of it and pulls nothing.
        assertTrue(ChatApi.delete(tok, rec.id))
        assertEquals(ChatSync.Summary(1, 0, emptyList()), sync.runOnLogin(tok))
        assertEquals(rec.messages, ChatApi.get(tok, rec.id)!!.messages)
    }

    @Test
    fun localLogRulesOnLogin() = runBlocking {
        val tok = signIn().token
        val log = File(app.filesDir, "chats/session_$day.log").apply { parentFile!!.mkdirs() }
        val text = """
            [09:00:00] [openai:gpt-4o] > q1
            [09:00:01] [helper:helper] > secret
            [09:00:02] [Helper:helper] ◆ helper says
            more helper
            [09:00:03] [openai:gpt-4o] 💭 hmm
            [09:00:04] [openai:gpt-4o] ◆ a1
            a1 continued
            [09:00:05] [openai:gpt-4o] > q2
            [09:00:06] [openai:gpt-4o] ◆ a2
        """.trimIndent() + "\n"
        log.writeText(text)
        // The server holds another copy of the local chat and a chat of the same day the device lacks.
        val local = chat("openai", "gpt-4o", ChatMessage("user", "server copy", ts("08:00:00")))
        val lacking = chat("groq", "llama", ChatMessage("user", "from server", ts("11:00:00")))
        assertTrue(ChatApi.put(tok, local) && ChatApi.put(tok, lacking))

        assertEquals(ChatSync.Summary(1, 1, listOf(lacking.id)), ChatSync(app, app.accountStore).runOnLogin(tok))
        assertEquals(setOf(local.id, lacking.id), ChatApi.list(tok).map { it.id }.toSet())
        val pushed = listOf(
            ChatMessage("user", "q1", ts("09:00:00")),
            ChatMessage("assistant", "a1\na1 continued", ts("09:00:04"), thinking = "hmm"),
            ChatMessage("user", "q2", ts("09:00:05")),
            ChatMessage("assistant", "a2", ts("09:00:06")),
        )
        assertEquals(pushed, ChatApi.get(tok, local.id)!!.messages)
        assertEquals(text + "[11:00:00] [groq:llama] > from server\n", log.readText())
    }

    @Test
    fun firstLoginPushesDeviceKeysOnce() = runBlocking {
        val s = signIn()
        assertTrue(AccountApi.login(s.user, "wrong-password").isFailure)
        app.keyStore.setKey(Provider.OPENAI, "sk-device-0001")
        app.keyStore.setKey(Provider.GROQ, "LOCAL")
        app.keyStore.setKey(Provider.MISTRAL, "oauth")
        val sync = AccountSync(app.accountStore, app.keyStore)
        assertEquals(AccountSync.Result(1, 0, 0, emptyList()), sync.runOnLogin(s.token))
        assertTrue(app.accountStore.load()!!.keysMigrated)
        assertEquals(listOf("openai"), AccountApi.listKeys(s.token).getOrThrow().map { it.provider })
        assertEquals(0, sync.runOnLogin(s.token).pushed)
    }

    @Test
    fun serverKeysFillSentinelsAndReplaceDifferingKeys() = runBlocking {
        val tok = signIn().token
        app.accountStore.markKeysMigrated()
        val device = mapOf(Provider.OPENAI to "sk-device-0001", Provider.GROQ to "LOCAL", Provider.MISTRAL to "same-key-1234")
        device.forEach { (p, k) -> app.keyStore.setKey(p, k) }
        val server = mapOf(
            Provider.OPENAI to "sk-server-0002", Provider.GROQ to "gsk-server-0003",
            Provider.MISTRAL to "same-key-1234", Provider.ANTHROPIC to "sk-ant-server-4",
        )
        server.forEach { (p, k) -> assertTrue(AccountApi.putKey(tok, AccountApi.toServerId(p)!!, k)) }
        val r = AccountSync(app.accountStore, app.keyStore).runOnLogin(tok)
        assertEquals(AccountSync.Result(0, 2, 1, listOf(Provider.ANTHROPIC, Provider.GROQ, Provider.OPENAI)), r)
        server.forEach { (p, k) -> assertEquals(k, app.keyStore.getKey(p)) }
    }

    private companion object {
        const val PASSWORD = "correct-horse-9"
    }
}
