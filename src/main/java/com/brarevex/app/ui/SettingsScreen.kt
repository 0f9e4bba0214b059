/*
 * Renders a settings screen with one API key card for each free-tier provider that is not keyless
 * and for each paid provider, plus an account entry, a licenses link and a footer. Stored keys are
 * read once from SecureKeyStore into a snapshot state map, and each card shows and edits its
 * provider's entry in that map. Paste and clear run inside requireAuth. The save and sign-up
 * factories are handed requireAuth as an argument. When accountState does not report SignedIn,
 * requireAuth shows a toast and opens the account screen instead of running the action.
 */
package com.brarevex.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarevex.app.R
import com.brarevex.app.data.Provider
import com.brarevex.app.data.SecureKeyStore
import com.brarevex.app.data.Tier

/**
 * Per-provider API key editor backed by [SecureKeyStore].
 */
@Composable
fun SettingsScreen(
    keyStore: SecureKeyStore,
    onBack: () -> Unit,
    onKeyChanged: () -> Unit,
    onOpenLicenses: () -> Unit = {},
    onOpenAuthBrowser: (Provider) -> Unit = {},
    onOpenAccount: () -> Unit = {},
    accountState: AccountViewModel.State? = null,
) {
    // The context is used for the toast, the clipboard helpers and the package-name check near the
    // bottom of the list.
    val context = LocalContext.current
    // The map is built only when this composable first enters composition, with no remember keys.
    // A key written to the store from elsewhere is not picked up while the screen stays composed.
    // Because it is a snapshot map, writing to an entry recomposes only the cards that read that
    // entry.
    val keys = remember {
        mutableStateMapOf<Provider, String>().apply {
            // The map covers every provider, including keyless ones that never get a card. A
            // provider with no stored key gets an empty string, because orEmpty turns null into
            // "", so the field shows its placeholder.
            Provider.entries.forEach { put(it, keyStore.getKey(it).orEmpty()) }
        }
    }

    // Signed-in users run the action directly; otherwise a toast explains
    // that sign-in is required and the account screen is opened.
    val signedIn = accountState?.mode == AccountViewModel.Mode.SignedIn
    // With the default null accountState, signedIn is false. Every guarded action then ends in the
    // toast and onOpenAccount, and onOpenAccount is itself a no-op by default.
    val requireAuth: (action: () -> Unit) -> Unit = { action ->
        if (signedIn) {
            action()
        } else {
            // This overload takes a string resource id directly, so no string lookup is needed
            // here.
            Toast.makeText(
                context,
                R.string.auth_required_msg,
                Toast.LENGTH_LONG,
            ).show()
            // This is called after the toast is shown, so the message appears even when navigation
            // replaces the screen.
            onOpenAccount()
        }
    }

    // statusBarsPadding comes before the horizontal padding, which keeps the header clear of the
    // status bar on edge-to-edge layouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(MatrixPalette.bg)
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "back",
                    tint = MatrixPalette.accent,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.top_btn_providers),
                color = MatrixPalette.accent,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        HorizontalDivider(color = MatrixPalette.surface)
        Spacer(Modifier.height(8.dp))

        // The account entry stays clickable in both states. Signed-out users reach the same screen
        // as the one requireAuth opens.
        TextButton(
            onClick = onOpenAccount,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A signed-in state with an empty user still renders the signed-in label, with an empty
            // name.
            val label = if (signedIn) {
                // signedIn can only be true when accountState is non-null, so its user is read
                // directly and inserted into the formatted resource string.
                stringResource(
                    R.string.account_entry_signed_in,
                    accountState.user,
                )
            } else {
                stringResource(R.string.account_entry_signed_out)
            }
            Text(
                label,
                modifier = Modifier.fillMaxWidth(),
                color = if (signedIn) MatrixPalette.accent else MatrixPalette.accentDim,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        HorizontalDivider(color = MatrixPalette.surface)
        Spacer(Modifier.height(8.dp))

        // The 16dp spacedBy gap applies between every item, so section headers are spaced like the
        // cards are.
        LazyColumn(
            Modifier.fillMaxSize().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(
                    "// FREE-TIER PROVIDERS",
                    color = MatrixPalette.accentDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A FREE provider marked keyless gets no card, because it has no key to edit. Its map
            // entry still exists but is never shown.
            items(
                Provider.entries.filter { it.tier == Tier.FREE && !it.keyless },
            ) { provider ->
                ProviderCard(
                    provider = provider,
                    value = keys[provider] ?: "",
                    onValueChange = PutKeyOnChange(keys, provider),
                    // A null or blank clipboard leaves the draft unchanged. A successful paste
                    // only replaces the draft; nothing is stored until save.
                    onPaste = { requireAuth(PasteKey(context, keys, provider)) },
                    onOpenSignup = RequireAuthOpenSignup(requireAuth, provider, onOpenAuthBrowser, context),
                    onClear = { requireAuth(ClearKey(keyStore, provider, keys, onKeyChanged, context)) },
                    onSave = RequireAuthSaveKey(requireAuth, keys, provider, keyStore, onKeyChanged, context),
                )
            }

            item {
                Spacer(Modifier.height(8.dp))
                Text(
                    "// PAID PROVIDERS",
                    color = MatrixPalette.accentDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Unlike the free list, this filter does not check keyless, so a paid provider appears
            // here whatever that flag holds. Because the two lists use different tiers, no
            // provider gets two cards.
            items(
                Provider.entries.filter { it.tier == Tier.PAID },
            ) { provider ->
                ProviderCard(
                    provider = provider,
                    value = keys[provider] ?: "",
                    onValueChange = PutKeyOnChangeAlt(keys, provider),
                    // The pasted value is not stored until save.
                    onPaste = { requireAuth(PasteKeyAlt(context, keys, provider)) },
                    onOpenSignup = RequireAuthOpenSignupAlt(requireAuth, provider, onOpenAuthBrowser, context),
                    onClear = { requireAuth(ClearKeyAlt(keyStore, provider, keys, onKeyChanged, context)) },
                    onSave = RequireAuthSaveKeyAlt(requireAuth, keys, provider, keyStore, onKeyChanged, context),
                )
            }

            // The label and the arrow each call onOpenLicenses. The label takes 70% of the row
            // width, so most of the row responds to a tap.
            item {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "// LICENSES + ATTRIBUTION",
                        color = MatrixPalette.accent,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .fillMaxWidth(0.7f)
                            .pressable(onClick = onOpenLicenses)
                            .padding(vertical = 8.dp),
                    )
                    Text(
                        "▶",
                        color = MatrixPalette.accent,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                        modifier = Modifier.pressable(onClick = onOpenLicenses).padding(vertical = 8.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            item {
                // This footer is a fixed string and does not depend on any state.
                Text(
                    "// nothing here talks to BrareVex servers — every key, cookie, and request stays on this device",
                    color = MatrixPalette.muted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                )
                // The marker appears only when the installed package name ends in ".devsim". Every
                // other package name hides it.
                if (context.packageName.endsWith(".devsim")) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "// dev sim",
                        color = MatrixPalette.error,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                    )
                }
                // The bottom spacer leaves room below the last text when the list is scrolled to
                // the end.
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * The card holds no state of its own. The caller supplies its value, and every edit or button
 * press goes back through the callbacks, so the shared map is the only copy of the draft.
 */
@Composable
private fun ProviderCard(
    provider: Provider,
    value: String,
    onValueChange: (String) -> Unit,
    onPaste: () -> Unit,
    onOpenSignup: () -> Unit,
    onClear: () -> Unit,
    onSave: () -> Unit,
) {
    Column {
        Text(
            provider.displayName,
            color = MatrixPalette.accent,
            style = MaterialTheme.typography.titleMedium,
        )
        // An empty models list renders as "models: " with nothing after it.
        Text(
            "models: ${provider.models.joinToString(", ")}",
            color = MatrixPalette.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // PasswordVisualTransformation masks only what is displayed. onValueChange still receives
        // the plain text, and singleLine stops Enter from adding a newline to the key.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(provider.keyHint, color = MatrixPalette.muted) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MatrixPalette.text,
                unfocusedTextColor = MatrixPalette.text,
                cursorColor = MatrixPalette.accent,
                focusedBorderColor = MatrixPalette.accent,
                unfocusedBorderColor = MatrixPalette.surface,
            ),
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onPaste) { Text("paste", color = MatrixPalette.accent) }
            TextButton(onClick = onOpenSignup) { Text("get key", color = MatrixPalette.accent) }
            // spacedBy still puts 8dp on each side of this zero-width spacer, so the gap before
            // clear is 8 + 0 + 8 = 16dp instead of 8dp.
            Spacer(Modifier.width(0.dp))
            TextButton(onClick = onClear) { Text("clear", color = MatrixPalette.error) }
            // Save is enabled only for non-blank text. A value of "   " keeps it disabled, while
            // paste, get key and clear are always enabled.
            TextButton(
                onClick = onSave,
                enabled = value.isNotBlank(),
            ) { Text("save", color = MatrixPalette.accent) }
        }

        HorizontalDivider(color = MatrixPalette.surface)
    }
}

/**
 * Returns only the first clip item, converted to a plain String, so any styling is dropped.
 */
internal fun readClipboard(context: Context): String? {
    // The safe cast gives null instead of throwing when the service is missing or has a different
    // type.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // The result is null when there is no primary clip or the first item has no text, for example
    // an item that holds only a URI.
    return cm?.primaryClip?.getItemAt(0)?.text?.toString()
}
