package com.brarevex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/**
 * UI-language preference.
 *
 * Language codes are BCP-47 tags. SUPPORTED plus NATIVE_NAMES lists each
 * language with its name in its own script.
 */
object LocalePref {
    private const val PREFS = "console_matrix_prefs"
    private const val KEY_LANG = "ui_lang"

    /** All languages the app UI offers. */
    val SUPPORTED = listOf(
        "en", "ru", "es", "fr", "de", "zh",
        "ja", "ko", "pt", "ar",
        "hi",
        "bn",
        "ur",
        "id",
        "tr",
        "vi",
        "it",
        "fa",
        "th",
        "pl",
        "sw",
        "sr",
        "pt-BR",
        "es-AR",
        "el"
    )

    /** Each language written in its own language. */
    val NATIVE_NAMES = mapOf(
        "en" to "English",
        "ru" to "Русский",
        "de" to "Deutsch",
        "es" to "Español",
        "fr" to "Français",
        "ja" to "日本語",
        "ko" to "한국어",
        "pt" to "Português",
        "zh" to "中文",
        "ar" to "العربية",
        "hi" to "हिन्दी",
        "bn" to "বাংলা",
        "ur" to "اردو",
        "id" to "Bahasa Indonesia",
        "tr" to "Türkçe",
        "vi" to "Tiếng Việt",
        "it" to "Italiano",
        "fa" to "فارسی",
        "th" to "ไทย",
        "pl" to "Polski",
        "sw" to "Kiswahili",
        "sr" to "Српски",
        "pt-BR" to "Português (Brasil)",
        "es-AR" to "Español (Argentina)",
        "el" to "Ελληνικά"
    )

    /** Saved preference, else the system language if supported, else English. */
    fun get(context: Context): String {
        val saved = prefs(context).getString(KEY_LANG, null)
        // A saved code no longer in SUPPORTED is ignored and falls through to the system language.
        if (saved != null && saved in SUPPORTED) return saved
        // Only the language subtag is read, so regional codes like "pt-BR" or "es-AR" are chosen
        // only through a saved preference, never from the system locale.
        // The language tag carries the current ISO code, e.g. "id" where Android's language says "in".
        val sys = Locale.getDefault().toLanguageTag().substringBefore('-').lowercase()
        return if (sys in SUPPORTED) sys else "en"
    }

    fun set(context: Context, code: String) {
        // Unsupported codes are dropped silently and the previous choice is kept.
        if (code !in SUPPORTED) return
        prefs(context).edit().putString(KEY_LANG, code).apply()
    }

    /** Re-wrap a base context so its resources resolve with the saved UI
     *  language. */
    fun applyTo(base: Context): Context {
        // forLanguageTag splits "pt-BR" into language "pt" and region "BR".
        val locale = Locale.forLanguageTag(get(base))
        // This changes the process default, so later calls to get() see the applied language as
        // the system language.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Returns a new context. The base context's configuration is left unchanged.
        return base.createConfigurationContext(config)
    }

    /** The app's plain prefs file, which [ThemePref] shares. */
    internal fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
