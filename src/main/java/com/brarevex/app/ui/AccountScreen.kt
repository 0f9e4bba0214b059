/*
 * Account management UI in Jetpack Compose, for sign-up, login, password recovery and logout.
 * AccountScreen collects the view model's state and picks one sub-composable by its mode. Each
 * sub-composable draws only from the values passed to it and reports taps back through lambdas
 * that call view-model methods. Typed text lives in rememberSaveable state inside the form
 * composables and reaches the view model only on submit. textFieldColors gives every text field
 * the same palette.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.brarevex.app.R
import java.util.Locale

/** Account screen: create an account, log in, recover a password or log
 *  out. The content shown follows the view model's [mode]; the whole
 *  panel scrolls as one column. */
@Composable
fun AccountScreen(
    vm: AccountViewModel,
    onBack: () -> Unit,
    onKeysSynced: () -> Unit,
) {
    // Each new state the view model emits triggers a recomposition, and s is the snapshot used for
    // this pass.
    val s by vm.state.collectAsState()

    // The background and status-bar padding sit before verticalScroll, so the backdrop fills the
    // screen while the header row inside the column scrolls away with the content instead of
    // staying pinned.
    Column(
        Modifier
            .fillMaxSize()
            .background(MatrixPalette.bg)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back is passed straight through to the caller; this screen does not change the
            // view-model state on back.
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.back),
                    tint = MatrixPalette.accent)
            }
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.account_title), color = MatrixPalette.accent,
                style = MaterialTheme.typography.titleMedium)
        }
        // The divider and the 16dp gap separate the fixed header from whichever mode panel
        // follows.
        HorizontalDivider(color = MatrixPalette.surface)
        Spacer(Modifier.height(16.dp))

        // Only register and login receive onKeysSynced, so the caller hears about sync only
        // through those two requests. Forgot-password gets the device language code instead, e.g.
        // "en". The three Forgot modes share one branch, so ForgotForm keeps its saveable field
        // across entry, in-flight and sent. Submitting is a separate branch with its own AuthForm,
        // whose saveable fields start empty rather than showing what was typed. That form's
        // callbacks are no-ops, and submitting = true disables its buttons.
        when (s.mode) {
            // First-use lobby: create an account or log in.
            AccountViewModel.Mode.SignedOut -> Launchpad(
                error = s.error,
                info = s.info,
                onRegister = { vm.showRegister() },
                onLogin = { vm.showLogin() },
            )
            // Create account: username, e-mail and password.
            AccountViewModel.Mode.Register -> AuthForm(
                title = stringResource(R.string.account_register_title),
                intro = stringResource(R.string.account_register_intro),
                showEmail = true,
                submitLabel = stringResource(R.string.account_btn_register),
                error = s.error,
                submitting = false,
                onCancel = { vm.cancel() },
                onSubmit = { login, email, password -> vm.register(login, email, password, onKeysSynced) },
            )
            // Existing-account login, with a link to password recovery.
            AccountViewModel.Mode.Login -> AuthForm(
                title = stringResource(R.string.account_login_title),
                intro = stringResource(R.string.account_login_intro),
                showEmail = false,
                submitLabel = stringResource(R.string.account_btn_login),
                error = s.error,
                submitting = false,
                showForgotLink = true,
                onForgot = { vm.showForgot() },
                onCancel = { vm.cancel() },
                onSubmit = { login, _, password -> vm.login(login, password, onKeysSynced) },
            )
            // Password recovery: entry, in-flight and sent phases share one form.
            AccountViewModel.Mode.Forgot,
            AccountViewModel.Mode.ForgotSubmitting,
            AccountViewModel.Mode.ForgotSent -> ForgotForm(
                state = s,
                onCancel = { vm.cancel() },
                onBackToLogin = { vm.showLogin() },
                onSubmit = { ident ->
                    val lang = Locale.getDefault().language
                    vm.forgotPassword(ident, lang)
                },
            )
            // A register or login request in flight: the form, disabled.
            AccountViewModel.Mode.Submitting -> AuthForm(
                title = stringResource(R.string.account_dialog_title),
                intro = stringResource(R.string.account_sending),
                showEmail = false,
                submitLabel = stringResource(R.string.account_sending),
                error = s.error,
                submitting = true,
                showForgotLink = false,
                onCancel = { /* a request is already in flight; nothing to cancel */ },
                onSubmit = { _, _, _ -> },
            )
            // Signed in: profile and log out.
            AccountViewModel.Mode.SignedIn -> Profile(
                user = s.user,
                email = s.email,
                info = s.info,
                onLogout = { vm.logout() },
            )
        }
    }
}

