package com.brarevex.app.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.brarevex.app.R
import com.brarevex.app.data.Attachment
import com.brarevex.app.data.Provider
import com.brarevex.app.data.ThemePref

/**
 * The main console: top-bar actions, chat slot tabs, the open slot's transcript and the composer.
 * Everything it changes goes through the callbacks; only the panels, the rain and the draft are
 * local state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(
    state: ChatUiState,
    onSubmit: (String) -> Unit,
    onSelectChat: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onClear: () -> Unit,
    onOpenArchives: () -> Unit,
    onOpenFeedback: () -> Unit,
    onAttachmentPicked: (AttachmentResult) -> Unit,
    onRemoveAttachment: (Attachment) -> Unit,
) {
    val context = LocalContext.current
    var rainOn by rememberSaveable { mutableStateOf(true) }
    var showConnect by rememberSaveable { mutableStateOf(false) }
    var showInfo by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    // A cancelled pick gives null and does nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onAttachmentPicked(AttachmentResult.load(context, uri))
    }
    // Blank drafts are passed on too: the view model sends staged attachments without text and
    // ignores an empty line otherwise.
    val send = {
        onSubmit(draft)
        draft = ""
    }
    val messages = state.current?.messages.orEmpty()
    val listState = rememberLazyListState()
    // Keeps the newest line in view as replies arrive.
    LaunchedEffect(state.currentId, messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Box(Modifier.fillMaxSize().background(MatrixPalette.bg)) {
        if (rainOn) MatrixBackground()
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 8.dp),
        ) {
            // Wraps onto more lines on narrow screens, so every action stays on screen.
            FlowRow(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(
                    stringResource(R.string.app_name),
                    modifier = Modifier.align(Alignment.CenterVertically).padding(end = 8.dp),
                    color = MatrixPalette.accent,
                    style = MaterialTheme.typography.titleMedium,
                )
                BarButton(stringResource(R.string.top_btn_providers), onOpenSettings)
                BarButton(stringResource(R.string.top_btn_connect)) { showConnect = !showConnect }
                BarButton(stringResource(R.string.top_btn_clear), onClear)
                BarButton(stringResource(R.string.top_btn_info)) { showInfo = !showInfo }
                BarButton(stringResource(R.string.top_btn_feedback), onOpenFeedback)
                BarButton(stringResource(R.string.archives_title), onOpenArchives)
                // MainActivity applies the theme in attachBaseContext, so it shows after recreate.
                BarButton(stringResource(R.string.theme_toggle)) {
                    ThemePref.set(context, if (ThemePref.get(context) == "light") "dark" else "light")
                    (context as? Activity)?.recreate()
                }
                BarButton(stringResource(if (rainOn) R.string.rain_tip_off else R.string.rain_tip_on)) {
                    rainOn = !rainOn
                }
            }
            HorizontalDivider(color = MatrixPalette.surface)

            if (showConnect) {
                ConnectPanel(
                    state = state,
                    onPick = { id ->
                        onSelectChat(id)
                        showConnect = false
                    },
                    onOpenSettings = onOpenSettings,
                    onQuickAdd = { p ->
                        // The /login flow asks for the key in the composer next.
                        onSubmit("/login " + p.name.lowercase())
                        showConnect = false
                    },
                )
            }
            if (showInfo) {
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(
                        stringResource(R.string.tele_ip, state.publicIp ?: "…") + "   " +
                            stringResource(R.string.tele_country, state.country ?: "…"),
                        color = MatrixPalette.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(R.string.info_hint),
                        color = MatrixPalette.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                HorizontalDivider(color = MatrixPalette.surface)
            }

            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                state.chats.forEach { slot ->
                    val selected = slot.id == state.currentId
                    Text(
                        slot.label,
                        modifier = Modifier
                            .background(
                                if (selected) MatrixPalette.surface else MatrixPalette.bg,
                                RoundedCornerShape(6.dp),
                            )
                            .pressable { onSelectChat(slot.id) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (selected) MatrixPalette.accent else MatrixPalette.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            HorizontalDivider(color = MatrixPalette.surface)

            if (state.connectedProviders.isEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .background(MatrixPalette.surface, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                ) {
                    Text(
                        stringResource(R.string.no_key_title),
                        color = MatrixPalette.accent,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.no_key_body),
                        color = MatrixPalette.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = onOpenSettings) {
                        Text(stringResource(R.string.open_settings), color = MatrixPalette.accent)
                    }
                }
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                if (messages.isEmpty()) {
                    item {
                        Text(
                            stringResource(R.string.lobby_intro),
                            color = MatrixPalette.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (state.current?.provider == Provider.HELPER) {
                            Text(
                                stringResource(R.string.helper_coming_soon),
                                modifier = Modifier.padding(top = 8.dp),
                                color = MatrixPalette.accentDim,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                items(messages) { MessageLine(it) }
            }

            if (state.pendingAttachments.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    state.pendingAttachments.forEach { att ->
                        Row(
                            Modifier
                                .background(MatrixPalette.surface, RoundedCornerShape(8.dp))
                                .padding(start = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "${att.name} · ${att.sizeLabel}",
                                color = MatrixPalette.accentDim,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            IconButton(onClick = { onRemoveAttachment(att) }, modifier = Modifier.size(36.dp)) {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = stringResource(R.string.remove_attachment),
                                    tint = MatrixPalette.muted,
                                )
                            }
                        }
                    }
                }
            }

            val loginPending = state.pendingLoginProvider != null
            val hint = when {
                loginPending -> R.string.composer_hint_api_key
                state.current == null -> R.string.composer_hint_no_provider
                else -> R.string.composer_hint_message
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { picker.launch("*/*") }, modifier = Modifier.testTag("attach")) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = stringResource(R.string.attach_file),
                        tint = MatrixPalette.accent,
                    )
                }
                // The API key of a pending /login is masked like the key fields of Settings.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f).testTag("composer"),
                    placeholder = { Text(stringResource(hint), color = MatrixPalette.muted) },
                    textStyle = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    visualTransformation =
                        if (loginPending) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (!state.sending) send() }),
                    shape = RoundedCornerShape(8.dp),
                    colors = textFieldColors(),
                )
                IconButton(onClick = send, enabled = !state.sending, modifier = Modifier.testTag("send")) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(R.string.send),
                        tint = if (state.sending) MatrixPalette.muted else MatrixPalette.accent,
                    )
                }
            }
        }
    }
}

