package com.brarevex.app.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brarevex.app.R
import com.brarevex.app.data.Provider

/**
 * The provider's sign-up page in a WebView, with a key field above it: a key copied from the page
 * is pasted there and saved to the vault through [onPasteToVault].
 */
@Composable
fun AuthBrowserScreen(
    provider: Provider,
    onBack: () -> Unit,
    onPasteToVault: (String) -> Unit,
) {
    val context = LocalContext.current
    // Not saveable, so the key never lands in the saved instance state.
    var key by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .background(MatrixPalette.bg)
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        BackTitleBar(provider.displayName, onBack)

        if (provider == Provider.MISTRAL) {
            Text(
                stringResource(R.string.mistral_guide_title),
                color = MatrixPalette.accent,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(R.string.mistral_guide_steps),
                color = MatrixPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
        }

        OutlinedTextField(
            value = key,
            onValueChange = { key = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.api_key_hint), color = MatrixPalette.muted) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(8.dp),
            colors = textFieldColors(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null read (no clip, or not text) leaves the field as it is.
            TextButton(onClick = { readClipboard(context)?.let { key = it.trim() } }) {
                Text(stringResource(R.string.paste), color = MatrixPalette.accent)
            }
            TextButton(
                onClick = {
                    onPasteToVault(key.trim())
                    onBack()
                },
                enabled = key.isNotBlank(),
            ) { Text(stringResource(R.string.save), color = MatrixPalette.accent) }
        }
        HorizontalDivider(color = MatrixPalette.surface)

        // The page is loaded once, when the view is created.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = WebViewClient()
                    loadUrl(provider.signupUrl)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}
