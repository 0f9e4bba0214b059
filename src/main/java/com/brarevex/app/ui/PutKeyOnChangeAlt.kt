/*
 * Same as PutKeyOnChange, but uses put: each edit, blank included, replaces the provider's map
 * entry exactly as typed, with no trimming.
 */
package com.brarevex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.data.Provider

internal class PutKeyOnChangeAlt(
    private val keys: SnapshotStateMap<Provider, String>,
    private val provider: Provider,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        keys.put(provider, text)
    }
}
