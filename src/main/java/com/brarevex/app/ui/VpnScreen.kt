/*
 * Renders an editable settings screen for an SSH SOCKS5 tunnel and stores the values as one JSON
 * object in the app's files directory. VpnScreen holds five text states and a status line. A
 * one-time effect fills them from the saved file, the VpnField rows edit them, and the Save button
 * writes them back. Ports stay strings while they are edited and become Int only when loading or
 * saving. The Connect button changes only the status text.
 */
package com.brarevex.app.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File
import org.json.JSONObject

@Composable
fun VpnScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one File instance across recompositions, and both the load effect and Save
    // use this same path.
    val confFile = remember { File(context.filesDir, "vpn.conf.json") }

    // Every field is held as a string so the text fields can show partial or invalid input. The
    // defaults 22 and 1080 match the fallbacks used when loading and saving.
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("22") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var socksPort by remember { mutableStateOf("1080") }
    // Starts as idle and is replaced by the Save or Connect handler.
    var status by remember { mutableStateOf("idle") }

    // Load saved config
    LaunchedEffect(Unit) {
        // The Unit key makes this run once when the screen enters composition, not on every
        // recomposition. If the file does not exist, the fields keep their defaults.
        if (confFile.exists()) {
            // Any read or JSON parse error is swallowed and the current values stay. A failure
            // partway through keeps the fields already assigned.
            runCatching {
                val obj = JSONObject(confFile.readText())
                // A missing string key falls back to the current state, so an absent host stays
                // empty. A missing or non-numeric port falls back to a fixed default: {"host":"h"}
                // yields host "h", port "22" and socksPort "1080".
                host = obj.optString("host", host)
                port = obj.optInt("port", 22).toString()
                user = obj.optString("user", user)
                password = obj.optString("password", password)
                socksPort = obj.optInt("socksPort", 1080).toString()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MatrixPalette.bg)
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = MatrixPalette.accent,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text("VPN", color = MatrixPalette.accent,
                style = MaterialTheme.typography.titleMedium)
        }

        HorizontalDivider(color = MatrixPalette.surface)
        Spacer(Modifier.height(16.dp))

        Text("SSH SOCKS5 tunnel — host, credentials, local port. Saved in private app storage.",
            color = MatrixPalette.muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))

        // Each row reports edits through its lambda, which writes the state and triggers
        // recomposition with the new value.
        VpnField("Host", host) { host = it }
        VpnField("Port", port, numeric = true) { port = it }
        VpnField("User", user) { user = it }
        VpnField("Password", password, secure = true) { password = it }
        VpnField("Local SOCKS5 port", socksPort, numeric = true) { socksPort = it }

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Builds a fresh object from the current state and replaces the whole file. A port
            // that does not parse as Int is saved as its default. For example, port "22a" is
            // written as 22, while the field still shows "22a" until the next load.
            TextButton(onClick = {
                val obj = JSONObject()
                obj.put("host", host)
                obj.put("port", port.toIntOrNull() ?: 22)
                obj.put("user", user)
                obj.put("password", password)
                obj.put("socksPort", socksPort.toIntOrNull() ?: 1080)
                confFile.writeText(obj.toString())
                status = "saved"
            }) {
                Text("Save", color = MatrixPalette.accent)
            }
            // Only replaces the status text. No connection is attempted, and the stored config is
            // not read.
            TextButton(onClick = {
                status = "VPN tunneling is a system-level feature on Android — VpnService API + manifest permissions required. Config saved here will be used by the next firmware update with packet-level routing."
            }) {
                Text("Connect", color = MatrixPalette.accent)
            }
        }

        Spacer(Modifier.height(20.dp))
        // Shows whatever the last button set, so the long Connect message wraps here.
        Text(status, color = MatrixPalette.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Stateless row: the caller owns the value and receives every edit through onChange. numeric only
 * selects the number keyboard and does not filter characters. secure masks the display, while
 * value stays plain text.
 */
@Composable
private fun VpnField(label: String, value: String, numeric: Boolean = false, secure: Boolean = false, onChange: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = MatrixPalette.accentDim, style = MaterialTheme.typography.labelMedium)
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MatrixPalette.text,
                unfocusedTextColor = MatrixPalette.text,
                cursorColor = MatrixPalette.accent,
                focusedBorderColor = MatrixPalette.accent,
                unfocusedBorderColor = MatrixPalette.surface,
            ),
        )
    }
}
