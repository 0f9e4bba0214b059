package com.brarevex.app.data

import android.content.Context

/** UI theme preference: "dark" (default) or "light", in the same prefs file as [LocalePref]. */
object ThemePref {
    private const val KEY_THEME = "ui_theme"

    /** "light" only when that was saved, else "dark". */
    fun get(context: Context): String =
        if (LocalePref.prefs(context).getString(KEY_THEME, null) == "light") "light" else "dark"

    fun set(context: Context, theme: String) {
        LocalePref.prefs(context).edit().putString(KEY_THEME, theme).apply()
    }
}