/** Lobby shown while signed out: create an account or log in. */
@Composable
private fun Launchpad(
    error: String,
    info: String,
    onRegister: () -> Unit,
    onLogin: () -> Unit,
) {
    // Launchpad only raises intents; switching to the register or login form is left to the view
    // model through the two callbacks.
    Text(stringResource(R.string.account_lobby_intro), color = MatrixPalette.muted,
        style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(12.dp))
    Text(stringResource(R.string.auth_reassure), color = MatrixPalette.accentDim,
        style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(20.dp))
    // Register is the filled primary button, in accent on the background colour.
    Button(
        onClick = onRegister, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MatrixPalette.accent, contentColor = MatrixPalette.bg),
    ) { Text(stringResource(R.string.account_btn_register)) }
    Spacer(Modifier.height(8.dp))
    // Log in keeps Button's shape but uses outlinedButtonColors, so it reads as the secondary
    // choice next to Register.
    Button(
        onClick = onLogin, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MatrixPalette.accent),
    ) { Text(stringResource(R.string.account_btn_login)) }
    // A blank info or error hides both the text and its spacer, so no empty gap is left. When both
    // are set, info is drawn above error.
    if (info.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(info, color = MatrixPalette.accentDim, style = MaterialTheme.typography.bodyMedium)
    }
    if (error.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(error, color = MatrixPalette.amber, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The credential entry form shared by Create account (e-mail shown) and
 *  Log in (e-mail hidden). */
@Composable
private fun AuthForm(
    title: String,
    intro: String,
    showEmail: Boolean,
    submitLabel: String,
    error: String,
    submitting: Boolean,
    showForgotLink: Boolean = false,
    onForgot: () -> Unit = {},
    onCancel: () -> Unit,
    onSubmit: (String, String, String) -> Unit,
) {
    // All three fields are remembered even when the e-mail field is hidden. In the login form
    // email stays "" and its submit lambda ignores the second argument.
    var login by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Text(title, color = MatrixPalette.accent, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(intro, color = MatrixPalette.muted, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(16.dp))
    // The username field has no keyboard type set, so it uses the default text keyboard.
    OutlinedTextField(
        value = login, onValueChange = { login = it }, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.account_login_label)) },
        singleLine = true, shape = RoundedCornerShape(8.dp), colors = textFieldColors(),
    )
    Spacer(Modifier.height(8.dp))
    // Only the Create account call passes showEmail = true, and only then does the e-mail field
    // and its spacer appear.
    if (showEmail) {
        OutlinedTextField(
            value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.account_email_label)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true, shape = RoundedCornerShape(8.dp), colors = textFieldColors(),
        )
        Spacer(Modifier.height(8.dp))
    }
    // PasswordVisualTransformation masks only what is drawn. The password state holds the real
    // characters and is what gets submitted.
    OutlinedTextField(
        value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.account_password_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true, shape = RoundedCornerShape(8.dp), colors = textFieldColors(),
    )
    // The error comes from the view model and is not cleared here as the user types.
    if (error.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(error, color = MatrixPalette.amber, style = MaterialTheme.typography.bodyMedium)
    }
    if (showForgotLink) {
        Spacer(Modifier.height(8.dp))
        // The link is disabled while submitting. It appears only when showForgotLink is true,
        // which in AccountScreen is the Login form alone.
        TextButton(onClick = onForgot, enabled = !submitting) {
            Text(stringResource(R.string.account_forgot_link), color = MatrixPalette.accent,
                style = MaterialTheme.typography.bodySmall)
        }
    }
    Spacer(Modifier.height(20.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        // Cancel is disabled while submitting, so an in-flight request cannot be left from this
        // form.
        TextButton(onClick = onCancel, enabled = !submitting) {
            Text(stringResource(R.string.account_btn_cancel), color = MatrixPalette.accent)
        }
        Spacer(Modifier.width(8.dp))
        // Login and e-mail are trimmed but the password is not, so spaces inside or around a
        // password count. For example, " alice " is sent as "alice" while " pw " is sent
        // unchanged. Submit is enabled even when the fields are blank, so empty values reach the
        // view model.
        Button(
            onClick = { onSubmit(login.trim(), email.trim(), password) },
            enabled = !submitting,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MatrixPalette.accent, contentColor = MatrixPalette.bg),
        ) { Text(submitLabel.uppercase()) }
    }
}

