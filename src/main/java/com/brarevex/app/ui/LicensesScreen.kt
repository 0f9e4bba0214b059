/*
 * Shows the bundled licence text as a full-screen scrolling page under a back-arrow title bar, and
 * supplies that bar to other screens. LicensesScreen reads the raw resource synchronously the
 * first time it composes and keeps the string with remember, so later recompositions do not read
 * it again. BackTitleBar places its row, divider and spacer straight into the caller's layout, so
 * it expects to be called inside a Column.
 */
package com.brarevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarevex.app.R

/** The licences of the libraries in the build, read from res/raw/licenses. */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once per composition of this screen; the file is small.
    val text = remember {
        // use closes the reader even when readText throws; a missing resource makes
        // openRawResource throw Resources.NotFoundException during composition.
        context.resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() }
    }

    // The background comes before the inset paddings, so the colour also fills behind the status
    // and navigation bars while the content starts inside them.
    Column(
        Modifier
            .fillMaxSize()
            .background(MatrixPalette.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        BackTitleBar(stringResource(R.string.licenses), onBack)
        Text(
            stringResource(R.string.licenses_subtitle),
            color = MatrixPalette.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // Only this Text scrolls, so the title bar and subtitle stay in place while the licence
        // text moves; the monospace font keeps fixed-width layouts in the text lined up.
        Text(
            text,
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            color = MatrixPalette.text,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
        )
    }
}

/** The top bar of the Licenses and AuthBrowser screens: the back arrow and [title], then a divider. */
@Composable
internal fun BackTitleBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
                tint = MatrixPalette.accent,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            title,
            color = MatrixPalette.accent,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // The divider and spacer are siblings of the Row, not its children, so they land under the bar
    // in a Column but would overlap it in a Box.
    HorizontalDivider(color = MatrixPalette.surface)
    Spacer(Modifier.height(8.dp))
}
