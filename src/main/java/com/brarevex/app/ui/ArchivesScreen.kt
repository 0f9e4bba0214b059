/*
 * Shows the chat logs kept under the app's private "chats" folder and lets the user read or delete
 * them one provider at a time. scanArchives turns each .log file into one row per provider found
 * in its tagged lines. parseLogForProvider rebuilds one provider's user and agent messages from a
 * file, and deleteArchiveProvider rewrites the file without that provider's blocks. All three read
 * the same line shape, "[HH:MM:SS] [tag] marker text", and take the provider as the tag's text
 * before its first colon. The screen's state moves between the list (openedRow null) and the
 * message view (openedRow set, entries filled), and a pending delete is held in deleteCandidate
 * until the dialog is confirmed or dismissed.
 */
package com.brarevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarevex.app.R
import java.io.File

@Composable
fun ArchivesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The folder is only read here and is never created; scanArchives returns nothing if it is
    // missing.
    val logDir = remember { File(ctx.filesDir, "chats") }
    var rows by remember { mutableStateOf<List<ArchiveRow>>(emptyList()) }
    var openedRow by remember { mutableStateOf<ArchiveRow?>(null) }
    var entries by remember { mutableStateOf<List<ArchiveEntry>>(emptyList()) }
    var deleteCandidate by remember { mutableStateOf<ArchiveRow?>(null) }

    // Runs once when the screen enters composition. After that, rows are rebuilt only after a
    // confirmed delete.
    LaunchedEffect(Unit) {
        rows = scanArchives(logDir)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MatrixPalette.bg)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back first closes an open log and clears its entries. It calls onBack only from the
            // list.
            IconButton(onClick = { if (openedRow != null) { openedRow = null; entries = emptyList() } else onBack() }) {
                Icon(Icons.Outlined.ArrowBack, null, tint = MatrixPalette.accent)
            }
            Spacer(Modifier.width(8.dp))
            Text(
                openedRow?.label ?: stringResource(R.string.archives_title),
                color = MatrixPalette.accent,
                style = MaterialTheme.typography.titleMedium
            )
        }
        HorizontalDivider(color = MatrixPalette.surface)
        Spacer(Modifier.height(8.dp))

        if (openedRow == null) {
            if (rows.isEmpty()) {
                // The path pattern is only a hint for the user. scanArchives accepts any file
                // ending in ".log".
                Text(
                    stringResource(R.string.archives_empty) + "\n" +
                        logDir.absolutePath + "/session_YYYY-MM-DD.log",
                    color = MatrixPalette.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    items(rows) { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (openedRow == row) MatrixPalette.surface else MatrixPalette.bg)
                                .clickable {
                                    openedRow = row
                                    // The file is parsed right away in the click handler, filtered
                                    // to this row's provider.
                                    entries = parseLogForProvider(row.file, row.provider)
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(row.date, color = MatrixPalette.muted, fontFamily = FontFamily.Monospace, modifier = Modifier.width(110.dp))
                            Text(row.provider, color = MatrixPalette.accent, modifier = Modifier.weight(1f))
                            // The icon only marks the row. The file is changed only when the
                            // dialog is confirmed.
                            IconButton(onClick = { deleteCandidate = row }) {
                                Icon(Icons.Outlined.Delete, null, tint = MatrixPalette.muted)
                            }
                        }
                    }
                }
            }
        } else {
            // Messages view
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // An agent entry can draw two lines, its text and then its thinking, even though
                // the thinking line comes before it in the log.
                items(entries) { e ->
                    when (e.type) {
                        EntryType.USER -> RowLine(
                            prefix = "> ",
                            body = e.text,
                            prefColor = MatrixPalette.accentDim,
                            bodyColor = MatrixPalette.text,
                            bold = true,
                        )
                        EntryType.AGENT -> {
                            RowLine(
                                prefix = "◆ ",
                                body = e.text,
                                prefColor = MatrixPalette.accent,
                                bodyColor = MatrixPalette.text,
                            )
                            if (!e.thinking.isNullOrEmpty()) {
                                RowLine(
                                    prefix = "💭 ",
                                    body = e.thinking,
                                    prefColor = MatrixPalette.muted,
                                    bodyColor = MatrixPalette.muted,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (deleteCandidate != null) {
        // Copies the candidate into a local value, so the dialog's lambdas keep a non-null row
        // after deleteCandidate is cleared.
        val target = deleteCandidate!!
        AlertDialog(
            onDismissRequest = { deleteCandidate = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteArchiveProvider(target.file, target.provider)
                    deleteCandidate = null
                    rows = scanArchives(logDir)
                    if (openedRow?.file == target.file && openedRow?.provider == target.provider) {
                        // The message view closes only when it shows the same file and provider
                        // that was just removed. Other open logs stay as they are.
                        openedRow = null; entries = emptyList()
                    }
                }) { Text(stringResource(R.string.archives_delete_ok), color = MatrixPalette.accent) }
            },
            dismissButton = {
                TextButton(onClick = { deleteCandidate = null }) {
                    Text(stringResource(R.string.archives_delete_cancel), color = MatrixPalette.muted)
                }
            },
            title = { Text(stringResource(R.string.archives_delete_confirm_title)) },
            text = { Text(stringResource(R.string.archives_delete_confirm_body, target.provider, target.date)) }
        )
    }
}

@Composable
private fun RowLine(prefix: String, body: String, prefColor: Color, bodyColor: Color, bold: Boolean = false) {
    // The prefix and body sit side by side and are aligned at the top, so a multiline body hangs
    // beside its marker.
    Row(verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)) {
        Text(prefix, color = prefColor, style = MaterialTheme.typography.bodyMedium)
        Text(
            body,
            color = bodyColor,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        )
    }
}

// ---------- helpers ----------

private data class ArchiveRow(val file: File, val provider: String, val date: String) {
    /**
     * Used as the screen title while this row is open.
     */
    val label: String get() = "$provider · $date"
}

/**
 * Only AGENT entries get thinking, taken from a "💭" line that came before their "◆" line.
 */
private data class ArchiveEntry(
    val type: EntryType,
    val text: String,
    val thinking: String? = null
)
private enum class EntryType { USER, AGENT }

/**
 * Returns an empty list if the folder is missing or cannot be listed. A file that fails partway
 * still yields the providers read before the error.
 */
private fun scanArchives(logDir: File): List<ArchiveRow> {
    if (!logDir.exists()) return emptyList()
    // Captures the whole bracketed tag after the time stamp, and needs no marker. For "[10:00:01]
    // [alpha:x] > hi", group 1 is "alpha:x", which gives provider "alpha".
    val rx = Regex("""^\[\d{2}:\d{2}:\d{2}]\s+\[([^]]+)]""")
    val out = mutableListOf<ArchiveRow>()
    // Sorted newest-modified first, so rows from recent files come first.
    val files = (logDir.listFiles { f -> f.isFile && f.name.endsWith(".log") } ?: return emptyList())
        .sortedByDescending { it.lastModified() }
    for (f in files) {
        // Uses the first yyyy-mm-dd run in the name if there is one. Otherwise it uses the whole
        // name, so "notes.log" gives "notes".
        val date = Regex("""(\d{4}-\d{2}-\d{2})""").find(f.nameWithoutExtension)?.groupValues?.get(1)
            ?: f.nameWithoutExtension
        // The set removes repeats and keeps first-seen order, so each provider gives one row per
        // file.
        val providers = mutableSetOf<String>()
        try {
            f.useLines { seq ->
                seq.forEach { line ->
                    rx.find(line)?.groupValues?.get(1)?.let { full ->
                        providers += full.split(":").first()
                    }
                }
            }
        } catch (e: Exception) {
            // unreadable log: keep the providers found so far
        }
        for (p in providers) out.add(ArchiveRow(f, p, date))
    }
    return out
}

private fun parseLogForProvider(f: File, providerFilter: String): List<ArchiveEntry> {
    // Group 1 is the tag, group 2 the marker and group 3 the rest of the line after at most one
    // space.
    val rx = Regex("""^\[\d{2}:\d{2}:\d{2}]\s+\[([^]]+)]\s+([>◆💭])\s?(.*)$""")
    val out = mutableListOf<ArchiveEntry>()
    // Holds the text of a "💭" line until the next "◆" line from the same provider picks it up.
    var pendingThinking: String? = null
    var current: ArchiveEntry? = null
    try {
        f.useLines { lines ->
            for (line in lines) {
                val m = rx.find(line)
                if (m != null) {
                    val providerFull = m.groupValues[1]
                    val marker = m.groupValues[2]
                    val text = m.groupValues[3]
                    val provider = providerFull.split(":").first()
                    // A line from another provider closes the open entry and drops held thinking.
                    // Untagged lines after it are then thrown away, since nothing is open to
                    // extend.
                    if (provider != providerFilter) {
                        current?.let { out.add(it) }; current = null; pendingThinking = null
                        continue
                    }
                    // The entry built so far is finished before this tagged line starts a new one.
                    current?.let { out.add(it) }
                    // A "💭" line leaves current null. Untagged lines that follow it extend the held
                    // thinking instead.
                    current = null
                    // If two "💭" lines come before a "◆", only the later one is kept.
                    when (marker) {
                        ">" -> current = ArchiveEntry(EntryType.USER, text)
                        "◆" -> { current = ArchiveEntry(EntryType.AGENT, text, pendingThinking); pendingThinking = null }
                        "💭" -> pendingThinking = text
                    }
                } else {
                    // continuation line of multiline block
                    current?.let { current = it.copy(text = it.text + "\n" + line) }
                        ?: pendingThinking?.let { pendingThinking = it + "\n" + line }
                }
            }
            // Flushes the last entry. Thinking that never reached a "◆" line is dropped.
            current?.let { out.add(it) }
        }
    } catch (e: Exception) {
        // unreadable log: return the entries parsed so far
    }
    return out
}

/**
 * Read and write errors are swallowed by runCatching, and the file may then be left unchanged.
 */
private fun deleteArchiveProvider(file: File, providerFilter: String) {
    if (!file.exists()) return
    // Unlike scanArchives, this pattern needs one of the three markers. A tagged line without one
    // counts as a continuation of the block before it.
    val rx = Regex("""^\[\d{2}:\d{2}:\d{2}]\s+\[([^]]+)]\s+(>|💭|◆)""")
    runCatching {
        val text = file.readText()
        // Remove matching provider blocks (and their continuation lines)
        val keep = StringBuilder()
        // The flag carries across untagged lines, so continuation lines share their header's fate.
        // It starts false, so untagged lines at the top of the file are kept.
        var skipping = false
        for (line in text.lines()) {
            val m = rx.find(line)
            if (m != null) {
                val p = m.groupValues[1].split(":").first()
                // Every marked line resets the flag, so only blocks headed by the chosen provider
                // are skipped.
                skipping = (p == providerFilter)
            }
            if (!skipping) {
                // lines() also splits on "\r\n", so the rewritten file uses "\n" only.
                if (keep.isNotEmpty()) keep.append('\n')
                keep.append(line)
            }
        }
        val final = keep.toString().trimEnd('\n', '\r')
        // Trailing newlines are cut and one is added back. A file left blank is deleted, so it
        // drops out of the next scan.
        if (final.isBlank()) file.delete() else file.writeText(final + "\n")
    }
}