/** Forgot password: two phases off [state] — entry (username or
 *  e-mail), then a sent confirmation. */
@Composable
private fun ForgotForm(
    state: AccountViewModel.State,
    onCancel: () -> Unit,
    onBackToLogin: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The field's state survives the mode changing between Forgot, ForgotSubmitting and ForgotSent
    // because the same call site stays in composition.
    var ident by rememberSaveable { mutableStateOf("") }
    // Both flags are false in plain Forgot mode, which gives the editable entry phase.
    val sent = state.mode == AccountViewModel.Mode.ForgotSent
    val submitting = state.mode == AccountViewModel.Mode.ForgotSubmitting
    Text(stringResource(R.string.account_forgot_title), color = MatrixPalette.accent,
        style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.account_forgot_intro), color = MatrixPalette.muted,
        style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(16.dp))
    // Once sent, the entry controls are replaced by a confirmation and a single close button.
    if (!sent) {
        // The field is disabled while the request is in flight, so the submitted value cannot be
        // edited mid-request.
        OutlinedTextField(
            value = ident, onValueChange = { ident = it }, modifier = Modifier.fillMaxWidth(),
            enabled = !submitting,
            placeholder = { Text(stringResource(R.string.account_forgot_label)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true, shape = RoundedCornerShape(8.dp), colors = textFieldColors(),
        )
        // The error is shown only in the entry phase, so a sent confirmation never shows a stale
        // error.
        if (state.error.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(state.error, color = MatrixPalette.amber, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Back goes to the login form through onBackToLogin, not through onCancel.
            TextButton(onClick = onBackToLogin, enabled = !submitting) {
                Text(stringResource(R.string.account_forgot_back), color = MatrixPalette.accent)
            }
            Spacer(Modifier.width(8.dp))
            // Submit needs a non-blank ident and no request in flight. For example, "   " keeps it
            // disabled. Unlike AuthForm, ident is passed untrimmed, so " bob " is sent with its
            // spaces.
            Button(
                onClick = { onSubmit(ident) },
                enabled = !submitting && ident.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MatrixPalette.accent, contentColor = MatrixPalette.bg),
            ) {
                // The label switches to the sending text during the request and is uppercased
                // either way. Kotlin's uppercase() is locale-invariant.
                Text((if (submitting) stringResource(R.string.account_sending)
                    else stringResource(R.string.account_forgot_submit)).uppercase())
            }
        }
    } else {
        Text(stringResource(R.string.account_forgot_sent), color = MatrixPalette.accentDim,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        // Close reuses the onCancel callback, which AccountScreen routes to vm.cancel().
        Button(
            onClick = onCancel, modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MatrixPalette.accent),
        ) { Text(stringResource(R.string.account_btn_close)) }
    }
}

/** Signed-in profile: who we are + log out, plus an explainer of what
 *  the account is for. */
@Composable
private fun Profile(user: String, email: String, info: String, onLogout: () -> Unit) {
    // The username is the format argument of the signed-in string resource.
    Text(stringResource(R.string.account_signed_in_as, user), color = MatrixPalette.accent,
        style = MaterialTheme.typography.titleMedium)
    // The e-mail line and its spacer appear only when the state carries a non-blank address.
    if (email.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Text(email, color = MatrixPalette.muted, style = MaterialTheme.typography.bodyMedium)
    }
    // Info is drawn in the dimmer accent colour, matching its use in Launchpad.
    if (info.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(info, color = MatrixPalette.accentDim, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(20.dp))
    Text(stringResource(R.string.account_sync_explainer), color = MatrixPalette.muted,
        style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(20.dp))
    // Log out uses the amber palette colour, the same colour as error text, to mark it apart from
    // the accent actions.
    Button(
        onClick = onLogout, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MatrixPalette.amber),
    ) { Text(stringResource(R.string.account_btn_logout)) }
}

/**
 * Only the text, cursor and border colours are overridden; other colours keep the Material
 * defaults. It is internal so other screens in the module can share the same styling.
 */
@Composable
internal fun textFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MatrixPalette.text, unfocusedTextColor = MatrixPalette.text,
    cursorColor = MatrixPalette.accent,
    focusedBorderColor = MatrixPalette.accent, unfocusedBorderColor = MatrixPalette.surface,
)
