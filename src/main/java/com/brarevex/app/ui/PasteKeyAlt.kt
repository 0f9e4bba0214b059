/*
 * Does the same clipboard paste as PasteKey, but writes through put instead of the index operator.
 */
package com.brarevex.app.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.data.Provider

internal class PasteKeyAlt(
    private val context: Context,
    private val keys: SnapshotStateMap<Provider, String>,
    private val provider: Provider,
) : Function0<Unit> {
    override fun invoke() {
        val pasted = readClipboard(context)
        // Null or blank text is ignored, so an empty clipboard never erases a typed key; " k1 " is
        // stored as "k1".
        if (!pasted.isNullOrBlank()) {
            keys.put(provider, pasted.trim())
        }
    }
}
