/*
 * Holds the app's current colour set in mutable private fields and exposes it through read-only
 * getters. applyTheme overwrites all the fields at once with either the light or the dark values.
 * The initial values match the dark set, so readers get dark colours until applyTheme("light")
 * runs. The fields are plain vars, not Compose state, so a theme switch shows up only where the
 * getters are next read.
 */
package com.brarevex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Theme colours, including those of the background rain animation.
 * applyTheme switches between the dark and the light set.
 */
object MatrixPalette {
    private var Bg         = Color(0xFF050806)
    private var Surface    = Color(0xFF0A120D)
    private var Accent     = Color(0xFF00D26A)
    private var AccentDim  = Color(0xFF7BBF95)
    private var Text       = Color(0xFFC8FFD4)
    private var Muted      = Color(0xFF5C7A66)
    private var Error      = Color(0xFFFF5C5C)
    private var UserTint   = Color(0xFFE6FFE9)
    private var Amber      = Color(0xFFFFC233)
    private var RainHead   = Color(0xFFB8FFD0)
    private var RainBody   = Color(0xFF00D26A)
    private var RainTail   = Color(0xFF053F1C)
    private var RainAlpha  = 1f

    val bg:        Color get() = Bg
    val surface:   Color get() = Surface
    val accent:    Color get() = Accent
    val accentDim: Color get() = AccentDim
    val text:      Color get() = Text
    val muted:     Color get() = Muted
    val error:     Color get() = Error
    val userTint:  Color get() = UserTint
    val amber:     Color get() = Amber
    val rainHead:  Color get() = RainHead
    val rainBody:  Color get() = RainBody
    val rainTail:  Color get() = RainTail
    val rainAlpha: Float get() = RainAlpha

    /**
     * Only the exact string "light" selects the light set; anything else, including other casing
     * or an empty string, restores dark.
     */
    fun applyTheme(theme: String) {
        if (theme == "light") {
            Bg         = Color(0xFFF4EDE0)
            Surface    = Color(0xFFEDE4D2)
            Accent     = Color(0xFF0D0D0D)
            AccentDim  = Color(0xFF4A4A4A)
            Text       = Color(0xFF0D0D0D)
            Muted      = Color(0xFF5A5A5A)
            Error      = Color(0xFF9A1A2A)
            UserTint   = Color(0xFF0D0D0D)
            Amber      = Color(0xFF7A5200)
            RainHead   = Color(0xFF000000)
            RainBody   = Color(0xFF0D0D0D)
            RainTail   = Color(0xFF262626)
            // This exceeds 1 because drawBgRain multiplies it by the background alpha and caps the
            // product at 1, so with the default 0.18 the light rain draws at 0.54.
            RainAlpha  = 3f
        } else {
            Bg         = Color(0xFF050806)
            Surface    = Color(0xFF0A120D)
            Accent     = Color(0xFF00D26A)
            AccentDim  = Color(0xFF7BBF95)
            Text       = Color(0xFFC8FFD4)
            Muted      = Color(0xFF5C7A66)
            Error      = Color(0xFFFF5C5C)
            UserTint   = Color(0xFFE6FFE9)
            Amber      = Color(0xFFFFC233)
            RainHead   = Color(0xFFB8FFD0)
            RainBody   = Color(0xFF00D26A)
            RainTail   = Color(0xFF053F1C)
            RainAlpha  = 1f
        }
    }
}
