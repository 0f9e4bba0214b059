/*
 * Fills one provider's key field from clipboard text on invoke.
 */
package com.brarevex.app.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.data.Provider

internal class PasteKey(
    private val context: Context,
    private val keys: SnapshotStateMap<Provider, String>,
    private val provider: Provider,
) : Function0<Unit> {
    override fun invoke() {
        val pasted = readClipboard(context)
        // Null or blank clipboard text keeps the old value; otherwise the text is trimmed, so "
        // abc " is stored as "abc".
        if (!pasted.isNullOrBlank()) keys[provider] = pasted.trim()
    }
}
