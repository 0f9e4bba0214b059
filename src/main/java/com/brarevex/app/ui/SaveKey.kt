/*
 * Persists the provider's key currently in the on-screen map to SecureKeyStore on invoke, then
 * notifies listeners and shows a confirmation toast.
 */
package com.brarevex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.R
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore

internal class SaveKey(
    private val keys: SnapshotStateMap<Provider, String>,
    private val provider: Provider,
    private val keyStore: SecureKeyStore,
    private val onKeyChanged: () -> Unit,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        val v = keys[provider].orEmpty()
        // A missing or blank entry does nothing at all; a non-blank value is stored as is, so " k
        // " keeps its spaces.
        if (v.isNotBlank()) {
            keyStore.setKey(provider, v)
            onKeyChanged()
            Toast.makeText(context, R.string.key_saved, Toast.LENGTH_SHORT).show()
        }
    }
}