/** A compact text button of the top bar; tests find it by its label. */
@Composable
private fun BarButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
        Text(label, color = MatrixPalette.accent, style = MaterialTheme.typography.labelLarge)
    }
}

/** The connect panel: open keyed slots, a way to all providers, and a quick /login per provider. */
@Composable
private fun ConnectPanel(
    state: ChatUiState,
    onPick: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onQuickAdd: (Provider) -> Unit,
) {
    // Keyless slots are always there, so they do not count as connected chats.
    val open = state.chats.filter { !it.provider.keyless }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .padding(vertical = 4.dp)
            .background(MatrixPalette.surface, RoundedCornerShape(8.dp))
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
    ) {
        Text(
            stringResource(if (open.isEmpty()) R.string.connect_panel_empty else R.string.connect_panel_chats),
            color = MatrixPalette.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        open.forEach { slot ->
            Text(
                slot.label,
                modifier = Modifier.fillMaxWidth().pressable { onPick(slot.id) }.padding(vertical = 4.dp),
                color = if (slot.id == state.currentId) MatrixPalette.accent else MatrixPalette.text,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        BarButton(stringResource(R.string.connect_panel_all_providers), onOpenSettings)
        Text(
            stringResource(R.string.connect_panel_quick_add),
            color = MatrixPalette.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            Provider.entries.filter { !it.keyless }.forEach { p ->
                BarButton(p.displayName) { onQuickAdd(p) }
            }
        }
    }
}

/** One transcript line, styled by its type; a pending reply shows the thinking placeholder. */
@Composable
private fun MessageLine(m: Message) {
    val (prefix, color) = when (m.type) {
        MessageType.USER -> "> " to MatrixPalette.userTint
        MessageType.AGENT -> "◆ " to MatrixPalette.text
        MessageType.SYSTEM -> "" to MatrixPalette.muted
        MessageType.ERROR -> "" to MatrixPalette.error
        MessageType.THINKING -> "💭 " to MatrixPalette.muted
    }
    Text(
        if (m.isPending) stringResource(R.string.ai_thinking) else prefix + m.text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = if (m.isPending) MatrixPalette.muted else color,
        style = MaterialTheme.typography.bodyMedium,
        fontStyle = if (m.type == MessageType.THINKING || m.isPending) FontStyle.Italic else null,
    )
}
