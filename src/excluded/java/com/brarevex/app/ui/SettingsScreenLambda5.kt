package com.brarevex.app.ui

import androidx.compose.runtime.Composer
import com.brarevex.app.data.SecureKeyStore

/**
 * Re-runs SettingsScreen with the captured arguments, so each call uses the same values; p1 and p2
 * are forwarded unchanged.
 */
internal class SettingsScreenLambda5(
    private val store: SecureKeyStore,
    private val onPaste: () -> Unit,
    private val onSave: () -> Unit,
    private val onClear: () -> Unit,
    private val requireAuth: (() -> Unit) -> Unit,
    private val onOpenAuth: () -> Unit,
    private val state: AccountViewModel.State,
    private val index: Int,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        SettingsScreen(store, onPaste, onSave, onClear, requireAuth, onOpenAuth, state, index, count, p1, p2)
    }
}
