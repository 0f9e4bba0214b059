package com.brarevex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val system = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(system)

    @Test
    fun localeFallsBackAndKeepsOnlySupportedCodes() {
        // A saved code the app no longer offers, e.g. from an older version.
        app.getSharedPreferences("console_matrix_prefs", Context.MODE_PRIVATE).edit().putString("ui_lang", "nl").commit()
        Locale.setDefault(Locale.forLanguageTag("ru-RU"))
        assertEquals("ru", LocalePref.get(app))
        Locale.setDefault(Locale.forLanguageTag("nl-NL"))
        assertEquals("en", LocalePref.get(app))
        // A regional system locale gives its language only; the regional code needs a saved choice.
        Locale.setDefault(Locale.forLanguageTag("pt-BR"))
        assertEquals("pt", LocalePref.get(app))
        LocalePref.set(app, "pt-BR")
        LocalePref.set(app, "xx")
        assertEquals("pt-BR", LocalePref.get(app))
        assertEquals("pt-BR", LocalePref.applyTo(app).resources.configuration.locales[0].toLanguageTag())

        LocalePref.set(app, "ru")
        assertEquals("Отмена", LocalePref.applyTo(app).getString(android.R.string.cancel))
        assertEquals("Cancel", app.getString(android.R.string.cancel))
    }

    @Test
    fun fileSupportByProviderAndModel() {
        val claude = Capabilities.supportFor(Provider.ANTHROPIC, "claude-haiku-4-5")
        assertTrue(claude.acceptsImageMime("image/png"))
        assertFalse(claude.acceptsImageMime("image/heic"))
        assertTrue(claude.acceptsPdf("application/pdf"))
        val gpt = Capabilities.supportFor(Provider.OPENAI, "GPT-4o-mini")
        assertTrue(gpt.acceptsImageMime("image/jpeg"))
        assertFalse(gpt.acceptsPdf("application/pdf"))
        assertEquals("text, images (jpg, png, gif, webp)", gpt.describe())
        assertEquals(
            "text, images (jpg, png, gif, webp), PDF, audio, video",
            Capabilities.supportFor(Provider.GEMINI, "gemini-2.5-flash").describe(),
        )
        assertEquals("text", Capabilities.supportFor(Provider.GROQ, "llama-3.2-90b-vision").describe())
        // OpenRouter finds a family anywhere in a vendor-prefixed id, OpenAI only at the start.
        val routed = Capabilities.supportFor(Provider.OPENROUTER, "Anthropic/Claude-Sonnet-4")
        assertTrue(routed.acceptsImageMime("image/webp"))
        assertFalse(routed.acceptsPdf("application/pdf"))
        assertTrue(Capabilities.supportFor(Provider.OPENROUTER, "openai/gpt-4o").images)
        assertFalse(Capabilities.supportFor(Provider.OPENAI, "openai/gpt-4o").images)
        assertFalse(Capabilities.supportFor(Provider.OPENROUTER, "deepseek/deepseek-r1:free").images)
        assertTrue(Capabilities.supportFor(Provider.XAI, "Grok-2-Vision-1212").images)
    }
}
