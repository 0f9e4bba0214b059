package com.brarevex.app.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brarevex.app.BrareVexApp
import com.brarevex.app.R
import com.brarevex.app.data.Attachment
import com.brarevex.app.data.Provider
import com.brarevex.app.net.AccountApi
import com.brarevex.app.net.ChatApi
import com.brarevex.app.ui.MessageType.AGENT
import com.brarevex.app.ui.MessageType.ERROR
import com.brarevex.app.ui.MessageType.SYSTEM
import com.brarevex.app.ui.MessageType.THINKING
import com.brarevex.app.ui.MessageType.USER
import com.brarevex.stubs.StandInServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app by lazy { ApplicationProvider.getApplicationContext<BrareVexApp>() }
    private val vm by lazy { ChatViewModel(app, app.keyStore) }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun slot(id: String) = vm.state.value.chats.first { it.id == id }

    private fun current() = vm.state.value.current!!

    /** Registers a fresh account on the hub and saves the session as AccountViewModel does. */
    private fun signIn(): String {
        val n = UUID.randomUUID().toString().take(8)
        val s = runBlocking { AccountApi.register("u$n", "u$n@mail.example", "password-$n") }.getOrThrow()
        app.accountStore.save(s.token, s.user, s.email, s.ts)
        return s.token
    }

    private fun connect(p: Provider, model: String, key: String = "test-key-123"): String {
        app.keyStore.setKey(p, key)
        vm.rebuildChats()
        return "${p.name}:$model".also { vm.selectChat(it) }
    }

    /** Submits to the current slot and waits until its reply or error is in. */
    private fun send(text: String): ChatSlot {
        val id = vm.state.value.currentId!!
        vm.submit(text)
        waitFor("the reply in $id") { !slot(id).sending }
        return slot(id)
    }

    private fun events(name: String, model: String) = StandInServer.events.count {
        it["event"]?.jsonPrimitive?.content == name &&
            it["props"]?.jsonObject?.get("model")?.jsonPrimitive?.content == model
    }

    @Test
    fun chatInEachWireFormatShowsThinkingLogsAndPushes() {
        val token = signIn()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        listOf(
            Triple(Provider.DEEPSEEK, "deepseek-reasoner", "https://api.deepseek.com/v1/chat/completions"),
            Triple(Provider.ANTHROPIC, "claude-sonnet-4-5", "https://api.anthropic.com/v1/messages"),
            Triple(
                Provider.GEMINI,
                "gemini-2.5-pro",
                "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-pro:generateContent",
            ),
        ).forEach { (p, model, url) ->
            val id = connect(p, model)
            val before = events("message", id)
            val reply = "[$model] you said: \"hi\""
            assertEquals(
                listOf(
                    Message(USER, "hi"),
                    Message(THINKING, "thinking about 1 messages"),
                    Message(AGENT, reply),
                ),
                send("hi").messages,
            )
            assertEquals(url, StandInServer.lastLlmUrl)
            val log = File(app.filesDir, "chats/session_$day.log").readText()
            val tag = "[${p.name.lowercase()}:$model]"
            assertTrue(log, "$tag > hi\n" in log && "$tag ◆ $reply\n" in log)
            val chatId = "$day:${p.name.lowercase()}:$model"
            waitFor("$chatId on the chat store") {
                runBlocking { ChatApi.list(token) }.any { it.id == chatId && it.msgCount == 2 }
            }
            waitFor("a message event for $id") { events("message", id) > before }
        }
    }

    @Test
    fun attachmentsGoInTheRequestAndTheCapabilityGateRefuses() {
        signIn()
        connect(Provider.OPENAI, "gpt-4o")
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        vm.addAttachment(Attachment("notes.txt", "text/plain", "note body".toByteArray(), "note body"))
        vm.addAttachment(Attachment("pic.png", "image/png", png))
        val msgs = send("look").messages
        assertEquals(Message(USER, "look 📎notes.txt 📎pic.png"), msgs.first())
        assertEquals(
            Message(AGENT, "[gpt-4o] you said: \"look\n\n--- notes.txt ---\nnote body\" | attachments: image/png 8 B"),
            msgs.last(),
        )
        val content = StandInServer.lastLlmRequest!!["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonArray
        assertEquals(
            "data:image/png;base64,iVBORw0KGgo=",
            content[1].jsonObject["image_url"]!!.jsonObject["url"]!!.jsonPrimitive.content,
        )
        assertTrue(vm.state.value.pendingAttachments.isEmpty())

        // gpt-4o-mini takes no PDF: refused with the reason, nothing sent or added to the history.
        val mini = connect(Provider.OPENAI, "gpt-4o-mini")
        val sent = StandInServer.lastLlmRequest
        val pdf = Attachment("doc.pdf", "application/pdf", byteArrayOf(1, 2, 3))
        vm.addAttachment(pdf)
        vm.submit("read")
        shadowOf(Looper.getMainLooper()).idle()
        val refused = app.getString(
            R.string.file_unsupported, "doc.pdf", "application/pdf", "OpenAI", "text, images (jpg, png, gif, webp)",
        )
        assertEquals(listOf(Message(ERROR, refused)), slot(mini).messages)
        assertTrue(slot(mini).history.isEmpty())
        assertFalse(slot(mini).sending)
        assertEquals(sent, StandInServer.lastLlmRequest)

        // Removal is by instance: of two equal attachments only the one passed goes.
        val a = Attachment("a.txt", "text/plain", byteArrayOf(1), "x")
        val b = a.copy()
        vm.addAttachment(a)
        vm.addAttachment(b)
        vm.removeAttachment(b)
        val left = vm.state.value.pendingAttachments
        assertEquals(2, left.size)
        assertSame(pdf, left[0])
        assertSame(a, left[1])
    }

    @Test
    fun slashCommands() {
        signIn()
        fun cmd(line: String): Message {
            vm.submit(line)
            return current().messages.last()
        }
        assertTrue(cmd("/help").text.contains("/login <provider>"))
        assertEquals(Message(SYSTEM, "Models refreshed."), cmd("/models"))
        assertEquals(Message(SYSTEM, "No providers connected. Use /login <provider>."), cmd("/clients"))
        assertEquals(Message(SYSTEM, "Paste API key for OpenAI (sk-…). Cancel: /cancel"), cmd("/login openai"))
        assertEquals(Message(SYSTEM, "Connected: OpenAI"), cmd("sk-test-123456"))
        assertEquals("sk-test-123456", app.keyStore.getKey(Provider.OPENAI))
        assertEquals(
            listOf("HELPER:helper", "OPENAI:gpt-4o-mini", "OPENAI:gpt-4o"),
            vm.state.value.chats.map { it.id },
        )
        assertEquals(Message(SYSTEM, "✓ OpenAI — models: gpt-4o-mini, gpt-4o"), cmd("/clients"))
        assertEquals(Message(SYSTEM, "Disconnected: OpenAI"), cmd("/logout openai"))
        assertNull(app.keyStore.getKey(Provider.OPENAI))
        assertEquals(listOf("HELPER:helper"), vm.state.value.chats.map { it.id })

        // /reset keeps the screen and empties the history; /clear empties the screen.
        send("hello")
        val shown = current().messages
        assertEquals(1, current().history.size)
        cmd("/reset")
        assertEquals(shown + Message(SYSTEM, "History cleared."), current().messages)
        assertTrue(current().history.isEmpty())
        vm.submit("/clear")
        assertTrue(current().messages.isEmpty())

        assertEquals(Message(SYSTEM, "Use the device back gesture or /clear instead. (no-op)"), cmd("/exit"))
        assertEquals(Message(ERROR, "Unknown command: /frob. See /help."), cmd("/frob"))
        assertTrue(cmd("/login nosuch").text.startsWith("Usage: /login <helper|gemini|"))
        assertNull(vm.state.value.pendingLoginProvider)
        assertEquals(Message(ERROR, "Usage: /logout <provider>"), cmd("/logout"))

        // "/cancel", as the key prompt offers, drops the pending login instead of becoming the key.
        cmd("/login claude")
        assertEquals(Message(SYSTEM, "Cancelled."), cmd("/cancel"))
        assertNull(vm.state.value.pendingLoginProvider)
        assertNull(app.keyStore.getKey(Provider.ANTHROPIC))
    }

    @Test
    fun signedOutKeyedProvidersAreGatedButHelperAnswers() {
        val gate = listOf(
            Message(ERROR, app.getString(R.string.auth_required_msg)),
            Message(SYSTEM, app.getString(R.string.auth_reassure)),
        )
        vm.submit("/login openai")
        assertEquals(gate, current().messages)
        assertNull(vm.state.value.pendingLoginProvider)

        val id = connect(Provider.OPENAI, "gpt-4o-mini")
        vm.submit("hi")
        assertEquals(gate, slot(id).messages)
        assertFalse(slot(id).sending)
        assertTrue(slot(id).history.isEmpty())

        vm.selectChat("HELPER:helper")
        val answer = send("hi").messages.takeLast(2)
        assertEquals(Message(USER, "hi"), answer[0])
        assertEquals(ERROR, answer[1].type)
        assertTrue(answer[1].text, answer[1].text.startsWith("Helper"))
    }

    @Test
    fun errorsMapToFriendlyTexts() {
        signIn()
        val id = connect(Provider.OPENAI, "gpt-4o-mini")
        app.keyStore.clearKey(Provider.OPENAI)
        assertEquals(Message(ERROR, "API key missing for OpenAI. Use /login openai."), send("a").messages.last())
        app.keyStore.setKey(Provider.OPENAI, "bad key")
        assertEquals(Message(ERROR, app.getString(R.string.error_invalid_key, "OpenAI")), send("b").messages.last())
        app.keyStore.setKey(Provider.OPENAI, "test-key-123")
        StandInServer.failNextLlm(503)
        assertEquals(Message(ERROR, app.getString(R.string.error_server, "OpenAI", 503)), send("c").messages.last())
        StandInServer.failNextLlm(429)
        assertEquals(Message(ERROR, app.getString(R.string.error_rate_limit, "OpenAI")), send("d").messages.last())
        // Each error replaced its pending message, and no assistant turn entered the history.
        assertEquals(listOf(USER, ERROR, USER, ERROR, USER, ERROR, USER, ERROR), slot(id).messages.map { it.type })
        assertEquals(4, slot(id).history.size)
    }

    @Test
    fun replyLandsInTheSlotItWasSentFrom() {
        signIn()
        val mini = connect(Provider.OPENAI, "gpt-4o-mini")
        val big = "OPENAI:gpt-4o"
        val switches = events("model_switch", big)
        vm.submit("first")
        vm.selectChat(big)
        vm.submit("second")
        waitFor("both replies") { !slot(mini).sending && !slot(big).sending }
        assertEquals(Message(AGENT, "[gpt-4o-mini] you said: \"first\""), slot(mini).messages.last())
        assertEquals(
            listOf(Message(USER, "second"), Message(AGENT, "[gpt-4o] you said: \"second\"")),
            slot(big).messages,
        )
        assertEquals(big, vm.state.value.currentId)
        waitFor("a model_switch event") { events("model_switch", big) > switches }
    }

    @Test
    fun publicIpAndCountryAreFilled() {
        waitFor("the public IP") { vm.state.value.publicIp != null && vm.state.value.country != null }
        assertEquals("127.0.0.1", vm.state.value.publicIp)
        assertEquals("Loopback", vm.state.value.country)
    }
}
