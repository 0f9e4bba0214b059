/*
 * Clears one provider's key on invoke: wipes the store, blanks the on-screen map entry, notifies
 * listeners, then shows a short confirmation toast.
 */
package com.brarevex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.R
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore

internal class ClearKey(
    private val keyStore: SecureKeyStore,
    private val provider: Provider,
    private val keys: SnapshotStateMap<Provider, String>,
    private val onKeyChanged: () -> Unit,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        keyStore.clearKey(provider)
        // Writes an empty string instead of removing the entry, so the bound field shows blank.
        keys[provider] = ""
        onKeyChanged()
        Toast.makeText(context, R.string.key_cleared, Toast.LENGTH_SHORT).show()
    }
}
