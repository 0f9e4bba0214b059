/*
 * Does the same save as SaveKey, but reads the map entry with an elvis fallback. The current
 * on-screen key goes to SecureKeyStore, then listeners run and a toast confirms.
 */
package com.brarevex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.R
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore

internal class SaveKeyAlt(
    private val keys: SnapshotStateMap<Provider, String>,
    private val provider: Provider,
    private val keyStore: SecureKeyStore,
    private val onKeyChanged: () -> Unit,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        val v = keys[provider] ?: ""
        // A null or blank value skips the write, the callback and the toast; any other value is
        // saved untrimmed.
        if (v.isNotBlank()) {
            keyStore.setKey(provider, v)
            onKeyChanged()
            Toast.makeText(context, R.string.key_saved, Toast.LENGTH_SHORT).show()
        }
    }
}
