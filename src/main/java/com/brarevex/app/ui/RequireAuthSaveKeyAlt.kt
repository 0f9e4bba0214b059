/*
 * On invoke, builds a SaveKeyAlt from the captured map, store, listener and context, and passes it
 * to requireAuth. The key is therefore read from the map only when requireAuth runs that action,
 * not when this callback fires.
 */
package com.brarevex.app.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore

internal class RequireAuthSaveKeyAlt(
    private val requireAuth: (() -> Unit) -> Unit,
    private val keys: SnapshotStateMap<Provider, String>,
    private val provider: Provider,
    private val keyStore: SecureKeyStore,
    private val onKeyChanged: () -> Unit,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        requireAuth(SaveKeyAlt(keys, provider, keyStore, onKeyChanged, context))
    }
}
