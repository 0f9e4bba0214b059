/*
 * Drives MainActivity end to end under Robolectric through a Compose test rule, against local hub,
 * chat and feedback servers. The prep rule wraps the compose rule, so any account it stores exists
 * before the activity starts. The rain animation never settles, so each test steps the clock by
 * hand. Helpers such as until, see and tap step the clock, run the main looper and poll. calm
 * turns the rain off and then lets the clock run freely. Each test checks what appears on screen
 * and also what reaches the key store, the account store, toasts, log files and the server
 * records.
 */
package com.brarevex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brarevex.app.data.Provider
import com.brarevex.app.data.ThemePref
import com.brarevex.app.net.AccountApi
import com.brarevex.app.net.ChatApi
import com.brarevex.app.ui.AccountViewModel
import com.brarevex.app.ui.MatrixPalette
import com.brarevex.stubs.StandInServer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The screens as MainActivity joins them, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use looks up the application of the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<BrareVexApp>()
    // Hub accounts live for the whole JVM. Robolectric fakes the clocks, so the suffix is random.
    private val id = UUID.randomUUID().toString().take(8)

    /** Tests named *SignedIn start signed in to a fresh hub account, with a Gemini key stored. */
    @get:Rule(order = 0)
    val prep = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                if (d.methodName.endsWith("SignedIn")) {
                    // Registers over the network, before the activity exists; getOrThrow fails the
                    // test here if the hub refuses, for example over a login already taken.
                    val s = runBlocking { AccountApi.register("p$id", "p$id@mail.example", "password1") }.getOrThrow()
                    app.accountStore.save(s.token, s.user, s.email, s.ts)
                    app.keyStore.setKey(Provider.GEMINI, "AIza-start-key")
                }
                base.evaluate()
            }
        }
    }

    /**
     * Order 1 runs inside prep, so the activity is launched only after prep has written the
     * session and key.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // The rain animates without end, so the clock is stepped by hand.
    @Before
    fun manualClock() {
        rule.mainClock.autoAdvance = false
    }

    // Counted, not timed (the clocks are fake); the clock is stepped before each look.
    private fun until(what: String, cond: () -> Boolean) {
        // At most 500 rounds of 100 ms on the clock and 20 ms of real sleep, about 10 s of real
        // time. The sleep gives background threads, such as network calls, time to finish. Idling
        // the looper runs main-thread work they post back.
        repeat(500) {
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what")
    }

    /**
     * Lookups can throw while the tree is changing or before there is a hierarchy; such a throw
     * counts as not shown. Matching is exact unless substring is set.
     */
    private fun shows(text: String, substring: Boolean = false) =
        runCatching { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    private fun see(text: String, substring: Boolean = false) = until(text) { shows(text, substring) }
    private fun gone(text: String) = until("$text gone") { !shows(text) }
    /**
     * The chat screen is recognised by its composer field, which the splash does not have.
     */
    private fun chat() = until("chat screen") { rule.onAllNodesWithTag("composer").fetchSemanticsNodes().isNotEmpty() }

    /** Past the splash with the rain off, so the clock may run by itself again. */
    private fun calm() {
        chat()
        tap("Rain off")
        see("Rain on")
        // Safe only once the rain is off; with it running, automatic advancing would never reach
        // idle.
        rule.mainClock.autoAdvance = true
    }

    private fun tap(text: String) {
        see(text)
        // Buttons below the fold of a scrolling column are scrolled into view first.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        rule.mainClock.advanceTimeBy(100)
    }

    private fun type(field: Int, text: String) {
        // Fields are picked by their position among all editable text nodes, in tree order; on the
        // account form, 0, 1 and 2 are login, email and password.
        rule.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
        rule.mainClock.advanceTimeBy(100)
    }

    /**
     * Larger values are lower on the screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The first node matching [m] below the text [title], e.g. a button of a provider card. */
    private fun below(title: String, m: SemanticsMatcher): SemanticsNodeInteraction {
        val y = top(title)
        // Of the matches whose top lies below the title, the closest one wins. minBy throws if
        // nothing matches below the title.
        val n = rule.onAllNodes(m).fetchSemanticsNodes().filter { it.boundsInRoot.top > y }.minBy { it.boundsInRoot.top }
        // Pins the chosen node by its semantics id, since m alone may match several nodes.
        return rule.onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id })
    }

    /** Saves [key] on [title]'s card, then clears it, checking the store and the toast each time. */
    private fun saveAndClear(title: String, p: Provider, key: String) {
        // Each below call measures again, because the card can reflow after a save or a clear.
        below(title, hasSetTextAction()).performTextReplacement(key)
        rule.mainClock.advanceTimeBy(100)
        below(title, hasText("save")).performClick()
        // Checked right after the click with no clock step, so the store write and the toast must
        // happen while the click is handled.
        assertEquals(key, app.keyStore.getKey(p))
        assertEquals("Key saved", ShadowToast.getTextOfLatestToast())
        below(title, hasText("clear")).performClick()
        assertNull(app.keyStore.getKey(p))
        assertEquals("Key cleared", ShadowToast.getTextOfLatestToast())
    }

    private fun command(line: String) {
        rule.onNodeWithTag("composer").performTextReplacement(line)
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithTag("send").performClick()
    }

    @Test
    fun startThemeAndRain() {
        // Before any clock step only the splash is up, so there is no composer yet.
        assertTrue(rule.onAllNodesWithTag("composer").fetchSemanticsNodes().isEmpty())
        chat()
        tap("Rain off")
        see("Rain on")
        assertFalse(shows("Rain off"))
        try {
            tap("Light / dark")
            // MatrixPalette is global, so its background colour shows directly whether the theme
            // switched.
            until("light theme") { MatrixPalette.bg == Color(0xFFF4EDE0) }
            chat()
            assertEquals("light", ThemePref.get(app))
        } finally {
            // Resets the global palette even when an assertion fails, so later tests in the same
            // JVM start dark.
            MatrixPalette.applyTheme("dark")
        }
    }

    @Test
    fun slotsAndClearSignedIn() {
        calm()
        see("Helper")
        see("Gemini · gemini-2.5-flash")
        tap("Gemini · gemini-2.5-pro")
        command("/help")
        // Substring match, since the help reply is longer than this phrase.
        see("slash commands", substring = true)
        // The help went to the selected slot only.
        tap("Helper")
        see("The built-in helper is coming soon. Connect a provider meanwhile.")
        // The help reply stays in the slot that was selected when it was sent.
        assertFalse(shows("slash commands", true))
        tap("Gemini · gemini-2.5-pro")
        see("slash commands", substring = true)
        tap("Clear")
        // After Clear, the slot shows the empty-chat hint again.
        until("cleared") { !shows("slash commands", true) }
        see("Type a message, or /help for commands.")
    }

    @Test
    fun infoShowsPublicIp() {
        calm()
        tap("Info")
        // The request reaches the local server over loopback, so that address and its country
        // label come back.
        see("IP: 127.0.0.1   Country: Loopback")
    }

    @Test
    fun attachAndRemoveFile() {
        calm()
        val f = File(app.cacheDir, "note.txt").apply { writeText("hello notes") }
        rule.onNodeWithTag("attach").performClick()
        // Takes the file-picker request the attach button started, then answers it with a file URI
        // as if a user had picked that file.
        val req = shadowOf(rule.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(rule.activity).receiveResult(req.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // 11 B is the length of "hello notes": 5 + 1 + 5 characters.
        see("note.txt · 11 B")
        see("Attached note.txt (text/plain, 11 B)")
        rule.onNodeWithContentDescription("Remove attachment").performClick()
        gone("note.txt · 11 B")
    }

    @Test
    fun providersKeysSignedIn() {
        calm()
        tap("Providers")
        // The account label carries the login that prep registered.
        see("Account: p$id")
        // Free card.
        saveAndClear("Gemini", Provider.GEMINI, "AIza-typed-key")
        // Get key: the auth browser, a pasted key saved to the vault.
        below("Gemini", hasText("get key")).performClick()
        see("Paste your API key")
        rule.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("key", "  AIza-pasted-key \n"))
        tap("Paste")
        tap("Save")
        see("// FREE-TIER PROVIDERS")
        assertEquals("AIza-pasted-key", app.keyStore.getKey(Provider.GEMINI))
        // Paid card.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(12)
        see("OpenAI")
        saveAndClear("OpenAI", Provider.OPENAI, "sk-typed-openai")
        // Licences.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(25)
        tap("// LICENSES + ATTRIBUTION")
        // The whole file must match one node exactly, so the screen has to show the resource text
        // unchanged.
        see(app.resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() })
    }

    @Test
    fun accountGateRegisterLogoutLogin() {
        val login = "a$id"
        // A local key and one session log are set up while signed out; both are uploaded at
        // sign-up, which is why the status shows ↑1 for each.
        app.keyStore.setKey(Provider.GROQ, "gsk_local_key_1234")
        val tag = "[09:00:00] [groq:llama-3.3-70b-versatile]"
        // Each line is a time, a provider:model tag, then a marker: > for the user and ◆ for the
        // answer.
        File(app.filesDir, "chats/session_2024-05-06.log").writeText("$tag > hi\n$tag ◆ hello\n")
        calm()
        tap("Providers")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        // Signed out: saving is refused with a toast and the account screen opens.
        below("Groq", hasText("save")).performClick()
        assertEquals("Sign in to your account to use this provider.", ShadowToast.getTextOfLatestToast())
        tap("Create account")
        type(0, login)
        type(1, "$login@mail.example")
        type(2, "password1")
        tap("CREATE ACCOUNT")
        see("Signed in as $login. Keys: ↑1 ↓0. Chats: ↑1 ↓0.")
        val token = app.accountStore.load()!!.token
        runBlocking {
            assertEquals(listOf("groq"), AccountApi.listKeys(token).getOrThrow().map { it.provider })
            // The chat id is built from the date in the log file name plus the provider:model tag.
            assertEquals(listOf("2024-05-06:groq:llama-3.3-70b-versatile"), ChatApi.list(token).map { it.id })
        }
        tap("Log out")
        see("Signed out.")
        assertNull(app.accountStore.load())
        tap("Log in")
        type(0, login)
        type(1, "wrong-password")
        tap("LOG IN")
        see("invalid credentials")
        tap("Forgot password?")
        type(0, login)
        tap("SEND RESET LINK")
        see("If the account exists, a reset link is on its way.")
        tap("Done")
        tap("Log in")
        type(0, login)
        type(1, "password1")
        tap("LOG IN")
        see("Signed in as $login")
        rule.onNodeWithContentDescription("Back").performClick()
        see("Account: $login")
        // The session check at start: a hub error keeps the session, a revoked token ends it.
        val current = app.accountStore.load()!!.token
        // The next hub request fails with 503. This view model checks the session when it is
        // created, and the wait below ends once that failure has been used.
        StandInServer.failNextHub(503)
        val kept = AccountViewModel(app, app.accountStore, app.keyStore)
        until("hub error") { !StandInServer.hubFailPending }
        // Revokes the token on the server, so the second view model's check is rejected and it
        // signs out.
        runBlocking { AccountApi.logout(current) }
        val ended = AccountViewModel(app, app.accountStore, app.keyStore)
        until("signed out") { ended.state.value.mode == AccountViewModel.Mode.SignedOut }
        // Checked last, to show that a server error left the first session in place.
        assertEquals(AccountViewModel.Mode.SignedIn, kept.state.value.mode)
    }

    @Test
    fun archivesOpenAndDeleteProvider() {
        val g = "[10:00:00] [groq:llama-3.3-70b-versatile]"
        val m = "[10:00:01] [mistral:mistral-small-latest]"
        val log = File(app.filesDir, "chats/session_2024-05-06.log")
        // Two providers are interleaved. Lines with no tag, such as still thinking, belong to the
        // tagged line above them.
        log.writeText("$g > hello groq\n$m > hi mistral\n$g 💭 thinking groq\nstill thinking\n$g ◆ groq answer\nmore groq\n$m ◆ mistral answer\n")
        calm()
        tap("Archives")
        see("groq")
        see("mistral")
        // The clickable node inside the mistral row opens the prompt whose Delete removes that
        // provider's entries.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("mistral"))).performClick()
        tap("Delete")
        gone("mistral")
        // Only the mistral lines are gone; the groq lines, including their untagged follow-ups,
        // keep their order.
        assertEquals("$g > hello groq\n$g 💭 thinking groq\nstill thinking\n$g ◆ groq answer\nmore groq\n", log.readText())
        tap("groq")
        see("groq · 2024-05-06")
        see("hello groq")
        see("groq answer\nmore groq")
        // The thinking block is drawn below the answer, even though it comes first in the log.
        assertTrue(top("thinking groq\nstill thinking") > top("groq answer\nmore groq"))
    }

    @Test
    fun feedbackValidatesAndSends() {
        calm()
        tap("Feedback")
        // Nine characters, one short of the minimum.
        type(2, "too short")
        tap("Send feedback")
        see("Please write at least 10 characters.")
        // The id suffix keeps the message unique, because the server's feedback list is shared by
        // every test in the JVM.
        val msg = "The console works well $id"
        type(0, "Ann")
        type(1, "ann@mail.example")
        type(2, msg)
        tap("Send feedback")
        // Back on the chat screen the rain runs again.
        rule.mainClock.autoAdvance = false
        until("feedback posted") { StandInServer.feedback.any { it["message"]?.jsonPrimitive?.content == msg } }
        val body = StandInServer.feedback.last { it["message"]?.jsonPrimitive?.content == msg }
        assertEquals("Ann", body["name"]!!.jsonPrimitive.content)
        assertEquals("ann@mail.example", body["contact"]!!.jsonPrimitive.content)
        assertEquals("en", body["lang"]!!.jsonPrimitive.content)
        // Only the prefix is checked; the page value may carry more after it.
        assertTrue(body["page"]!!.jsonPrimitive.content.startsWith("Console.Matrix Android"))
        chat()
    }
}
