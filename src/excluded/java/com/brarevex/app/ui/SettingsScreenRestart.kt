package com.brarevex.app.ui

import androidx.compose.runtime.Composer
import com.brarevex.app.data.SecureKeyStore

/**
 * Re-runs SettingsScreen with the captured arguments, so each call uses the same values; composer
 * and changed are forwarded unchanged.
 */
internal class SettingsScreenRestart(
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
    override fun invoke(composer: Composer, changed: Int) {
        SettingsScreen(store, onPaste, onSave, onClear, requireAuth, onOpenAuth, state, index, count, composer, changed)
    }
}
