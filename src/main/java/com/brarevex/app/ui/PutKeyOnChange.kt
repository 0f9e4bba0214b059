/*
 * Text-change callback that stores every edit verbatim, untrimmed and even when blank, as the
 * provider's entry in the shared key map.
 */
package com.brarevex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.data.Provider

internal class PutKeyOnChange(
    private val keys: SnapshotStateMap<Provider, String>,
    private val provider: Provider,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        keys[provider] = text
    }
}
