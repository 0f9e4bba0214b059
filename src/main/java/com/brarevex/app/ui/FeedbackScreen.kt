/*
 * Shows a feedback form with name, contact and message fields, checks the message length, and
 * posts the trimmed fields as JSON to a fixed endpoint. FeedbackScreen keeps the field text in
 * saveable state and a FeedbackStatus in remembered state. The send button sets the status to
 * Sending, launches sendFeedback in the screen's coroutine scope, and sets Sent or Error from its
 * Boolean result. The status picks the text line above the button and whether the button is
 * enabled, and a Sent status starts a delayed call to onBack. sendFeedback creates and closes its
 * own HTTP client on each call.
 */
package com.brarevex.app.ui

import android.os.Build
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brarevex.app.BuildConfig
import com.brarevex.app.R
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

private const val FEEDBACK_URL = "https://feedback.example/api/feedback"

@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
) {
    // The field texts use rememberSaveable, so they survive configuration changes and recreation,
    // while status at the line below uses plain remember and starts again at Idle after
    // recreation.
    var name by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var status by remember { mutableStateOf<FeedbackStatus>(FeedbackStatus.Idle) }
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // Takes the language part of the first configured locale, such as "de" for a German locale,
    // and falls back to "en" when no locale is returned.
    val localeTag = configuration.locales[0]?.language ?: "en"

    // These strings are resolved here during composition because stringResource is composable and
    // cannot be called from the onClick lambda or the coroutine that use them.
    val tooShortMsg = stringResource(R.string.feedback_min_chars)
    val errSendMsg = stringResource(R.string.feedback_error)

    // The background comes before the inset paddings, so the palette colour also fills behind the
    // status and navigation bars, and imePadding lifts the content above the keyboard.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MatrixPalette.bg)
                .statusBarsPadding()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_back),
                    contentDescription = stringResource(R.string.back),
                    tint = MatrixPalette.accent,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.feedback_title),
                color = MatrixPalette.accent,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        HorizontalDivider(color = MatrixPalette.surface)
        Spacer(Modifier.height(12.dp))

        // Only this inner column scrolls, so the header row stays fixed while the tall message
        // field and the button can still be reached when the keyboard takes up space.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = stringResource(R.string.feedback_intro),
                color = MatrixPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.feedback_name_label)) },
                singleLine = true,
                colors = matrixFieldColors(),
            )
            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = contact,
                onValueChange = { contact = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.feedback_contact_label)) },
                singleLine = true,
                colors = matrixFieldColors(),
            )
            Spacer(Modifier.height(10.dp))

            // Without singleLine this field accepts several lines inside its fixed 220 dp height.
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                modifier = Modifier.fillMaxWidth().height(220.dp),
                label = { Text(stringResource(R.string.feedback_message_label)) },
                colors = matrixFieldColors(),
            )
            Spacer(Modifier.height(12.dp))

            // The status is copied into s because a delegated var cannot be smart cast, and the
            // Error branch needs the cast to read s.text.
            when (val s = status) {
                FeedbackStatus.Idle -> Unit
                FeedbackStatus.Sending ->
                    Text(
                        text = stringResource(R.string.feedback_sending),
                        color = MatrixPalette.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                FeedbackStatus.Sent ->
                    Text(
                        text = stringResource(R.string.feedback_sent),
                        color = MatrixPalette.accent,
                        style = MaterialTheme.typography.bodySmall,
                    )
                is FeedbackStatus.Error ->
                    Text(
                        text = s.text,
                        color = MatrixPalette.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
            }
            // The gap is added only when one of the status lines above is shown.
            if (status != FeedbackStatus.Idle) Spacer(Modifier.height(8.dp))

            Button(
                onClick = {
                    val trimmed = message.trim()
                    if (trimmed.length < 10) {
                        // Length is counted after trimming, so "   short msg  " counts as 9
                        // characters, which is under 10, and the error is shown without sending
                        // anything.
                        status = FeedbackStatus.Error(tooShortMsg)
                    } else {
                        // Setting Sending before the launch disables the button on the next
                        // recomposition, which blocks a second send while the request is running.
                        status = FeedbackStatus.Sending
                        scope.launch {
                            // The coroutine belongs to the composition's scope, and the page field
                            // combines the app version name, the Android release and the SDK level
                            // into one descriptive string.
                            val ok =
                                sendFeedback(
                                    FeedbackBody(
                                        name = name.trim(),
                                        contact = contact.trim(),
                                        message = message.trim(),
                                        lang = localeTag,
                                        page = "Console.Matrix Android v${BuildConfig.VERSION_NAME} · Android ${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})",
                                    ),
                                )
                            // Any failure, whether a status other than 200 or an exception, is
                            // shown as the same generic error text.
                            status = if (ok) FeedbackStatus.Sent else FeedbackStatus.Error(errSendMsg)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = status != FeedbackStatus.Sending,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = MatrixPalette.accent,
                        contentColor = MatrixPalette.bg,
                        disabledContainerColor = MatrixPalette.surface,
                        disabledContentColor = MatrixPalette.muted,
                    ),
            ) {
                Text(stringResource(R.string.feedback_send))
            }

            // Return to the previous screen shortly after a successful send.
            if (status == FeedbackStatus.Sent) {
                // Keyed on Unit, the effect starts once when the Sent branch enters composition.
                // If the status leaves Sent within 1400 ms, for example because send is pressed
                // again, the effect is cancelled and onBack is not called.
                LaunchedEffect(Unit) {
                    delay(1400)
                    onBack()
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * One colour set is shared by all three fields, so focused and unfocused borders, labels, text and
 * cursor match the palette.
 */
@Composable
private fun matrixFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = MatrixPalette.text,
        unfocusedTextColor = MatrixPalette.text,
        focusedBorderColor = MatrixPalette.accent,
        unfocusedBorderColor = MatrixPalette.surface,
        focusedLabelColor = MatrixPalette.accentDim,
        unfocusedLabelColor = MatrixPalette.muted,
        cursorColor = MatrixPalette.accent,
    )

/**
 * Runs the request on the IO dispatcher and returns true only when the response status is exactly
 * 200, so other 2xx codes such as 201 or 204 count as failure.
 */
private suspend fun sendFeedback(body: FeedbackBody): Boolean =
    withContext(Dispatchers.IO) {
        // encodeDefaults makes properties that still hold their default values appear in the JSON
        // as well.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        // A new client is built for every send and closed in the finally block, whether the post
        // succeeds or throws.
        val client =
            HttpClient(OkHttp) {
                install(HttpTimeout) {
                    // A request that exceeds 15 s in total, or 8 s to connect, throws a timeout
                    // exception, which the catch below turns into false.
                    requestTimeoutMillis = 15_000
                    connectTimeoutMillis = 8_000
                }
            }
        try {
            val response: HttpResponse = client.post(FEEDBACK_URL) {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(FeedbackBody.serializer(), body))
            }
            // Ktor does not throw on error statuses by default, so a 4xx or 5xx reply reaches this
            // comparison and yields false.
            response.status == HttpStatusCode.OK
        } catch (e: Throwable) {
            // Network errors, timeouts and serialization failures all end up here as a plain false
            // result.
            false
        } finally {
            client.close()
        }
    }
